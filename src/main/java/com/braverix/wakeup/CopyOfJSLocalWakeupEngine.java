/*
 * Wraps the native wakeup library in a shared instance that holds option flags and a JSError
 * run-state code, and defers the native start, stop and destroy calls through an Android Handler.
 * The setters write into a JSLocalWakeupInfo record. Start, stop and destory read mRunState before
 * calling JSLocalWakeupJni. Stop and destory call jFirstStop at once, then check mRunState again
 * inside the delayed Runnable before making the final native call, so a state change in between
 * cancels that call.
 */
package com.braverix.wakeup;

import android.content.Context;
import android.os.Handler;

import com.braverix.wakeup.jni.JSLocalWakeupJni;

public class CopyOfJSLocalWakeupEngine {

    /**
     * Shared instance created by the first getInstance call; the public constructor still lets
     * callers build separate instances, each with its own state.
     */
    public static CopyOfJSLocalWakeupEngine mJSLocalWakeupEngine;

    public class JSLocalWakeupInfo {
        String mResName;// res资源目录名字
        String mConfigName;// config文件名字 和mResName配对使用
        int mSampleRate;// 采样率
        boolean mIsStopOnWakeupSuccess;// 唤醒词是否能停止识别
        boolean mIsVolEnable;// VOL 是否开启音频正则化即进行音频的音量平衡，调整到一个合适的听感响度
        boolean mIsVadEnable;// vad控制拾音是否自动开启
        boolean mIsSimulateSpeed;
        boolean mIsUseCustomFeed;
    }

    private JSLocalWakeupInfo mJSLocalWakeupInfo;
    private JSLocalWakeupListener mJSLocalWakeupListener;
    private Context mContext;
    private JSLocalWakeupJni mJni;
    private int mRunState;
    /**
     * Bound to the Looper of the thread that constructs the engine, so that thread must have a
     * Looper, and every delayed Runnable below runs on it.
     */
    private Handler mHandler = new Handler();
    private boolean isWakeup;

    public CopyOfJSLocalWakeupEngine() {
        mJSLocalWakeupInfo = new JSLocalWakeupInfo();
        mRunState = JSError.INTENGER_INT_STATE_INIT_DESTORY;
    }

    public static CopyOfJSLocalWakeupEngine getInstance() {
        if (mJSLocalWakeupEngine == null) {
            mJSLocalWakeupEngine = new CopyOfJSLocalWakeupEngine();
        }
        return mJSLocalWakeupEngine;
    }

    public void setStopOnWakeupSuccess(boolean status) {
        mJSLocalWakeupInfo.mIsStopOnWakeupSuccess = status;
    }

    public void setVolEnable(boolean flag) {
        mJSLocalWakeupInfo.mIsVolEnable = flag;
    }

    public void setVadEnable(boolean flag) {
        mJSLocalWakeupInfo.mIsVadEnable = flag;
    }

    public void setSimulateSpeed(boolean flag) {
        mJSLocalWakeupInfo.mIsSimulateSpeed = flag;
    }

    public void setUseCustomFeed(boolean flag) {
        mJSLocalWakeupInfo.mIsUseCustomFeed = flag;
    }

    public void start() {
        // Posted 10 ms later, so the state guard is evaluated when the Runnable runs, not when
        // start is called.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRunState != JSError.INTENGER_INT_STATE_INIT_DESTORY) {
                    mJni.jStart();
                    mRunState = JSError.INTENGER_INT_STATE_INIT_RECORDING;
                }
            }
        }, 10);
    }

    public void stop() {
        if (mRunState == JSError.INTENGER_INT_STATE_INIT_RECORDING) {
            // jFirstStop runs at once; jStop follows 10 ms later only if the state is still
            // RECORDING, and then leaves the state at RECORDEND (5).
            mJni.jFirstStop();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRunState == JSError.INTENGER_INT_STATE_INIT_RECORDING) {
                        mJni.jStop();
                        mRunState = JSError.INTENGER_INT_STATE_INIT_RECORDEND;
                    }
                }
            }, 10);
        }
    }

    public void feedData(byte[] b) {
        mJni.jFeedData(b);
    }

    public void destory() {
        if (mRunState != JSError.INTENGER_INT_STATE_INIT_DESTORY) {
            // 先调用jFirstStop，延迟后再销毁引擎
            mJni.jFirstStop();
            // Because of the re-check, a second destory call made within the 50 ms queues a
            // Runnable that finds DESTORY and skips jDestory, so it runs once.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRunState != JSError.INTENGER_INT_STATE_INIT_DESTORY) {
                        mRunState = JSError.INTENGER_INT_STATE_INIT_DESTORY;
                        mJni.jDestory();
                    }
                }
            }, 50);
        }
    }
}
