/*
 * Reports whether any decoder that isn't one of Android's built-in software codecs lists the given
 * MIME type.
 */
package com.fennovel.jimivideoplayer.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Description: MediaCodec硬解码能力检测
 */
public class MediaCodecUtil {

    /**
     * 设备是否有该类型的硬件解码器（Android自带的软件编解码器不计）
     *
     * @param mimeType 视频类型，如"video/avc"
     * @return true: 支持硬解码 false: 不支持
     */
    public static boolean isSupportMediaCodecHardDecoder(String mimeType) {
        // ALL_CODECS also lists codecs not meant for regular playback.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            // Encoders are skipped, as are names with the prefixes of Android's own software
            // codecs. Only other decoders count.
            if (info.isEncoder() || info.getName().startsWith("OMX.google.") || info.getName().startsWith("c2.android.")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // The match ignores case, and the first one ends the scan.
                if (type.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }
}
