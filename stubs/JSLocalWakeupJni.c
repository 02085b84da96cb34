/*
 * Stand-in for the vendor's native wake-up engine, libJSLocalWakeupJni.so, which is
 * not in this tree. It implements the six native methods of
 * com.braverix.wakeup.jni.JSLocalWakeupJni and calls the listener that jInit receives
 * back synchronously, on the caller's thread.
 *
 * It has no microphone and no acoustic model: audio comes only through jFeedData, as
 * 16-bit little-endian mono PCM at info.mSampleRate (16000 where that is 0). A buffer
 * whose level, 10*log10 of the mean square of its samples, reaches SPEECH_LEVEL_DB is
 * voiced. The first voiced buffer after quiet begins an utterance; 500 ms of quiet
 * after it ends it, and an utterance of 300 to 2000 ms, from the start of its first
 * voiced buffer to the end of its last, is heard as WAKEUP_WORD.
 *
 * Of info it reads mSampleRate in jInit and mIsUseCustomFeed in jStart, nothing else;
 * it reads no assets.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>

#define WAKEUP_WORD "你好小布"
#define SPEECH_LEVEL_DB 50.0
#define END_QUIET_MS 500
#define MIN_WORD_MS 300
#define MAX_WORD_MS 2000
#define FAIL_CODE -1 /* JSError.INTENGER_INT_FAIL */
#define SUCCESS_CODE 1 /* JSError.INTENGER_INT_SUCCESS */

static jobject gInfo;
static jobject gListener;
static jclass gErrorClass;
static jint gSampleRate;
static int gListening;
static int gInSpeech;
static long long gPosition;     /* samples taken since jStart */
static long long gSpeechStart;  /* sample where the open utterance starts */
static long long gVoicedEnd;    /* sample where its last voiced buffer ends */

static void callBack(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jmethodID method;
    if ((*env)->ExceptionCheck(env)) {
        return; /* a listener threw: no JNI call may follow until Java sees it */
    }
    method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, gListener), name, sig);
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, gListener, method, args);
    va_end(args);
}

static jlong millis(long long samples)
{
    return (jlong) (samples * 1000 / gSampleRate);
}

JNIEXPORT void JNICALL Java_com_braverix_wakeup_jni_JSLocalWakeupJni_jInit(JNIEnv *env,
        jobject thiz, jobject assets, jobject info, jobject listener)
{
    jclass errorClass = (*env)->FindClass(env, "com/braverix/wakeup/JSError");
    gErrorClass = (*env)->NewGlobalRef(env, errorClass);
    gInfo = (*env)->NewGlobalRef(env, info);
    gListener = (*env)->NewGlobalRef(env, listener);
    gSampleRate = (*env)->GetIntField(env, info,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "mSampleRate", "I"));
    if (gSampleRate == 0) {
        gSampleRate = 16000;
    }
    gListening = 0;
    callBack(env, "onInit", "(I)V", SUCCESS_CODE);
}

JNIEXPORT void JNICALL Java_com_braverix_wakeup_jni_JSLocalWakeupJni_jStart(JNIEnv *env, jobject thiz)
{
    jfieldID customFeed = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, gInfo),
            "mIsUseCustomFeed", "Z");
    if (!(*env)->GetBooleanField(env, gInfo, customFeed)) {
        jobject error = (*env)->AllocObject(env, gErrorClass);
        (*env)->SetIntField(env, error, (*env)->GetFieldID(env, gErrorClass, "mType", "I"), FAIL_CODE);
        (*env)->SetObjectField(env, error,
                (*env)->GetFieldID(env, gErrorClass, "mMessage", "Ljava/lang/String;"),
                (*env)->NewStringUTF(env, "no microphone: feed audio with feedData"));
        callBack(env, "onError", "(Lcom/braverix/wakeup/JSError;)V", error);
        return;
    }
    gListening = 1;
    gInSpeech = 0;
    gPosition = 0;
    callBack(env, "onReadyForSpeech", "()V");
}

JNIEXPORT void JNICALL Java_com_braverix_wakeup_jni_JSLocalWakeupJni_jFeedData(JNIEnv *env,
        jobject thiz, jbyteArray data)
{
    jsize length;
    jbyte *bytes;
    long long samples, start, i;
    double sum = 0, level = 0;
    jlong utterance;

    if (!gListening) {
        return;
    }
    length = (*env)->GetArrayLength(env, data);
    samples = length / 2;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (i = 0; i < samples; i++) {
        double sample = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        sum += sample * sample;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (sum > 0) {
        level = 10 * log10(sum / samples);
    }
    start = gPosition;
    gPosition += samples;

    callBack(env, "onBufferReceived", "([BJ)V", data, (jlong) length);
    callBack(env, "onRmsChanged", "(F)V", (jdouble) level);
    if (level >= SPEECH_LEVEL_DB) {
        gVoicedEnd = gPosition;
        if (!gInSpeech) {
            gInSpeech = 1;
            gSpeechStart = start;
            callBack(env, "onBeginningOfSpeech", "()V");
        }
    } else if (gInSpeech && millis(gPosition - gVoicedEnd) >= END_QUIET_MS) {
        gInSpeech = 0;
        utterance = millis(gVoicedEnd - gSpeechStart);
        if (utterance >= MIN_WORD_MS && utterance <= MAX_WORD_MS) {
            callBack(env, "onWakeup", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, WAKEUP_WORD));
        }
        callBack(env, "onEndOfSpeech", "(J)V", utterance);
    }
}

JNIEXPORT void JNICALL Java_com_braverix_wakeup_jni_JSLocalWakeupJni_jFirstStop(JNIEnv *env, jobject thiz)
{
    if (gListening) {
        gListening = 0;
        callBack(env, "onRecordReleased", "()V");
    }
}

JNIEXPORT void JNICALL Java_com_braverix_wakeup_jni_JSLocalWakeupJni_jStop(JNIEnv *env, jobject thiz)
{
    gInSpeech = 0;
}

JNIEXPORT void JNICALL Java_com_braverix_wakeup_jni_JSLocalWakeupJni_jDestory(JNIEnv *env, jobject thiz)
{
    gListening = 0;
    (*env)->DeleteGlobalRef(env, gInfo);
    (*env)->DeleteGlobalRef(env, gListener);
    (*env)->DeleteGlobalRef(env, gErrorClass);
    gInfo = gListener = gErrorClass = NULL;
}
