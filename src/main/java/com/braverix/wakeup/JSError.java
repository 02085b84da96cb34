/*
 * Holds the numeric codes and Chinese message strings that the wakeup engines use for results and
 * for their run state, plus a mutable code and message pair that is passed to
 * JSLocalWakeupListener.onError. INTENGER_INT_SUCCESS and INTENGER_INT_STATE_INIT_START share the
 * value 1, so a bare int cannot tell them apart.
 */
package com.braverix.wakeup;

public class JSError {

    public static final int INTENGER_INT_SUCCESS = 1;
    public static final String INTENGER_INT_SUCCESS_MESSAGE = "初始成功";

    public static final int INTENGER_INT_FAIL = -1;
    public static final String INTENGER_INT_FAIL_MESSAGE = "初始化失败";

    public static final int INTENGER_INT_STATE_INIT_START = 1;
    public static final String INTENGER_INT_STATE_INIT_START_MESSAGE = "当前可以启动解码";

    public static final int INTENGER_INT_STATE_INIT_END = 2;
    public static final String INTENGER_INT_STATE_INIT_END_MESSAGE = "停止解码...";

    public static final int INTENGER_INT_STATE_START_RECORD = 3;

    /**
     * JSLocalWakeupEngine moves between START (1), RECORDING (4) and DESTORY (6);
     * CopyOfJSLocalWakeupEngine also sets RECORDEND (5).
     */
    public static final int INTENGER_INT_STATE_INIT_RECORDING = 4;
    public static final String INTENGER_INT_STATE_INIT_RECORDING_MESSAGE = "解码中...";

    public static final int INTENGER_INT_STATE_INIT_RECORDEND = 5;

    public static final int INTENGER_INT_STATE_INIT_DESTORY = 6;
    public static final String INTENGER_INT_STATE_INIT_DESTORY_MESSAGE = "引擎已被销毁...";

    public int mType;
    public String mMessage;

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public String getmMessage() {
        return mMessage;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    /**
     * Returns Object's default text of class name and hash, without mType or mMessage.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
