package com.fennovel.jimivideoplayer;

import com.fennovel.jimivideoplayer.bean.FrameInfo;

/**
 * Description: 播放器状态回调，由本地库通过{@code JMVideoStreamPlayer}转发给开发者
 */
public interface JMVideoStreamPlayerListener {

    /**
     * 播放状态回调
     *
     * @param status     播放状态
     * @param errInfoStr 错误信息描述
     */
    void onStreamPlayerPlayStatus(int status, String errInfoStr);

    /**
     * 对讲状态回调
     *
     * @param status     对讲状态
     * @param errInfoStr 错误信息描述
     */
    void onStreamPlayerTalkStatus(int status, String errInfoStr);

    /**
     * 录制状态回调
     *
     * @param status   录制状态
     * @param filePath 录制文件路径
     */
    void onStreamPlayerRecordStatus(int status, String filePath);

    /**
     * 解码后的视频帧信息回调
     *
     * @param frameInfo 帧信息
     */
    void onStreamPlayerReceiveFrameInfo(FrameInfo frameInfo);

    /**
     * 接收到云端或服务器数据
     *
     * @param data 数据
     * @param type 数据类型
     */
    void onServerReceiveData(String data, int type);
}
