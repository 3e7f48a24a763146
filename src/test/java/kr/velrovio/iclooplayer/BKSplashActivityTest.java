/*
 * Checks the splash screen's permission flow twice: once with every permission granted and once
 * with one denied. asked polls until the splash has made its request. The test answers it directly
 * through onRequestPermissionsResult, lets the app settle, then drains the started intents to see
 * whether MainActivity was started. In both cases the splash must be finishing.
 */
package kr.velrovio.iclooplayer;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start: the splash asks for its permissions, then hands over to MainActivity, or finishes on a denial. */
@RunWith(RobolectricTestRunner.class)
public class BKSplashActivityTest {

    static ShadowActivity.PermissionsRequest asked(BKSplashActivity splash) throws Exception {
        // Up to 100 polls 20 ms apart, about 2 s of real time, because the request may arrive
        // after setup returns.
        for (int i = 0; i < 100 && shadowOf(splash).getLastRequestedPermission() == null; i++) Thread.sleep(20);
        return shadowOf(splash).getLastRequestedPermission();
    }

    static boolean startedMain(BKSplashActivity splash) {
        // Drains every queued start and returns true as soon as one targets MainActivity.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void grantedStartsMainDeniedFinishes() throws Exception {
        BKSplashActivity splash = Robolectric.buildActivity(BKSplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest req = asked(splash);
        // A fresh int array is all zeros, which is PERMISSION_GRANTED, so every permission is
        // granted here.
        int[] answers = new int[req.requestedPermissions.length];
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, answers);
        MainActivityTest.settle();
        assertTrue(startedMain(splash));
        assertTrue(splash.isFinishing());

        splash = Robolectric.buildActivity(BKSplashActivity.class).setup().get();
        req = asked(splash);
        // The same array is reused with index 1 denied, so the splash must request at least two
        // permissions.
        answers[1] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, answers);
        MainActivityTest.settle();
        assertFalse(startedMain(splash));
        assertTrue(splash.isFinishing());
    }
}
