/*
 * Builds the example screen under Robolectric, pushes one decoded frame through the native shadow,
 * and checks both that play was reported and that the frame was drawn.
 */
package com.fennovel.jimivideoplayer.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.fennovel.jimivideoplayer.ShadowJMVideoStreamPlayerJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Starts the example screen, feeds it one frame through the native library's stand-in, and ends it
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void exampleShowsTheLiveStream() {
        // The shadow keeps its state in static fields, so they are cleared before the screen is
        // built.
        ShadowJMVideoStreamPlayerJni.reset();
        // setup() runs onCreate, which starts live play, so the status is already in the log
        // before the frame is sent.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // A 2x2 YUV420P frame needs 4 luma bytes and one byte each for U and V. Full luma with
        // chroma at the midpoint 128 is pure white.
        byte[] white = new byte[4];
        Arrays.fill(white, (byte) 255);
        byte[] neutral = {(byte) 128};
        ShadowJMVideoStreamPlayerJni.deliverVideo(white, neutral, neutral, 2, 2);

        assertTrue(ShadowLog.getLogsForTag("JMVideoPlayer").stream().anyMatch(log -> log.msg.startsWith("play status 2")));
        Bitmap snapshot = controller.get().mMonitor.snapshot();
        // A 2x2 frame of Y=255 with neutral chroma should read back as opaque white, ARGB
        // 0xffffffff.
        assertEquals(0xffffffff, snapshot.getPixel(1, 1));
        controller.destroy();
    }
}
