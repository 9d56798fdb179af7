package com.fennovel.jimivideoplayer.bean;

/**
 * Description: 本地库上报的已解码视频帧信息
 */
public class FrameInfo {

    /**
     * 视频宽度
     */
    public int videoWidth;

    /**
     * 视频高度
     */
    public int videoHeight;
}
