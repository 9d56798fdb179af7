/*
 * Shows a device's live stream in a full-screen monitor view and logs every player callback so a
 * test can check what the player reported. onCreate sets things up in a fixed order: initialize
 * the SDK, configure the web server from the launching intent, create a player for one device,
 * attach the monitor, then start live play. onDestroy undoes this in reverse.
 */
package com.fennovel.jimivideoplayer.example;

import android.app.Activity;
import android.os.Bundle;

import com.fennovel.jimivideoplayer.JMVideoStreamPlayer;
import com.fennovel.jimivideoplayer.JMVideoStreamPlayerListener;
import com.fennovel.jimivideoplayer.bean.FrameInfo;
import com.fennovel.jimivideoplayer.log.JMLogUtil;
import com.fennovel.jimivideoplayer.opengl.GLMonitor;

/**
 * Example screen: shows a device's live stream as an app does, run under Robolectric as the host
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_PORT = "port";

    /**
     * Package-private so that a test in this package can read the rendered frame from it.
     */
    GLMonitor mMonitor;
    private JMVideoStreamPlayer mPlayer;

    /**
     * Only writes each callback's arguments to the log, so the log is the only record of the
     * statuses and frame sizes the player reports.
     */
    private final JMVideoStreamPlayerListener mListener = new JMVideoStreamPlayerListener() {
        @Override
        public void onStreamPlayerPlayStatus(int status, String errInfoStr) {
            JMLogUtil.i("play status " + status + " " + errInfoStr);
        }

        @Override
        public void onStreamPlayerTalkStatus(int status, String errInfoStr) {
            JMLogUtil.i("talk status " + status + " " + errInfoStr);
        }

        @Override
        public void onStreamPlayerRecordStatus(int status, String filePath) {
            JMLogUtil.i("record status " + status + " " + filePath);
        }

        @Override
        public void onStreamPlayerReceiveFrameInfo(FrameInfo frameInfo) {
            JMLogUtil.i("frame " + frameInfo.videoWidth + "x" + frameInfo.videoHeight);
        }

        @Override
        public void onServerReceiveData(String data, int type) {
            JMLogUtil.i("server data " + type + " " + data);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The monitor is both the content view and the player's render target, so the same
        // instance is used at both steps.
        mMonitor = new GLMonitor(this);
        setContentView(mMonitor);
        String host = getIntent().getStringExtra(EXTRA_HOST);
        JMVideoStreamPlayer.Initialize();
        JMVideoStreamPlayer.config("example-key", "example-secret", "");
        JMVideoStreamPlayer.configWebServer(host == null ? "127.0.0.1" : host, getIntent().getIntExtra(EXTRA_PORT, 80), 10);
        // The player is built only after the SDK calls above have run.
        mPlayer = new JMVideoStreamPlayer(this, "862000000000001", mListener);
        // The monitor is attached before play starts, so it is in place before any frame arrives.
        mPlayer.attachGlMonitor(mMonitor);
        mPlayer.startPlayLive();
    }

    @Override
    protected void onDestroy() {
        // Teardown is the reverse of onCreate: play stops and the player is released before the
        // SDK is de-initialized. super.onDestroy comes last.
        mPlayer.stop();
        mPlayer.release();
        JMVideoStreamPlayer.DeInitialize();
        super.onDestroy();
    }
}
