/*
 * Draws YUV420P frames to the full view with OpenGL ES 2.0 and gives CPU snapshots of the latest
 * frame. The view is its own renderer. displayYUVData stores the caller's three arrays, without
 * copying them, in the volatile mFrame and requests a render. On the GL thread, onDrawFrame
 * uploads each plane as a luminance texture, and the fragment shader converts to RGB. snapshot
 * converts the same stored frame on the CPU with the same coefficients, so both paths give
 * matching colours. A caller that reuses the arrays after handing them over changes what is drawn
 * or snapshotted later.
 */
package com.fennovel.jimivideoplayer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Description: 视频流渲染视图，使用OpenGL ES 2.0将YUV420P数据绘制到整个视图
 */
public class GLMonitor extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * The quad is already in clip space, so position and texture coordinate pass through
     * unchanged.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * BT.601 YUV转RGB（0.50196即128/255），与{@link #snapshot()}使用同一公式
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main() {\n"
            + "    float y = texture2D(yTexture, vTexCoord).r;\n"
            + "    float u = texture2D(uTexture, vTexCoord).r - 0.50196;\n"
            + "    float v = texture2D(vTexture, vTexCoord).r - 0.50196;\n"
            + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    /**
     * The order matches texture units 0, 1 and 2 and the plane indices used in onDrawFrame.
     */
    private static final String[] SAMPLERS = {"yTexture", "uTexture", "vTexture"};

    /**
     * 全屏四边形的顶点（x, y）与纹理坐标（s, t），纹理第一行在顶部
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    /**
     * Sixteen floats of four bytes each, as four vertices of x, y, s and t. It is a direct,
     * native-order buffer so glVertexAttribPointer can read it.
     */
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    /**
     * One texture per plane. They are generated in onSurfaceCreated and reused for every draw.
     */
    private final int[] mTextures = new int[3];
    /**
     * Valid only on the GL thread, after onSurfaceCreated has run for the current surface.
     */
    private int mProgram;
    /**
     * Written on the caller's thread and read by the GL thread and by snapshot. Each reader copies
     * it to a local once, so width, height and planes always come from one frame.
     */
    private volatile Frame mFrame;

    /**
     * 一帧YUV420P数据
     */
    private static class Frame {
        /**
         * Luma size. The chroma planes are width/2 by height/2.
         */
        final int width, height;
        final byte[][] planes;

        Frame(int width, int height, byte[][] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }
    }

    public GLMonitor(Context context) {
        this(context, null);
    }

    public GLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Must follow setRenderer. Drawing then happens only when requestRender is called or the
        // surface changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * 显示一帧YUV420P数据：y为width x height，u、v为width/2 x height/2
     */
    public void displayYUVData(int width, int height, byte[] y, byte[] u, byte[] v) {
        // No sizes are checked here. A 4x2 frame expects y of length 8 and u and v of length 2
        // each.
        mFrame = new Frame(width, height, new byte[][]{y, u, v});
        requestRender();
    }

    /**
     * 截取最近一帧
     *
     * @return ARGB_8888位图，尚无数据时为null
     */
    public Bitmap snapshot() {
        Frame frame = mFrame;
        if (frame == null) {
            return null;
        }
        int width = frame.width, height = frame.height;
        byte[][] planes = frame.planes;
        // One ARGB int per luma pixel, so 8 for a 4x2 frame.
        int[] colors = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Each 2x2 block of luma pixels shares one chroma sample. For width 4, pixel (row
                // 1, col 3) maps to 0 * 2 + 1 = 1.
                int chroma = (row / 2) * (width / 2) + col / 2;
                // Masking with 0xff turns the signed byte into 0..255 before scaling to 0..1.
                float y = (planes[0][row * width + col] & 0xff) / 255f;
                float u = ((planes[1][chroma] & 0xff) - 128) / 255f;
                float v = ((planes[2][chroma] & 0xff) - 128) / 255f;
                // Y 76, U 85, V 255 gives R 0.996, G 0.0004 and B -0.0008. After clamping and
                // rounding that is 0xFFFE0000.
                colors[row * width + col] = 0xff000000 | channel(y + 1.402f * v) << 16
                        | channel(y - 0.344f * u - 0.714f * v) << 8 | channel(y + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Clamps to 0..1, then scales to 0..255. For example, -0.0008 becomes 0 and 1.2 becomes 255.
     */
    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs for each new EGL context. Program and textures from an earlier context are gone, so
        // both are rebuilt here.
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Plane rows are tightly packed bytes. The default alignment of 4 would misread rows whose
        // width isn't a multiple of 4, such as the 2-byte chroma rows of a 4x2 frame.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport covers the whole surface, so the frame is stretched to the view whatever
        // its aspect ratio.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing comes first, so the view shows the clear colour until a frame arrives.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Frame frame = mFrame;
        if (frame == null) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        for (int i = 0; i < 3; i++) {
            // Integer division, so a width of 5 gives chroma planes 2 wide.
            int w = i == 0 ? frame.width : frame.width / 2;
            int h = i == 0 ? frame.height : frame.height / 2;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            // Re-uploads the whole plane on every draw. GL_LUMINANCE puts each byte into the .r
            // channel that the shader samples.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frame.planes[i]));
            // Points sampler i at texture unit i, the unit its plane was just bound to.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, SAMPLERS[i]), i);
        }
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mQuad.position(0);
        // The 16-byte stride is four floats per vertex. Position starts at float 0 and the texture
        // coordinate at float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices as a strip make two triangles that cover clip space.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
