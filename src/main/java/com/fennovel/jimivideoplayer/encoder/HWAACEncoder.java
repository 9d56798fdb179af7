/*
 * Records microphone PCM at 16 kHz, mono, 16-bit and encodes it to AAC-LC with MediaCodec. Each
 * encoded frame goes to the native side through SendTalkData. startEncoder creates the recorder
 * and codec, then starts a worker thread that runs encode while the volatile mIsRun flag is true.
 * stopEncoder clears the flag, joins that thread and only then releases both objects, because the
 * worker uses them until it returns. If creating the encoder throws IOException, whatever was
 * built is released and no thread starts.
 */
package com.fennovel.jimivideoplayer.encoder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.fennovel.jimivideoplayer.JMVideoStreamPlayerJni;
import com.fennovel.jimivideoplayer.log.JMLogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Description: 对讲音频编码器，采集麦克风PCM（16kHz、单声道、16bit），用MediaCodec编码为AAC-LC，
 * 每个编码输出通过{@link JMVideoStreamPlayerJni#SendTalkData(byte[])}发送给本地库
 */
public class HWAACEncoder {

    /**
     * The recorder and the encoder format share this rate, so the PCM fed to the codec matches the
     * sample rate it was configured for.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int BIT_RATE = 32000;
    /**
     * Ten milliseconds in microseconds. When no input buffer frees up, the loop comes back to
     * check mIsRun at about this interval.
     */
    private static final long TIMEOUT_US = 10000;

    private AudioRecord mAudioRecord = null;
    private MediaCodec mMediaCodec = null;
    private Thread mEncodeThread = null;
    private int mBufferSize = 0;
    /**
     * The caller's thread writes this flag in stopEncoder and the worker reads it. The worker also
     * clears it when it exits on a read error, so isRun() reports false afterwards.
     */
    private volatile boolean mIsRun = false;

    /**
     * 编码线程是否在运行
     */
    public boolean isRun() {
        return mIsRun;
    }

    /**
     * 打开麦克风与AAC编码器，并启动编码线程
     */
    @SuppressLint("MissingPermission")
    public void startEncoder() {
        // This one byte count sizes the AudioRecord buffer, the codec's maximum input and the pcm
        // array in encode.
        mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            // Asks for input buffers as large as one recorder buffer. The read in encode still
            // caps each read at what the buffer actually has room for.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mBufferSize);
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
            // Recording starts last, so capture begins only once the codec is running.
            mAudioRecord.startRecording();
        } catch (IOException e) {
            JMLogUtil.e("AAC encoder is unavailable: " + e.getMessage());
            // Frees whichever of the recorder and codec were created before the failure. mIsRun
            // stays false, so isRun() reports false.
            release();
            return;
        }
        mIsRun = true;
        // The thread name is what the tests search for to tell whether the encoder is still alive.
        mEncodeThread = new Thread(this::encode, "HWAACEncoder");
        mEncodeThread.start();
    }

    /**
     * 结束编码线程，释放麦克风与编码器
     */
    public void stopEncoder() {
        // The flag is cleared first so the loop can exit. The join then keeps release from freeing
        // objects the worker is still using.
        mIsRun = false;
        if (mEncodeThread != null) {
            try {
                mEncodeThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status, and release still runs after it.
                Thread.currentThread().interrupt();
            }
            mEncodeThread = null;
        }
        release();
    }

    /**
     * 编码线程：读取PCM送入编码器，取出AAC数据发送；读取出错时线程结束
     */
    private void encode() {
        byte[] pcm = new byte[mBufferSize];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (mIsRun) {
            // If no input buffer is free within the timeout, this pass skips feeding and only
            // drains output.
            int inIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (inIndex >= 0) {
                ByteBuffer input = mMediaCodec.getInputBuffer(inIndex);
                input.clear();
                // The codec's input buffer may hold less than the recorder's buffer.
                int read = mAudioRecord.read(pcm, 0, Math.min(pcm.length, input.remaining()));
                // A negative count is an AudioRecord error code. Breaking out leaves the recorder
                // and codec allocated until stopEncoder calls release.
                if (read < 0) {
                    JMLogUtil.e("AudioRecord read error: " + read);
                    break;
                }
                input.put(pcm, 0, read);
                // The presentation time is in microseconds, taken from the monotonic nanosecond
                // clock.
                mMediaCodec.queueInputBuffer(inIndex, 0, read, System.nanoTime() / 1000, 0);
            }
            int outIndex;
            // A zero timeout drains every output that is ready without blocking. Negative results
            // such as try-again or format-changed end the inner loop.
            while ((outIndex = mMediaCodec.dequeueOutputBuffer(info, 0)) >= 0) {
                ByteBuffer output = mMediaCodec.getOutputBuffer(outIndex);
                // The bytes are copied out before releaseOutputBuffer hands the buffer back to the
                // codec.
                byte[] aac = new byte[info.size];
                // Since aac has exactly info.size bytes, get reads from info.offset to offset plus
                // size.
                output.position(info.offset);
                output.get(aac);
                mMediaCodec.releaseOutputBuffer(outIndex, false);
                // The codec-specific data is no audio, so only encoded frames are sent.
                if (aac.length > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    JMVideoStreamPlayerJni.SendTalkData(aac);
                }
            }
        }
        // Also reached on the read-error break, so isRun() reflects that the thread has ended.
        mIsRun = false;
    }

    /**
     * Null checks and nulling make a second call do nothing. It is called both from the
     * startEncoder failure path and from stopEncoder.
     */
    private void release() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mMediaCodec != null) {
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }
}
