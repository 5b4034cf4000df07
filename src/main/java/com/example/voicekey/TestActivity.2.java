/*
 * Push-to-talk voice check: holding the record button starts the shared MicStream, and releasing
 * it stops recording and turns the captured audio into MFCC features and then a key string. The
 * key is compared with the "hashKey" stored in LOGIN_PREFERENCES. A match opens InsideActivity and
 * closes this screen, and a mismatch shows a snackbar. A granted microphone permission result also
 * starts recording.
 */
package com.example.voicekey;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class TestActivity extends AppCompatActivity{
    /**
     * Only permission results carrying this code are handled; results with any other code are
     * ignored.
     */
    private static final int micRequestCode = 123;

    MicStream micStream;

    /**
     * Created in the constructor, so the touch listener, generateKey and the permission callback
     * all use one recorder for the activity's lifetime.
     */
    public TestActivity() {
        micStream = new MicStream();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        ImageButton recordButton = findViewById(R.id.record);

        recordButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action== MotionEvent.ACTION_DOWN)
                    micStream.start();
                else if(action == MotionEvent.ACTION_UP) {
                    micStream.stop();
                    Log.d("test_Activity","record stopped");
                    generateKey();
                }
                // Returning true consumes the touch, which keeps the button receiving the later
                // ACTION_UP that stops recording.
                return true;
            }
        });
    }

    final void generateKey(){
        int SAMPLE_RATE = 16000;

        // The list must hold more than 16000 * 1 * 2 = 32000 entries; with 32000 or fewer, a
        // snackbar is shown and nothing is extracted.
        List<Double> recordedAudio = micStream.getRecordedAudio();

        // check sufficient length
        if (! (recordedAudio.size() > ((SAMPLE_RATE * 1 /* seconds */) * 2))){
            // length not enough
            Snackbar tooShortSnack= Snackbar.make(findViewById(R.id.testActivity), "Too short. Try again.", Snackbar.LENGTH_SHORT);
            tooShortSnack.show();
            return ;
        }

        double[][] MFCC = FeatureExtractor.getMFCC(recordedAudio, SAMPLE_RATE);

        String hashKey = KeyGenerator.generateKey(MFCC);
        checkKey(hashKey);
    }

    private void checkKey(String usedHashKey){
        Snackbar snack;

        SharedPreferences preferences = getSharedPreferences("LOGIN_PREFERENCES", MODE_PRIVATE);
        // With no stored key the method returns without any message.
        if (!(preferences.contains("hashKey"))) {
            return;
        }

        String correctHashKey = preferences.getString("hashKey", "");

        // Exact string equality, so any difference in the generated key counts as a failure.
        if(usedHashKey.equals(correctHashKey)){
            Intent intent = new Intent(this, InsideActivity.class);
            startActivity(intent);
            finish();
        }
        else{
            snack= Snackbar.make(findViewById(R.id.testActivity), "Try again", Snackbar.LENGTH_LONG);
            snack.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case micRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // On grant, recording starts without a button press and stops only on the next
                    // ACTION_UP.
                    micStream.start();

                } else {
                    Log.d("permission","permission denied by user");
                }

            }
        }

    }

}
