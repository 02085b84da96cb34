package com.braverix.wakeup;

/**
 * Callbacks from JSLocalWakeupEngine. onWakeup is delivered through the engine's Handler; the rest
 * arrive on the native caller's thread.
 */
public interface JSLocalWakeupListener {
    /**
     * 引擎初始化完成或已初始化时回调。
     * 
     * @param status 状态码
     */
    public void onInit(int status);

    /**
     * 录音资源被释放回调函数
     */
    public void onRecordReleased();

    /**
     * 准备好拾音时回调。
     */
    public void onReadyForSpeech();

    /**
     * 函数传入了一个[JSError]类的对象，里面包含错误码以及错误信息
     */
    public void onError(JSError error);

    /**
     * 检测到用户开始说话时回调。
     */
    public void onBeginningOfSpeech();

    /**
     * 用户停止说话时回调。
     * 
     * @param totalTime 时间
     */
    public void onEndOfSpeech(long totalTime);

    /**
     * 唤醒函数，会返回唤醒的唤醒词
     * 
     * @param wakeupWord 唤醒词
     */
    public void onWakeup(String wakeupWord);

    /**
     * 音量变化回调函数
     * 
     * @param rmsdB 音量
     */
    public void onRmsChanged(float rmsdB);

    /**
     * 音频数据回调
     * 
     * @param buffer 数据
     * @param size 长度
     */
    public void onBufferReceived(byte[] buffer, long size);

}
