/*
 * Lets the user hold a button to record speech and, on release, turns the recording into a key and
 * compares it with the key saved under "hashKey" in "LOGIN_PREFERENCES"; a match opens
 * InsideActivity and closes this screen. A press starts the MicStream, or first asks for the
 * microphone permission. A release stops it and starts a background thread running generateKey,
 * which reads the audio, gets MFCCs from FeatureExtractor and a key from KeyGenerator, and then
 * calls checkKey. One MicStream is shared by the touch handler, the permission callback and that
 * thread, and it must be started, then stopped, before its audio is read.
 */
package com.example.voicekey;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class TestActivity extends AppCompatActivity {
    /**
     * Tags the microphone permission request so that onRequestPermissionsResult can recognise its
     * answer.
     */
    private final static int micRequestCode = 123;
    /**
     * One recorder serves every press for the life of this activity.
     */
    private MicStream micStream = new MicStream();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        ImageButton record = findViewById(R.id.record);
        record.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The selected state marks the button as held, and
                        // onRequestPermissionsResult reads it.
                        view.setSelected(true);
                        // Permission is checked on every press. If it is missing, this press only
                        // asks for it, and recording starts from onRequestPermissionsResult once
                        // it is granted, if the button is still held.
                        if (ContextCompat.checkSelfPermission(TestActivity.this,
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(TestActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    micRequestCode);
                        } else {
                            micStream.start();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setSelected(false);
                        // The recording is stopped and processed only when the permission is held;
                        // without it, no recording was started on the press.
                        if (ContextCompat.checkSelfPermission(TestActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            micStream.stop();
                            Log.d("test_Activity", "record stopped");
                            // Feature extraction and key generation run off the touch handler, so
                            // the handler returns at once.
                            Thread keyGeneratorThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    generateKey();
                                }
                            }, "KeyGenerator Thread");
                            keyGeneratorThread.start();
                        }
                        break;
                }
                // Consuming every event keeps this listener receiving the ACTION_UP that belongs
                // to the press.
                return true;
            }
        });
    }

    private void generateKey() {
        // 16KHz sample rate in Hertz
        int fs = 16000;

        List<Double> voiceSamples = micStream.getRecordedAudio();
        // Needs more than 2 * fs samples, which is over two seconds at 16 kHz: 32000 samples is
        // rejected, 32001 is accepted.
        if (voiceSamples.size() > 2 * fs) {
            // extract MFCCs
            double[][] mfcc = FeatureExtractor.getMFCC(voiceSamples, fs);

            // generate key from MFCCs
            String key = KeyGenerator.generateKey(mfcc);

            // compare key to saved voice model
            checkKey(key);
        } else {
            // show snackbar
            Snackbar snackbar = Snackbar.make(findViewById(R.id.testActivity),
                    "Too short. Try again.",
                    Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    /**
     * Succeeds only on exact string equality with the key saved by TrainActivity.
     */
    private void checkKey(String key) {
        SharedPreferences prefs = getSharedPreferences("LOGIN_PREFERENCES", MODE_PRIVATE);
        String hashKey;
        // If no key has been saved yet, the method returns without any message.
        if (prefs.contains("hashKey")) {
            hashKey = prefs.getString("hashKey", "");
            if (key.equals(hashKey)) {
                // go to next activity
                Intent intent = new Intent(this, InsideActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so going back from InsideActivity does not return
                // to it.
                finish();
            } else {
                // show snackbar
                Snackbar snackbar = Snackbar.make(findViewById(R.id.testActivity),
                        "Try again",
                        Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers with any other request code are ignored.
        switch (requestCode) {
            case micRequestCode:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only while the button is still held, so that its release stops the recording.
                    if (findViewById(R.id.record).isSelected()) {
                        micStream.start();
                    }
                } else {
                    Log.d("permission", "permission denied by user");
                }
                break;
        }
    }
}
