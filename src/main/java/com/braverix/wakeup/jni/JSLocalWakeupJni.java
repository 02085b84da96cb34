/*
 * Declares the native entry points of the wakeup library and loads the JSLocalWakeupJni shared
 * library when the class initialises. If that library is missing, first use fails with
 * UnsatisfiedLinkError.
 */
package com.braverix.wakeup.jni;

import android.content.res.AssetManager;

import com.braverix.wakeup.JSLocalWakeupEngine;
import com.braverix.wakeup.JSLocalWakeupListener;

public class JSLocalWakeupJni {

    static {
        System.loadLibrary("JSLocalWakeupJni");
    }

    public JSLocalWakeupJni() {

    }

    public native void jInit(AssetManager assets, JSLocalWakeupEngine.JSLocalWakeupInfo wakeupInfo,
            JSLocalWakeupListener wakeupListener);

    public native void jStart();

    public native void jFirstStop();

    public native void jStop();

    public native void jDestory();

    public native void jFeedData(byte[] b);
}
