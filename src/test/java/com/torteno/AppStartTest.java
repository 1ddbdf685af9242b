/*
 * Starts the app the way the home screen does and checks that it lands on the login screen, where
 * the login button turns on only once both fields hold text. The launch intent comes from the
 * package manager, so the test follows whichever activity the manifest marks as launcher.
 */
package com.torteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it: the manifest's application, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application class before any activity, so this fails
        // if the manifest names a different application.
        assertTrue(context instanceof MyApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        // Loading the resolved class by name and building it with that same launch intent mimics a
        // cold start; setup() carries it through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen reached: " + Screens.describe(activity));

        assertEquals(LoginActivity.class, activity.getClass());
        EditText user = activity.findViewById(R.id.edit_username);
        EditText password = activity.findViewById(R.id.edit_password);
        Button login = activity.findViewById(R.id.login_button);
        // The button stays disabled with only the user name filled and turns on once the password
        // has text as well, so both fields are required.
        assertFalse(login.isEnabled());
        user.setText("field.worker");
        assertFalse(login.isEnabled());
        password.setText("secret");
        assertTrue(login.isEnabled());
    }
}
