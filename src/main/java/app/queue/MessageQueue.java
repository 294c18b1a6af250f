package app.queue;

import android.util.Log;

import com.garlevan.android.tikapp.JNILib;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageQueue extends LinkedBlockingQueue {
    public Codec listener = null;
    private boolean closed = false;
    private boolean enabled = true;

    public interface Codec {
        byte[] encode(byte[] bytes);

        byte[] decode(byte[] bytes);

        boolean needsAck(byte[] bytes);

        void notifyReady(MessageQueue messageQueue);
    }

    public class Item {
        byte[] payload;
        int ttl = 16;

        public Item(byte[] data) {
            this.payload = data;
        }
    }

    public MessageQueue(int sz) {
        super(sz);
    }

    // each call ages every queued item by one step and drops the expired ones
    private void ageItems() {
        Iterator iter = iterator();
        int min_ttl = 64;
        while (iter.hasNext()) {
            Item item = (Item) iter.next();
            if (min_ttl > item.ttl) {
                min_ttl = item.ttl;
            }
            item.ttl--;
            if (item.ttl == 0) {
                remove(item);
            }
        }
    }

    public void setEnabled(boolean val) {
        enabled = val;
    }

    public boolean submit(byte[] bytes) {
        if (closed || !enabled) return true;
        byte[] data;
        if (listener != null) {
            // wait until the native codec is free
            while (JNILib.initialized) {
                Log.e("jnilib", "Avoid too fast proc.");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            JNILib.initialized = true;
            data = listener.encode(bytes);
            JNILib.initialized = false;
        } else {
            data = bytes;
        }
        return enqueue(data);
    }

    public boolean enqueue(byte[] data) {
        if (closed || !enabled) return true;
        boolean ret = false;
        if (data != null && data.length > 0) {
            Item msg = new Item(data);
            ret = super.add(msg);
            if (listener != null) {
                if (listener.needsAck(data)) {
                    msg.ttl = 0;
                    poll();
                }
                listener.notifyReady(this);
            }
        }
        ageItems();
        return ret;
    }

    public void close() {
        closed = true;
    }

    public Item peekItem() {
        if (closed) return null;
        Item ret = (Item) super.peek();
        return ret;
    }

    public byte[] pollBytes(long timeout, TimeUnit unit) throws InterruptedException {
        if (closed) return null;
        Item ret = (Item) super.poll(timeout, unit);
        if (ret != null) return ret.payload;
        return null;
    }

    public void setListener(Codec listener) {
        this.listener = listener;
    }

    public byte[] takeBytes() throws InterruptedException {
        if (closed) return null;
        Item ret = (Item) super.take();
        return listener != null ? listener.decode(ret.payload) : ret.payload;
    }
}
