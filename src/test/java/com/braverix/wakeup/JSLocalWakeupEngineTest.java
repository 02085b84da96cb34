/*
 * Unit tests for JSLocalWakeupEngine under Robolectric, driving it with synthetic audio rather
 * than a microphone. Each test pushes 100 ms PCM buffers of silence or a sine tone through
 * feedData and checks the callback sequence a Recorder collects. Wakeup results only show up after
 * the main looper is idled, so they are posted to the main thread rather than delivered from
 * feedData. The engine is fetched through getInstance, and setUp and tearDown bracket every test
 * with init and destory.
 */
package com.braverix.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSLocalWakeupEngineTest {
    private static final int SAMPLE_RATE = 16000;
    private static final String WORD = "onWakeup 你好小布";

    /**
     * Logs lifecycle callbacks as strings in arrival order, but keeps only the last level and a
     * count of buffers, so the event lists stay independent of how much audio was fed.
     */
    private static class Recorder implements JSLocalWakeupListener {
        List<String> mEvents = new ArrayList<String>();
        int mBuffers;
        float mRms;

        public void onInit(int status) { mEvents.add("onInit " + status); }
        public void onRecordReleased() { mEvents.add("onRecordReleased"); }
        public void onReadyForSpeech() { mEvents.add("onReadyForSpeech"); }
        public void onError(JSError error) { mEvents.add("onError " + error.mType + " " + error.mMessage); }
        public void onBeginningOfSpeech() { mEvents.add("onBeginningOfSpeech"); }
        public void onEndOfSpeech(long totalTime) { mEvents.add("onEndOfSpeech " + totalTime); }
        public void onWakeup(String wakeupWord) { mEvents.add("onWakeup " + wakeupWord); }
        public void onRmsChanged(float rmsdB) { mRms = rmsdB; }
        public void onBufferReceived(byte[] buffer, long size) { mBuffers++; }
    }

    private JSLocalWakeupEngine mEngine;
    private Recorder mRecorder;

    @Before
    public void setUp() {
        mEngine = JSLocalWakeupEngine.getInstance();
        // Custom feed makes the engine take audio from feedData; setStopOnWakeupSuccess(false) is
        // the baseline that stopOnWakeupSuccessStopsTheEngine overrides.
        mEngine.setUseCustomFeed(true);
        mEngine.setStopOnWakeupSuccess(false);
        mRecorder = new Recorder();
        mEngine.init(RuntimeEnvironment.getApplication(), mRecorder);
    }

    @After
    public void tearDown() {
        mEngine.destory();
    }

    /** Feeds ms of audio in 100 ms buffers: quiet is zeros, voiced a 440 Hz sine of amplitude 8000. */
    private void feed(boolean voiced, int ms) {
        for (int t = 0; t < ms; t += 100) {
            // Each buffer is 1600 samples of 16-bit audio, 3200 bytes; the loop condition includes
            // voiced, so quiet buffers stay all zeros.
            byte[] buffer = new byte[SAMPLE_RATE / 10 * 2];
            for (int i = 0; voiced && i < SAMPLE_RATE / 10; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
                // Low byte first, so samples are little-endian.
                buffer[2 * i] = (byte) sample;
                buffer[2 * i + 1] = (byte) (sample >> 8);
            }
            mEngine.feedData(buffer);
        }
    }

    /**
     * The trailing 500 ms of silence is what lets the engine close the utterance and report
     * onEndOfSpeech with the voiced length.
     */
    private void say(int ms) {
        feed(false, 300);
        feed(true, ms);
        feed(false, 500);
    }

    private List<String> events(String... events) {
        return Arrays.asList(events);
    }

    @Test
    public void initReportsSuccessAndASecondInitOnlyReportsTheState() {
        Recorder second = new Recorder();
        mEngine.init(RuntimeEnvironment.getApplication(), second);
        // The second init reaches only the first listener, with the same status 1.
        assertEquals(events("onInit 1", "onInit 1"), mRecorder.mEvents);
        assertEquals(events(), second.mEvents);
    }

    @Test
    public void listenHearsTheWakeupWordOnTheMainThread() {
        mEngine.start();
        feed(false, 300);
        feed(true, 1000);
        // A sine of amplitude 8000 has mean power 8000²/2 = 32,000,000, so the expected level is
        // 10·log10 of that, about 75.05 dB.
        assertEquals(10 * Math.log10(8000.0 * 8000 / 2), mRecorder.mRms, 0.1);
        feed(false, 500);
        assertEquals(events("onInit 1", "onReadyForSpeech", "onBeginningOfSpeech", "onEndOfSpeech 1000"),
                mRecorder.mEvents);
        // Until the main looper runs, the wakeup word is absent from the events.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WORD, mRecorder.mEvents.get(4));
        // 3 quiet + 10 voiced + 5 quiet buffers of 100 ms each give 18.
        assertEquals(18, mRecorder.mBuffers);
        // The trailing all-zero buffers leave the last reported level at 0.
        assertEquals(0, mRecorder.mRms, 0);
    }

    @Test
    public void listenEndsALongUtteranceWithoutWakeup() {
        mEngine.start();
        say(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events("onInit 1", "onReadyForSpeech", "onBeginningOfSpeech", "onEndOfSpeech 2500"),
                mRecorder.mEvents);
    }

    @Test
    public void stopOnWakeupSuccessStopsTheEngine() {
        mEngine.setStopOnWakeupSuccess(true);
        mEngine.start();
        say(1000);
        feed(true, 500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events("onInit 1", "onReadyForSpeech", "onBeginningOfSpeech", "onRecordReleased",
                "onEndOfSpeech 1000", WORD), mRecorder.mEvents);
        // Still 18: the extra 500 ms fed after the engine stopped produced no buffer callbacks.
        assertEquals(18, mRecorder.mBuffers);
    }

    @Test
    public void withoutStopOnWakeupTheEngineKeepsListening() {
        mEngine.start();
        say(1000);
        say(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events("onInit 1", "onReadyForSpeech", "onBeginningOfSpeech", "onEndOfSpeech 1000",
                "onBeginningOfSpeech", "onEndOfSpeech 1000", WORD, WORD), mRecorder.mEvents);
    }

    @Test
    public void stopThenStartAgainAndDestoryThenInitAgain() {
        mEngine.start();
        mEngine.stop();
        mEngine.start();
        feed(true, 100);
        mEngine.destory();
        // Audio fed after destory adds no event before the next init.
        feed(true, 100);
        mEngine.init(RuntimeEnvironment.getApplication(), mRecorder);
        mEngine.start();
        assertEquals(events("onInit 1", "onReadyForSpeech", "onRecordReleased", "onReadyForSpeech",
                "onBeginningOfSpeech", "onRecordReleased", "onInit 1", "onReadyForSpeech"), mRecorder.mEvents);
    }

    @Test
    public void startWithoutCustomFeedReportsTheErrorToTheCaller() {
        mEngine.setUseCustomFeed(false);
        mEngine.start();
        assertEquals(2, mRecorder.mEvents.size());
        // Without custom feed, start is expected to report an error of type INTENGER_INT_FAIL
        // whose message begins with "no microphone".
        assertTrue(mRecorder.mEvents.get(1).startsWith("onError " + JSError.INTENGER_INT_FAIL + " no microphone"));
    }
}
