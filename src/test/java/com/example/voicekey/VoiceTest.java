/*
 * Drives the recording screens end to end with a fake microphone. Each test feeds fixed samples
 * through ShadowAudioRecord and presses and releases the record button. It then waits for the
 * app's threads and the main looper before reading the snackbar, the saved key and the started
 * activity. The samples are made once per class by espeak-ng and sox in two voices, so the same
 * input gives the same key every time. The expected key is computed here with FeatureExtractor and
 * KeyGenerator, so the app must turn the fed samples into MFCCs in the same way.
 */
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
import android.media.AudioRecord;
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
import java.util.concurrent.locks.LockSupport;

/**
 * Register and log in with the microphone fed a phrase spoken by espeak-ng and converted by sox to
 * 16 kHz mono 16-bit samples.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private static final String PHRASE = "my voice is my password, please let me in";
    private static short[] voice;
    private static short[] otherVoice;
    /**
     * This is the latch of the latest feed; it reaches zero once every sample has been handed out.
     */
    private CountDownLatch used;

    @BeforeClass
    public static void speak() throws Exception {
        voice = speak("-v en");
        // A second voice variant and a higher pitch give a recording that is expected to yield a
        // different key.
        otherVoice = speak("-v en+f3 -p 80");
    }

    /**
     * One read of digital silence, as a microphone often gives first, then the phrase cut to whole
     * 1024-sample reads, so MicStream records exactly these samples.
     */
    private static short[] speak(String voiceArgs) throws Exception {
        // Needs bash, espeak-ng and sox on the path; sox resamples the spoken WAV to raw 16 kHz
        // mono signed 16-bit samples on standard output.
        Process process = new ProcessBuilder("bash", "-c", "espeak-ng --stdout " + voiceArgs + " '" + PHRASE
                + "' | sox -t wav - -r 16000 -c 1 -b 16 -e signed-integer -t raw -").start();
        byte[] raw;
        try (InputStream in = process.getInputStream()) {
            raw = in.readAllBytes();
        }
        // Reading all the output before waitFor keeps the pipe from filling; if either tool fails,
        // the exit code is non-zero.
        assertEquals(0, process.waitFor());
        // 1024 leading zeros plus the spoken samples cut down to whole blocks: for example, 50000
        // bytes are 25000 samples, which make 24 blocks, so 24576 + 1024 = 25600.
        short[] samples = new short[1024 + raw.length / 2 / 1024 * 1024];
        for (int i = 1024; i < samples.length; i++) {
            // Sample i takes bytes 2(i − 1024) and the one after it, low byte first; masking stops
            // the low byte's sign from spreading, while the shifted high byte keeps the sign.
            samples[i] = (short) ((raw[2 * i - 2048] & 0xff) | (raw[2 * i - 2047] << 8));
        }
        // Over two seconds, so the full phrase is clearly longer than the 16 × 1024-sample cuts
        // (1.024 s) that the tests expect to be refused as too short.
        assertTrue(samples.length > 2 * 16000);
        return samples;
    }

    /** Hands out the samples, then waits as a microphone does until its recording is stopped. */
    private void feed(short[] samples) {
        // Each feed makes a fresh latch and publishes it in used, which record awaits.
        CountDownLatch latch = new CountDownLatch(1);
        used = latch;
        // A one-element array lets the reading callback move the position; every AudioRecord made
        // after this feed shares it, so later presses read on from where earlier ones stopped.
        int[] next = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // When the samples run out, the latch is released; the read then blocks, checking
                // every 5 ms, until the app takes the recorder out of the recording state, and
                // only then returns 0.
                if (next[0] == samples.length) {
                    latch.countDown();
                    while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        LockSupport.parkNanos(5_000_000);
                    }
                    return 0;
                }
                // Never more than the caller asked for; with 1024-sample reads and sample counts
                // in whole blocks, every read is full.
                int n = Math.min(size, samples.length - next[0]);
                System.arraycopy(samples, next[0], buffer, offset, n);
                next[0] += n;
                return n;
            }
        });
    }

    private static void touch(View view, int action) {
        // Events sit at (0, 0) with zero times; the test varies only the action.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Holds the record button while the samples are read, releases it and waits for the key. */
    private void record(Activity activity, short[] samples) throws Exception {
        View button = activity.findViewById(R.id.record);
        feed(samples);
        touch(button, MotionEvent.ACTION_DOWN);
        // The app marks the button selected while it is held.
        assertTrue(button.isSelected());
        // Waits up to 10 s for the recorder to read every sample before letting go.
        assertTrue(used.await(10, TimeUnit.SECONDS));
        release(activity);
    }

    /** Lets go of the record button, which ends the recording, and waits for the key. */
    private static void release(Activity activity) throws Exception {
        View button = activity.findViewById(R.id.record);
        touch(button, MotionEvent.ACTION_UP);
        // Letting go must deselect the button and end the AudioRecorder Thread before
        // dispatchTouchEvent returns, because both are checked at once.
        assertFalse(button.isSelected());
        assertFalse(recorderRunning());
        // Key work runs on threads named KeyGenerator Thread; joining them, with no timeout, waits
        // for the key before the UI is checked.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("KeyGenerator Thread")) {
                thread.join();
            }
        }
        // Runs what those threads posted to the main thread, such as the snackbar or the start of
        // the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean recorderRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("AudioRecorder Thread"));
    }

    /** The text of the snackbar on screen, or null; the snackbar is then left to time out. */
    private static String snackbar(Activity activity) {
        // The view is found before idling and read after; idling for 10 s lets the snackbar time
        // out, so the next call finds only a new one.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return text == null ? null : text.getText().toString();
    }

    private static String savedKey(Context context) {
        // The preference file and entry where the app is expected to keep the saved key.
        return context.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE).getString("hashKey", null);
    }

    private static void grantMicrophone(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void registerSavesTheKeyThatCameThreeTimes() throws Exception {
        TrainActivity activity = Robolectric.buildActivity(TrainActivity.class).setup().get();
        grantMicrophone(activity);

        // A cut recording is refused before it counts toward registration.
        record(activity, Arrays.copyOf(voice, 16 * 1024));
        assertEquals("Too short. Try again.", snackbar(activity));
        // The first two full recordings only ask for another and save nothing yet.
        for (int i = 0; i < 2; i++) {
            record(activity, voice);
            assertEquals("Please record again.", snackbar(activity));
            assertNull(savedKey(activity));
        }
        record(activity, voice);
        // The third saves the key that all three recordings gave, and the screen closes.
        assertEquals(keyOf(voice), savedKey(activity));
        assertTrue(activity.isFinishing());
    }

    private static String keyOf(short[] samples) {
        // Uses the same samples the app was fed, leading silence included, as raw short values
        // with no scaling.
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

        // With no key saved yet, a login recording shows no snackbar and opens nothing.
        record(activity, voice);
        assertNull(snackbar(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("hashKey", keyOf(voice)).commit();
        record(activity, Arrays.copyOf(voice, 16 * 1024));
        assertEquals("Too short. Try again.", snackbar(activity));
        // The other voice gives a different key, so it is refused with Try again and the screen
        // stays open.
        record(activity, otherVoice);
        assertEquals("Try again", snackbar(activity));
        assertFalse(activity.isFinishing());

        // The same voice gives the saved key, opens InsideActivity and closes the login screen.
        record(activity, voice);
        assertEquals(InsideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * The timeout stops the run if a join or a latch never ends.
     */
    @Test(timeout = 60_000)
    public void quickTapsAreTooShort() throws Exception {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        grantMicrophone(activity);

        // One feed serves all ten taps: each press picks up where the last one stopped and each
        // release follows at once, so the last snackbar is expected to say the recording was too
        // short.
        feed(voice);
        for (int i = 0; i < 10; i++) {
            touch(activity.findViewById(R.id.record), MotionEvent.ACTION_DOWN);
            release(activity);
        }
        assertEquals("Too short. Try again.", snackbar(activity));
    }

    @Test
    public void recordingScreensAskForTheMicrophone() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(TrainActivity.class, TestActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            View button = activity.findViewById(R.id.record);
            String[] permissions = {Manifest.permission.RECORD_AUDIO};

            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
            touch(button, MotionEvent.ACTION_DOWN);
            // With the permission denied, pressing asks for it with request code 123.
            assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(123, permissions, new int[]{PackageManager.PERMISSION_DENIED});
            // A denial is logged under the tag permission.
            assertEquals("permission denied by user", ShadowLog.getLogsForTag("permission").get(0).msg);
            touch(button, MotionEvent.ACTION_UP);
            // Cleared so the next screen's first log entry is its own.
            ShadowLog.clear();

            // Granted after the button was let go: nothing records until the next press.
            grantMicrophone(activity);
            activity.onRequestPermissionsResult(123, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertFalse(screen.getSimpleName(), recorderRunning());

            // Granted while it is still held: it records until it is let go.
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
            // Denied again so that the press asks for the permission instead of recording; this
            // cut is read once the grant arrives.
            feed(Arrays.copyOf(voice, 16 * 1024));
            touch(button, MotionEvent.ACTION_DOWN);
            grantMicrophone(activity);
            activity.onRequestPermissionsResult(123, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // The latch of the feed above shows that the grant started the recorder while the
            // button was still held.
            assertTrue(screen.getSimpleName(), used.await(10, TimeUnit.SECONDS));
            release(activity);
            // That recording is the 16 × 1024 cut, so it ends as too short.
            assertEquals("Too short. Try again.", snackbar(activity));
        }
    }
}
