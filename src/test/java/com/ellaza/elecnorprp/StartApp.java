package com.ellaza.elecnorprp;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its user does: the launcher intent opens Splash on the Robolectric host, with
 * the backend stand-in running and Config Url pointing at it. Prints each screen it reaches.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @After
    public void tearDown() {
        TestSupport.stop();
    }

    @Test
    public void start() throws Exception {
        TestSupport.device();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ellaza.elecnorprp", Splash.class.getName());
        Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        show(splash);
        Activity login = TestSupport.waitNext(splash);
        show(login);
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.print(TestSupport.texts(activity.getWindow().getDecorView()));
    }
}
