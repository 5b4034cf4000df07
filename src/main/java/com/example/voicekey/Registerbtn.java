/*
 * Click listener that starts TrainActivity through an explicit Intent from the MainActivity it was
 * built with.
 */
package com.example.voicekey;

import android.content.Intent;
import android.view.View;

/**
 * Register button of the start screen: opens the voice training, which saves the key.
 */
class Registerbtn implements View.OnClickListener {
    private final MainActivity activity;

    Registerbtn(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, TrainActivity.class));
    }
}
