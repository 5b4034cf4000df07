/*
 * Shows the activity_inside layout when the activity is created, unless a change dispatcher is
 * set, in which case onCreate is handed to it instead.
 */
package com.example.voicekey;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.tools.ir.runtime.IncrementalChange;

public class InsideActivity extends AppCompatActivity {

    /**
     * Instant Run change dispatcher
     **/
    public static transient volatile IncrementalChange $change;
    /**
     * Serial Version UID
     **/
    public static final long serialVersionUID = 8218829392757244602L;

    /**
     * Instantiates a new inside activity
     **/
    public InsideActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the static dispatcher once, so the null check and the call use the same value.
        IncrementalChange $change = InsideActivity.$change;
        if ($change != null) {
            $change._access$dispatch("onCreate.(Landroid/os/Bundle;)V", new Object[]{this, savedInstanceState});
            // Returning here skips super.onCreate and the layout below.
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inside);
    }
}
