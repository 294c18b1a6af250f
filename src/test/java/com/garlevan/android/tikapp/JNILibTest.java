package com.garlevan.android.tikapp;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cipher of the encrypted router list file, through the native library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // no app start needed
public class JNILibTest {

    @Test
    public void rc4encryptIsRc4AndUndoesItself() {
        byte[] key = "Key".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = "Plaintext".getBytes(StandardCharsets.US_ASCII);

        byte[] encrypted = JNILib.rc4encrypt(key, key.length, plain, plain.length);

        assertArrayEquals(new byte[]{(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9,
                0x40, (byte) 0xAF, 0x0A, (byte) 0xD3}, encrypted);
        assertArrayEquals(plain, JNILib.rc4encrypt(key, key.length, encrypted, encrypted.length));
    }
}
