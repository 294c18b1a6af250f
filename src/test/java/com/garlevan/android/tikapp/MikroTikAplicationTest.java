package com.garlevan.android.tikapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application as the manifest names it: its start pings the watch app and registers the receiver of its answer. */
@RunWith(RobolectricTestRunner.class)
public class MikroTikAplicationTest {
    private static final String WATCHTIK = "com.garlevan.android.tikapp.WATCHTIK";

    @Test
    public void startPingsTheWatchAppAndItsAnswerRegistersTheExtension() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MikroTikAplication);
        MikroTikAplication tik = (MikroTikAplication) app;

        boolean pinged = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            pinged |= WATCHTIK.equals(sent.getAction()) && sent.getComponent() != null
                    && "com.garlevan.android.watchtik".equals(sent.getComponent().getPackageName())
                    && sent.getBooleanExtra("test", false);
        }
        assertTrue(pinged);

        app.sendBroadcast(new Intent(WATCHTIK).putExtra("testrep", "another_watch"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tik.hasExtension(MikroTikAplication.Extension.WATCHTIK_GARMIN));

        app.sendBroadcast(new Intent(WATCHTIK).putExtra("testrep", "watchtik_garmin"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tik.hasExtension(MikroTikAplication.Extension.WATCHTIK_GARMIN));
    }
}
