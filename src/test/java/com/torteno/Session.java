package com.torteno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: runs the app as a user does, against the stand-in server that build/test.sh starts. */
public final class Session {
    public static final String USER = "inspector@example.com";
    public static final String PASSWORD = "inspect123";

    private Session() {
    }

    /** Lets the main looper and the app's own threads run until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Android creates the manifest's content providers (WorkManager's start-up among them) when the app's
     * process starts; Robolectric creates them on first use. Call before opening the app's screens.
     */
    public static void startProviders() {
        // On a device the app's process is named after its package; WorkManager runs work only in that process.
        app().getApplicationInfo().processName = app().getPackageName();
        // Each run starts a new process on a device; the host keeps the classes loaded, so FileProvider's static
        // cache of folder roots would still hold an earlier test's files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        try {
            for (ProviderInfo provider : app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                app().getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app at its launcher activity, types the user and password and taps Log in. */
    public static LoginActivity logIn(String user, String password) {
        startProviders();
        // A device has an id; Robolectric's host leaves it unset.
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "robolectric-device");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Logs in as the usual user and returns the screen the login opened (the dashboard). */
    public static Intent logInToDashboard() {
        LoginActivity login = logIn(USER, PASSWORD);
        waitFor(login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the activity named by an intent that the app started. */
    public static <T extends Activity> T open(Intent started, Class<T> type) {
        return Robolectric.buildActivity(type, started).setup().get();
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
