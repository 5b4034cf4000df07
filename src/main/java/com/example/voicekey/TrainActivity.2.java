/*
 * Trains a voice key: holding the record button captures microphone audio, and releasing it turns
 * the recording into MFCC features and then into a key string. Each key joins an in-memory list,
 * and once the most frequent value reaches three occurrences it is saved to private shared
 * preferences under "hashKey" and the activity closes. Short recordings and unconfirmed keys are
 * reported with a snackbar. When microphone permission is missing, pressing the button requests it
 * and recording starts from the permission callback.
 */
package com.example.voicekey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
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
    MicStream micStream = new MicStream();
    /**
     * Holds every key generated by this activity instance, repeats included, because checkKeys
     * counts repeats.
     */
    private List<String> keys = new ArrayList<>();

    private static final int micRequestCode = 123;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train);
        ImageButton recordButton = findViewById(R.id.record);

        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (ContextCompat.checkSelfPermission(TrainActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        case PackageManager.PERMISSION_GRANTED:
                            micStream.start();
                            break;
                        case PackageManager.PERMISSION_DENIED:
                            // No recording starts for this press, but the ACTION_UP of the same
                            // touch still runs stop and generateKey.
                            ActivityCompat.requestPermissions(TrainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, micRequestCode);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    micStream.stop();
                    generateKey();
                }
                // Returning true consumes ACTION_DOWN, which Android requires before it delivers
                // the later ACTION_UP to this listener.
                return true;
            }
        });
    }

    final void generateKey() {
        final int SAMPLE_RATE = 16000;
        // The check below compares sample counts: at 16000 samples per second it needs more than
        // 32000 samples, so exactly 32000 is rejected.
        List<Double> input = micStream.getRecordedAudio();
        // Require more than two seconds of audio
        if (input.size() > SAMPLE_RATE * 2) {
            double[][] mfcc = FeatureExtractor.getMFCC(input, SAMPLE_RATE);
            String output = KeyGenerator.generateKey(mfcc);
            System.out.println(output);
            keys.add(output);
            checkKeys();
        } else {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.trainActivity), "Too short. Try again.", Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    // Stores the most frequent key once it has been generated at least three times
    private void checkKeys() {
        Map<String, Integer> counts = new HashMap<>();
        for (String key : keys) {
            if (counts.containsKey(key)) {
                counts.put(key, counts.get(key) + 1);
            } else {
                counts.put(key, 1);
            }
        }
        String maxCountKey = null;
        int maxCount = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            String key = entry.getKey();
            Integer count = entry.getValue();
            // The strict comparison keeps the first entry on a tie, and HashMap iteration order is
            // not insertion order.
            if (maxCount < count) {
                maxCount = count;
                maxCountKey = key;
            }
        }
        // For example, keys A, A, B, A give A a count of 3, so A is stored; A, B, A, B peaks at 2
        // and asks for another recording.
        if (maxCount >= 3) {
            SharedPreferences prefs = getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("hashKey", maxCountKey);
            editor.apply();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so finishing right away keeps the key.
            finish();
        } else {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.trainActivity), "Please record again.", Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case micRequestCode:
                // An empty result array, as from an interrupted request, is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    micStream.start();
                } else {
                    Log.d("permission", "permission denied by user");
                }
                break;
            default:
                break;
        }
    }
}
