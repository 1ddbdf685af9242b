package com.torteno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.torteno.updatedDesign.Utils.SendReceiveService;
import com.torteno.updatedDesign.Utils.SendReciveFun;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Test helper: runs the app as a user does, against the stand-in server that build/test.sh starts. */
public final class Session {
    public static final String USER = "inspector@example.com";
    public static final String PASSWORD = "inspect123";

    private static ActivityController<LoginActivity> loginScreen;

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
        // Android names the app's process after its package. Robolectric leaves it unset, and WorkManager then takes
        // the app for a secondary process and runs none of its work.
        app().getApplicationInfo().processName = app().getPackageName();
        org.robolectric.shadows.ShadowApplication.setProcessName(app().getPackageName());
        // FileProvider keeps its folders per authority in a static cache, which on a device lives as long as the
        // process; Robolectric keeps it from test to test, with the folders of an earlier test's app.
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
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
        loginScreen = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        LoginActivity login = loginScreen.get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Logs in as the usual user and returns the screen the login opened (the dashboard). */
    public static Intent logInToDashboard() {
        LoginActivity login = logIn(USER, PASSWORD);
        waitFor(login::isFinishing);
        // Android closes a screen that finished; Robolectric leaves that to the test.
        loginScreen.pause().stop().destroy();
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Waits for the app to start a service of the given class and returns its intent (services started before
     * it are passed over). Robolectric only records a start: the test runs the service, as Android would.
     */
    public static Intent startedService(Class<?> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent next; started[0] == null && (next = shadowOf(app()).getNextStartedService()) != null; ) {
                started[0] = type.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Opens the activity named by an intent that the app started. */
    public static <T extends Activity> T open(Intent started, Class<T> type) {
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Runs the sync the dashboard scheduled against the stand-in: WorkManager's worker starts SendReceiveService, which
     * Android would then create; here the test creates it from that start and waits until the sync has finished.
     */
    public static void syncWithStandIn() {
        // On mobile data the app syncs only when allowed to; the device is on Wi-Fi.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent[] service = new Intent[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return (service[0] = shadowOf(app()).getNextStartedService()) != null;
        });
        Robolectric.buildService(SendReceiveService.class, service[0]).create().startCommand(0, 1);
        waitFor(() -> !SendReciveFun.isServiceInProgress);
    }

    /** The syncs WorkManager holds for later (enqueued under the app's tag), as it stores them. */
    public static List<WorkSpec> pendingSyncs() throws Exception {
        List<WorkSpec> pending = new ArrayList<>();
        for (WorkInfo work : WorkManager.getInstance(app()).getWorkInfosByTag("scheduleSyncForFuture").get()) {
            if (work.getState() != WorkInfo.State.ENQUEUED) continue;
            // Room refuses queries on the main thread.
            pending.add(Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app())
                    .getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get());
        }
        return pending;
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
