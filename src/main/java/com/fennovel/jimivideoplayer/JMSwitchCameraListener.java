package com.fennovel.jimivideoplayer;

/**
 * 切换摄像头回调接口
 */
public interface JMSwitchCameraListener {
    /**
     * @param isOK       是否切换成功
     * @param url        RTMP URL Address
     * @param code       错误码: -1 网络一般错误 -2 数据类型不正确 -3 数据为空时 -4 设备拒绝本次请求  100～600以内 HTTP状态码
     * @param errInfoStr 错误信息描述
     */
    void onSwitchCameraHandler(boolean isOK, String url, long code, String errInfoStr);
}
