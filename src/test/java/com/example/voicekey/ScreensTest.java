/*
 * Robolectric tests of the two screens that need no microphone. The first checks that the
 * manifest's launch intent opens MainActivity and that its Login and Register buttons start
 * TestActivity and TrainActivity. The second checks that InsideActivity sets a content view.
 */
package com.example.voicekey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void startScreenOpensLoginAndRegister() {
        // The launch intent comes from the manifest's launcher entry, so this test fails if
        // another activity is declared as the entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.voicekey");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives the activity through create, start and resume, so the layout and click
        // listeners are in place before the buttons are looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Button login = activity.findViewById(R.id.login);
        Button register = activity.findViewById(R.id.register);
        assertEquals("Login", login.getText().toString());
        assertEquals("Register", register.getText().toString());

        // getNextStartedActivity removes the intent it returns, so the second call sees only the
        // one that Register started.
        login.performClick();
        assertEquals(TestActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        register.performClick();
        assertEquals(TrainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void insideScreenShowsItsLayout() {
        InsideActivity activity = Robolectric.buildActivity(InsideActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame holds exactly one child, the root of the layout the activity sets.
        assertEquals(1, content.getChildCount());
    }
}
