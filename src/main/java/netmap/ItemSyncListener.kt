/*
 * Mirrors a synced message list into a SparseArray keyed by each message's index, then asks the
 * fragment to redraw the given layer. onSynced and onAdded put every listed message, onChanged
 * replaces one entry and onRemoved deletes one, while batch and move events change nothing and
 * schedule no redraw.
 */
package netmap

import app.menu.message.Message
import app.sync.MessageSync
import android.util.SparseArray
import java.util.LinkedList

class ItemSyncListener(
    private val items: SparseArray<Message>,
    private val fragment: NetMapFragment,
    private val layerId: Int) : MessageSync.MessageListener
{
    override fun onSynced(stdObjs: LinkedList<Message>) {
        for (msg in stdObjs) {
            // A later message with the same index overwrites the earlier entry, so the array holds
            // one message per index.
            items.put(msg.index, msg)
        }
        fragment.scheduleRedraw(layerId)
    }

    override fun onBatch(bufferObjs: LinkedList<Message>, newObjs: Array<Message>) {
    }

    override fun onMoved(stdObjs: LinkedList<Message>, from: Int, to: Int) {
    }

    override fun onAdded(stdObjs: LinkedList<Message>, addedObjs: LinkedList<Message>) {
        for (msg in addedObjs) {
            items.put(msg.index, msg)
        }
        fragment.scheduleRedraw(layerId)
    }

    override fun onRemoved(stdObjs: LinkedList<Message>, obj: Message) {
        items.remove(obj.index)
        fragment.scheduleRedraw(layerId)
    }

    override fun onChanged(stdObjs: LinkedList<Message>, obj: Message) {
        items.put(obj.index, obj)
        fragment.scheduleRedraw(layerId)
    }

}
