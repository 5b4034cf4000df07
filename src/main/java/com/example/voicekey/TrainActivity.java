/*
 * Records several voice samples and saves a key once the same key has come out of enough of them.
 * The button works as in TestActivity: a press starts the MicStream or asks for the microphone
 * permission, and a release stops it and runs generateKey on a new thread. Each recording longer
 * than two seconds becomes a key through FeatureExtractor and KeyGenerator and is appended to
 * keys. After each append, checkKeys counts the keys. Once one key has appeared at least three
 * times, it is saved under "hashKey" in "LOGIN_PREFERENCES", where TestActivity reads it, and the
 * activity finishes.
 */
package com.example.voicekey;

import android.Manifest;
import android.annotation.SuppressLint;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrainActivity extends AppCompatActivity {
    private final static int micRequestCode = 123;
    private MicStream micStream = new MicStream();
    /**
     * Every key made during this activity's life, never cleared, so matches may come from
     * recordings that are not consecutive.
     */
    private List<String> keys = new ArrayList<>();

    /**
     * Suppresses the lint warning about a touch listener on a view whose performClick is never
     * called.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train);

        ImageButton record = findViewById(R.id.record);
        record.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setSelected(true);
                        if (ContextCompat.checkSelfPermission(TrainActivity.this,
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(TrainActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    micRequestCode);
                        } else {
                            micStream.start();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setSelected(false);
                        // Only a press that actually started a recording gets stopped and turned
                        // into a key.
                        if (ContextCompat.checkSelfPermission(TrainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            micStream.stop();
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
                return true;
            }
        });
    }

    /**
     * Synchronized on the activity, so threads from quick successive releases run one at a time
     * and never append to the ArrayList or count it at the same time.
     */
    private synchronized void generateKey() {
        // 16KHz sample rate in Hertz
        int fs = 16000;

        List<Double> voiceSamples = micStream.getRecordedAudio();
        if (voiceSamples.size() > 2 * fs) {
            // extract MFCCs
            double[][] mfcc = FeatureExtractor.getMFCC(voiceSamples, fs);

            // generate key from MFCCs
            String key = KeyGenerator.generateKey(mfcc);
            // Writes each generated key to standard output.
            System.out.println(key);
            keys.add(key);

            //check keys to save voice model
            checkKeys();
        } else {
            // show snackbar
            Snackbar snackbar = Snackbar.make(findViewById(R.id.trainActivity),
                    "Too short. Try again.",
                    Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    private void checkKeys() {
        // Maps each distinct key to how many times it occurs in keys.
        Map<String, Integer> hash = new HashMap<>();

        for (String str : keys) {
            if (hash.containsKey(str)) {
                hash.put(str, hash.get(str) + 1);
            } else {
                hash.put(str, 1);
            }
        }

        int max = 0;
        String key = null;
        // Keeps the most frequent key. Because of the strict comparison, a tie goes to whichever
        // key the HashMap yields first.
        for (Map.Entry<String, Integer> entry : hash.entrySet()) {
            String currKey = entry.getKey();
            Integer val = entry.getValue();

            if (max < val) {
                max = val;
                key = currKey;
            }
        }

        // Example: keys [A, B, A, A] count to A=3 and B=1, so max is 3 and A is saved. Keys [A, B,
        // C] give max 1, so the user is asked to record again.
        if (max >= 3) {
            // If key is generated 3 or more times, save it and close this activity
            SharedPreferences prefs = getSharedPreferences("LOGIN_PREFERENCES", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The key is stored under the name that TestActivity.checkKey looks up.
            editor.putString("hashKey", key);
            // apply writes in the background. finish then closes the training screen.
            editor.apply();
            finish();
        } else {
            // else rerecord
            // show snackbar
            Snackbar snackbar = Snackbar.make(findViewById(R.id.trainActivity),
                    "Please record again.",
                    Snackbar.LENGTH_SHORT);
            // The collected keys stay in the list, so the next recording adds to the counts.
            snackbar.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
