/*
 * Exposes the native library to Java. Most natives take a long handle, named hProxy or hobj, that
 * is passed in on each call. The Java wrappers supply array lengths, drop null or short input, or
 * check connection state before data reaches native code. There are two parallel call families,
 * the plain ones and the ones prefixed old. Each wrapper that checks state pairs that check with a
 * data call from the same family.
 */
package com.garlevan.android.tikapp;

public abstract class JNILib
{
    // Loads the 'native' library when the class is first used.
    static {
        System.loadLibrary("native");
    }

    /**
     * Volatile so that writes from one thread are seen by others. Nothing in this class reads or
     * sets it beyond the initial false.
     */
    public static volatile boolean initialized = false;

    public static native long oldInit(int peroid);
    public static native long createProxy();
    public static native byte[] handle(final byte[] data, final int len, final long hProxy);
    public static native int getRelayID(long hobj);
    public static native int setRelayID(int id, long hobj);


    public static native byte[] startKeyExchange(String username, final String password, long hProxy);

    public static native byte[] oldJniLogin(long hProxy);
    public static native void oldDoHandshaking(final byte[] data, final int len, long hobj);
    public static native byte[] processFrame(final int type, final byte[] data, final int len, long hobj);
    public static native byte[] rc4encrypt(byte[] _key, int key_len, byte[] data, int datalen);
    public static native byte[] oldHandle(final byte[] data, final int len, final long hProxy);
    public static native byte[] oldProcessFrame(final int type, final byte[] data, final int len, long hobj);
    public static native int oldIsConnected(long hobj);
    public static native int oldSetRelayID(int id, long hobj);
    public static native int oldGetRelayID(long hobj);
    private static native int proxyState(long hobj);

    public static byte[] handleData(final byte[] data, long hProxy) {

        // The whole array is passed as the length, and data.length is read before any native call
        // is made.
        return handle(data, data.length, hProxy);
    }

    public static void doHandshake(final byte[] data, long hProxy) {
        // Null data is ignored, so no handshake step runs for it.
        if (data != null) {
            oldDoHandshaking(data, data.length, hProxy);
        }
    }

    public static byte[] handleIfConnected(final byte[] data, long hProxy) {

        // Any nonzero result counts as connected. Otherwise null comes back without a native call,
        // which callers cannot tell apart from a null native result.
        if (oldIsConnected(hProxy) != 0) {
            return oldHandle(data, data.length, hProxy);
        }
        return null;
    }

    public static byte[] processFrameIfConnected(final byte[] data, long hProxy) {

        if (data == null) {return null;}
        // Both a zero state and a frame shorter than 4 bytes return null before native code runs.
        // For example, a 3-byte array gives null.
        if (oldIsConnected(hProxy) == 0 || data.length < 4) {return null;}

        // The frame type is data[1], a signed byte widened to int, so bytes 0x80 to 0xFF arrive
        // negative. For example, 0xC8 becomes -56.
        return oldProcessFrame(data[1], data, data.length, hProxy);
    }

    public static byte[] processFrameChecked(final byte[] data, long hProxy) {

        // Same size rule as processFrameIfConnected, but no connection state is checked.
        if (data == null || data.length < 4) {return null;}

        return processFrame(data[1], data, data.length, hProxy);
    }

    public static boolean isProxyConnected(long hProxy) {
        // Only a native state of exactly 4 gives true. Any other value, including 3, gives false.
        return proxyState(hProxy) == 4;
    }

    public static boolean isProxyHandshaking(long hProxy){
        // Exactly 3 gives true, so this and isProxyConnected are never both true for the same
        // state.
        return proxyState(hProxy) == 3;
    }
}
