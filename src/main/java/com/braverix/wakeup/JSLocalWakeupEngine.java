/*
 * Drives the native wakeup library through one shared instance. init hands it the app's assets,
 * the option record and an internal listener; start, feedData, stop and destory then move it
 * through the JSError states DESTORY, START, RECORDING, back to START and finally DESTORY. The
 * internal listener forwards native callbacks to the caller's listener after updating engine
 * state. It uses isWakeup to let onEndOfSpeech stop recognition after a wakeup when
 * mIsStopOnWakeupSuccess is set. The state-changing methods are synchronized on the instance.
 */
package com.braverix.wakeup;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.braverix.wakeup.jni.JSLocalWakeupJni;

public class JSLocalWakeupEngine {
    /**
     * Option record handed to jInit; its fields are package-private, so code outside this package
     * changes them only through the engine's setters.
     */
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

    // 创建唯一实例
    public static JSLocalWakeupEngine mJSLocalWakeupEngine;
    /**
     * Created once in the constructor and passed by reference to jInit, so the setters write into
     * the same object the native side receives.
     */
    private JSLocalWakeupInfo mJSLocalWakeupInfo;

    private JSLocalWakeupListener mJSLocalWakeupListener;
    private Context mContext;
    private JSLocalWakeupJni mJni;
    /**
     * Starts at DESTORY (6). Besides the synchronized methods, the native onInit callback also
     * writes it, without holding the lock.
     */
    private static int mRunState;
    private Handler mHandler = new Handler();
    /**
     * Set by onWakeup and cleared by onReadyForSpeech, onBeginningOfSpeech, onEndOfSpeech,
     * onRecordReleased and onInit, so it holds only from a wakeup until the next of these.
     */
    private boolean isWakeup;

    private JSLocalWakeupEngine() {
        mJSLocalWakeupInfo = new JSLocalWakeupInfo();
        mRunState = JSError.INTENGER_INT_STATE_INIT_DESTORY;
    }

    public static JSLocalWakeupEngine getInstance() {
        if (mJSLocalWakeupEngine == null) {
            mJSLocalWakeupEngine = new JSLocalWakeupEngine();
        }
        return mJSLocalWakeupEngine;
    }

    public synchronized void init(Context context,
            JSLocalWakeupListener jsLocalWakeupListener) {
        // Once past DESTORY nothing is reloaded: the current state goes to the listener saved by
        // the earlier init, and the listener passed now is ignored.
        if (mRunState != JSError.INTENGER_INT_STATE_INIT_DESTORY) {
            mJSLocalWakeupListener.onInit(mRunState);
            return;
        }
        this.mContext = context;
        this.mJSLocalWakeupListener = jsLocalWakeupListener;
        mJni = new JSLocalWakeupJni();
        mJni.jInit(mContext.getResources().getAssets(), mJSLocalWakeupInfo,
                new JSLocalWakeupListener() {
                    @Override
                    public void onWakeup(final String wakeupWord) {
                        // Only the wakeup result is posted to mHandler's thread; the other
                        // callbacks reach the caller on whatever thread the native code uses.
                        isWakeup = true;
                        // 通过mHandler回调唤醒结果
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mJSLocalWakeupListener.onWakeup(wakeupWord);
                            }
                        });
                    }

                    @Override
                    public void onRmsChanged(float rmsDB) {
                        mJSLocalWakeupListener.onRmsChanged(rmsDB);
                    }

                    @Override
                    public void onRecordReleased() {
                        mJSLocalWakeupListener.onRecordReleased();
                        isWakeup = false;
                    }

                    @Override
                    public void onReadyForSpeech() {
                        mJSLocalWakeupListener.onReadyForSpeech();
                        isWakeup = false;
                    }

                    @Override
                    public void onInit(int type) {
                        mRunState = JSError.INTENGER_INT_STATE_INIT_START;
                        mJSLocalWakeupListener.onInit(type);
                        isWakeup = false;
                    }

                    @Override
                    public void onError(JSError error) {
                        // A null error is replaced by a new JSError with mType 0 and mMessage
                        // null, so the caller's listener never receives null.
                        if (error == null) {
                            error = new JSError();
                        }
                        mJSLocalWakeupListener.onError(error);
                    }

                    @Override
                    public void onEndOfSpeech(long time) {
                        // When the speech segment contained a wakeup and mIsStopOnWakeupSuccess is
                        // set, recognition stops here; stop sleeps 50 ms on this callback thread
                        // before returning.
                        if (isWakeup && mJSLocalWakeupInfo.mIsStopOnWakeupSuccess) {
                            stop();
                        }
                        isWakeup = false;
                        mJSLocalWakeupListener.onEndOfSpeech(time);
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer, long size) {
                        mJSLocalWakeupListener.onBufferReceived(buffer, size);
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        isWakeup = false;
                        mJSLocalWakeupListener.onBeginningOfSpeech();
                    }
                });
        // Set here as well as in onInit, so start works as soon as jInit returns, even before
        // onInit arrives.
        mRunState = JSError.INTENGER_INT_STATE_INIT_START;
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

    public synchronized void start() {
        Log.e("wakeup_debug", "start "+mRunState);
        // Acts only from START: start while recording, or before init, does nothing.
        if (mRunState == JSError.INTENGER_INT_STATE_INIT_START) {
            mJni.jStart();
            mRunState = JSError.INTENGER_INT_STATE_INIT_RECORDING;
        }
    }

    public synchronized void stop() {
        Log.e("wakeup_debug", "stop "+mRunState);
        if (mRunState == JSError.INTENGER_INT_STATE_INIT_RECORDING) {
            mJni.jFirstStop();
            // The 50 ms sleep holds the lock, so feedData and start from other threads wait; the
            // re-check then sees any state change made by the unlocked onInit callback.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mRunState == JSError.INTENGER_INT_STATE_INIT_RECORDING) {
                mJni.jStop();
                // Stopping returns to START, not RECORDEND, so start can be called again directly.
                mRunState = JSError.INTENGER_INT_STATE_INIT_START;
            }
        }
    }

    public synchronized void feedData(byte[] b) {
        // Audio fed outside RECORDING is dropped.
        if (mRunState == JSError.INTENGER_INT_STATE_INIT_RECORDING) {
            mJni.jFeedData(b);
        }
    }

    public synchronized void destory() {
        Log.e("wakeup_debug", "destory "+mRunState);
        if (mRunState != JSError.INTENGER_INT_STATE_INIT_DESTORY) {
            // 先调用jFirstStop，等待后再停止并销毁引擎
            mJni.jFirstStop();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // From RECORDING, one call runs jFirstStop, waits 50 ms, calls jStop to reach START,
            // then calls jDestory to reach DESTORY; from START the jStop step is skipped.
            if (mRunState == JSError.INTENGER_INT_STATE_INIT_RECORDING) {
                mJni.jStop();
                mRunState = JSError.INTENGER_INT_STATE_INIT_START;
            }
            if (mRunState == JSError.INTENGER_INT_STATE_INIT_START) {
                mJni.jDestory();
                mRunState = JSError.INTENGER_INT_STATE_INIT_DESTORY;
            }
        }
    }
}
