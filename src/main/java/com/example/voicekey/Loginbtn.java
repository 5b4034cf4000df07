/*
 * Click listener that starts TestActivity through an explicit Intent, using the MainActivity given
 * at construction as both the context and the activity that starts it.
 */
package com.example.voicekey;

import android.content.Intent;
import android.view.View;

/**
 * Login button of the start screen: opens the voice check, which lets the user into
 * InsideActivity when the recording gives the saved key.
 */
class Loginbtn implements View.OnClickListener {
    private final MainActivity activity;

    Loginbtn(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, TestActivity.class));
    }
}
