/*
 * Stand-in for the app's native library "native" (libnative.so), built from source for the host
 * JVM by build.sh so that JNILib's System.loadLibrary("native") succeeds off the device.
 *
 * Of JNILib's native methods only rc4encrypt is called by the app (the encrypted router list
 * file is read and written with it), so only it is here: plain RC4 over data with the given key.
 * The other natives are never called and are left out; calling one fails with
 * UnsatisfiedLinkError.
 */
#include <jni.h>

/* byte[] rc4encrypt(byte[] key, int keyLen, byte[] data, int dataLen): RC4 keystream of the
 * first keyLen bytes of key, XORed over the first dataLen bytes of data, as a new array.
 * Encrypting and decrypting are the same operation. */
JNIEXPORT jbyteArray JNICALL
Java_com_garlevan_android_tikapp_JNILib_rc4encrypt(JNIEnv *env, jclass cls, jbyteArray key,
                                                    jint keyLen, jbyteArray data, jint dataLen)
{
    unsigned char s[256];
    unsigned char k[256];
    jbyte *in;
    jbyteArray out;
    int i, j, n;
    unsigned char t;

    (void) cls;
    if (keyLen <= 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         "keyLen");
        return NULL;
    }
    if (keyLen > 256) {
        keyLen = 256; /* RC4 uses at most 256 key bytes */
    }
    (*env)->GetByteArrayRegion(env, key, 0, keyLen, (jbyte *) k);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    in = (*env)->GetByteArrayElements(env, data, NULL);
    if (in == NULL) {
        return NULL;
    }
    if (dataLen > (*env)->GetArrayLength(env, data)) {
        (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException"),
                         "dataLen");
        return NULL;
    }

    for (i = 0; i < 256; i++) {
        s[i] = (unsigned char) i;
    }
    for (i = 0, j = 0; i < 256; i++) {
        j = (j + s[i] + k[i % keyLen]) & 0xff;
        t = s[i]; s[i] = s[j]; s[j] = t;
    }

    out = (*env)->NewByteArray(env, dataLen);
    if (out != NULL) {
        jbyte *res = (*env)->GetByteArrayElements(env, out, NULL);
        if (res != NULL) {
            for (n = 0, i = 0, j = 0; n < dataLen; n++) {
                i = (i + 1) & 0xff;
                j = (j + s[i]) & 0xff;
                t = s[i]; s[i] = s[j]; s[j] = t;
                res[n] = (jbyte) (in[n] ^ s[(s[i] + s[j]) & 0xff]);
            }
            (*env)->ReleaseByteArrayElements(env, out, res, 0);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return out;
}
