package com.example.voicekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Register and log in with the microphone fed a phrase spoken by espeak-ng and converted by sox to
 * 16 kHz mono 16-bit samples.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final String PHRASE = "my voice is my password, please let me in";
    private static short[] voice;
    private static short[] otherVoice;
    private CountDownLatch used;

    @BeforeClass
    public static void speak() throws Exception {
        voice = speak("-v en");
        otherVoice = speak("-v en+f3 -p 80");
    }

    /** The phrase cut to whole 1024-sample reads, so MicStream records exactly these samples. */
    private static short[] speak(String voiceArgs) throws Exception {
        Process process = new ProcessBuilder("bash", "-c", "espeak-ng --stdout " + voiceArgs + " '" + PHRASE
                + "' | sox -t wav - -r 16000 -c 1 -b 16 -e signed-integer -t raw -").start();
        byte[] raw;
        try (InputStream in = process.getInputStream()) {
            raw = in.readAllBytes();
        }
        assertEquals(0, process.waitFor());
        short[] samples = new short[raw.length / 2 / 1024 * 1024];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((raw[2 * i] & 0xff) | (raw[2 * i + 1] << 8));
        }
        assertTrue(samples.length > 2 * 16000);
        return samples;
    }

    /** Hands out the samples, then blocks as a microphone does when it has nothing new. */
    private void feed(short[] samples) {
        CountDownLatch latch = new CountDownLatch(1);
        used = latch;
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            private int next;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                if (next == samples.length) {
                    latch.countDown();
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                int n = Math.min(size, samples.length - next);
                System.arraycopy(samples, next, buffer, offset, n);
                next += n;
                return n;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> source);
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Holds the record button while the samples are read, releases it and waits for the key. */
    private void record(Activity activity, short[] samples) throws Exception {
        View button = activity.findViewById(R.id.record);
        feed(samples);
        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(button.isSelected());
        assertTrue(used.await(10, TimeUnit.SECONDS));
        touch(button, MotionEvent.ACTION_UP);
        assertFalse(button.isSelected());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("KeyGenerator Thread")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar on screen, or null; the snackbar is then left to time out. */
    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return text == null ? null : text.getText().toString();
    }

    private static String savedKey(Context context) {
        return context.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE).getString("hashKey", null);
    }

    private static void grantMicrophone(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void registerSavesTheKeyThatCameThreeTimes() throws Exception {
        TrainActivity activity = Robolectric.buildActivity(TrainActivity.class).setup().get();
        grantMicrophone(activity);

        record(activity, Arrays.copyOf(voice, 16 * 1024));
        assertEquals("Too short. Try again.", snackbar(activity));
        for (int i = 0; i < 2; i++) {
            record(activity, voice);
            assertEquals("Please record again.", snackbar(activity));
            assertNull(savedKey(activity));
        }
        record(activity, voice);
        assertEquals(keyOf(voice), savedKey(activity));
        assertTrue(activity.isFinishing());
    }

    private static String keyOf(short[] samples) {
        List<Double> audio = new ArrayList<>();
        for (short sample : samples) {
            audio.add((double) sample);
        }
        return KeyGenerator.generateKey(FeatureExtractor.getMFCC(audio, 16000));
    }

    @Test
    public void loginComparesTheRecordingWithTheSavedKey() throws Exception {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        grantMicrophone(activity);

        record(activity, voice);
        assertNull(snackbar(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("hashKey", keyOf(voice)).commit();
        record(activity, Arrays.copyOf(voice, 16 * 1024));
        assertEquals("Too short. Try again.", snackbar(activity));
        record(activity, otherVoice);
        assertEquals("Try again", snackbar(activity));
        assertFalse(activity.isFinishing());

        record(activity, voice);
        assertEquals(InsideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordingScreensAskForTheMicrophone() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(TrainActivity.class, TestActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            View button = activity.findViewById(R.id.record);
            String[] permissions = {Manifest.permission.RECORD_AUDIO};

            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
            touch(button, MotionEvent.ACTION_DOWN);
            assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(123, permissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("permission denied by user", ShadowLog.getLogsForTag("permission").get(0).msg);
            touch(button, MotionEvent.ACTION_UP);
            ShadowLog.clear();

            feed(voice);
            grantMicrophone(activity);
            activity.onRequestPermissionsResult(123, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // The button stays held: no key is made, so no snackbar outlives the test.
            assertTrue(screen.getSimpleName(), used.await(10, TimeUnit.SECONDS));
        }
    }
}
