package com.ellaza.elecnorprp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ConfigHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.Server;

/** Shared by the tests and the launcher: the device, the backend stand-in and the main looper. */
public final class TestSupport {
    public static Server server;

    /** Thrown instead of ending the JVM when the app calls System.exit. */
    public static class ExitCalled extends SecurityException {
        public final int status;
        ExitCalled(int status) { super("System.exit(" + status + ")"); this.status = status; }
    }

    /**
     * The device as its user has it: the permissions granted, a last known position, a fresh
     * backend stand-in, and the app's Config Url pointing at it before the launcher starts.
     */
    public static Application device() throws Exception {
        if ("1".equals(System.getProperty("log"))) org.robolectric.shadows.ShadowLog.stream = System.out;
        if (server != null) server.stop();
        server = Server.start(0);
        DbUtils.database = null;
        DbUtils.helper = null;
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new ExitCalled(status); }
            @Override public void checkPermission(java.security.Permission perm) { }
        });
        Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e7b1c2d3a4f6071");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService("location")).simulateLocation(here);
        AppUtils.resetDatabase(app);
        Entity config = ConfigHelper.getConfig(app);
        config.put("Url", "http://localhost:" + server.port + "/");
        ConfigHelper.saveConfig(config, app);
        return app;
    }

    public static void stop() {
        // The app's web calls still running finish here, so their results reach this test's
        // looper and not the next test's.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        System.setSecurityManager(null);
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the main looper, letting background tasks and timers finish, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The activity that from started last, built and resumed as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        if (intent == null) return null;
        shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until from starts another activity, then builds it. */
    public static <T extends Activity> T waitNext(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** Starts the app from the launcher intent and waits for the screen after Splash (Login). */
    public static Activity launch() throws Exception {
        device();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ellaza.elecnorprp", Splash.class.getName());
        Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        return waitNext(splash);
    }

    /** Types the user and password on Login and taps the sign-in button. */
    public static void signIn(Activity login, String user, String password) {
        ((TextView) login.findViewById(R.id.txtLogin)).setText(user);
        ((TextView) login.findViewById(R.id.txtPwd)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /**
     * From the launcher to the home screen as the user does it: picks the country ES in the
     * country picker that Login opens (the host's geocoder knows no address), signs in and waits
     * for the initial load to open Inicio.
     */
    public static Inicio home(String user, String password) throws Exception {
        Activity login = launch();
        pickCountry(login, "ES");
        signIn(login, user, password);
        return (Inicio) waitNext(login);
    }

    /** Answers the country picker that from opened for a result with the row of codPais. */
    public static void pickCountry(Activity from, String codPais) {
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).getNextStartedActivity();
        pais_picker picker = Robolectric.buildActivity(pais_picker.class, pick).setup().get();
        android.widget.ListView list = picker.findViewById(R.id.lvPicker);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (codPais.equals(((Entity) list.getAdapter().getItem(i)).getString("CodPais")))
                list.performItemClick(list.getChildAt(i), i, i);
        shadowOf(from).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static int count(String sql) {
        EntityList rows = DbUtils.queryRowList(RuntimeEnvironment.getApplication(), sql);
        return rows == null ? 0 : rows.size();
    }

    /** The texts a person sees on the view tree, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }
}
