/*
 * Shows the activity_main screen and hooks its login and register buttons to Loginbtn and
 * Registerbtn listeners, each given this activity; when the static $change hook is set, onCreate
 * passes its call to that hook instead of running its own body.
 */
package com.example.voicekey;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.tools.ir.runtime.IncrementalChange;

public class MainActivity extends AppCompatActivity {

    public static transient volatile IncrementalChange $change;
    public static final long serialVersionUID = 4871893295414161726L;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the volatile field once into a local, so the null check and the dispatch use the
        // same object.
        IncrementalChange $change = MainActivity.$change;
        if ($change != null) {
            // The string gives the method name and JVM signature (Bundle in, void out); the array
            // holds the receiver first, then the arguments.
            $change._access$dispatch("onCreate.(Landroid/os/Bundle;)V",
                    new Object[]{
                            this, savedInstanceState
                    });
        } else {
            super.onCreate(savedInstanceState);
            // The layout must be set first, or the findViewById lookups below find no views.
            setContentView(R.layout.activity_main);
            Button loginbtn = findViewById(R.id.login);
            Button registerbtn = findViewById(R.id.register);
            loginbtn.setOnClickListener(new Loginbtn(this));
            registerbtn.setOnClickListener(new Registerbtn(this));
        }
    }
}
