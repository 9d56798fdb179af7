package com.fennovel.jimivideoplayer;

/**
 * Description: 异步请求HTTP接口回调
 */
public interface JMHttpRequestTaskListener {

    /**
     * 异步请求HTTP接口回调，该回调并不在主线程
     *
     * @param isOK 网络请求是否正常返回
     * @param code 错误码
     *             <p>
     *             状态码:                    说明:
     *             200                         成功
     *             0～600以内                  error code
     *             -1                          请求一般错误
     *             -2                          返回数据类型异常
     *             -3                          返回数据为空时
     * @param dataJsonStr 返回的是json字符串
     */
    void onCustomMsgHandler(boolean isOK, long code, String dataJsonStr);
}
