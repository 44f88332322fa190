/*
 * Robolectric runs the launch path. LaunchActivity must start WXBaseActivity for router "index"
 * and finish. That activity is then built from the same intent, and its page is checked for URL,
 * template text and a Bluetooth answer.
 */
package com.dratalia.inspections;

import android.content.Intent;

import com.dratalia.inspections.Application.App;
import com.dratalia.inspections.weex.Utils.LaunchActivity;
import com.dratalia.inspections.weex.Utils.Pages;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app and prints what the first screen holds. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheFirstPage() {
        // Fails early unless the test application is App.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        LaunchActivity launcher = Robolectric.setupActivity(LaunchActivity.class);
        // The intent that LaunchActivity started is captured instead of run, so it can be
        // inspected and replayed.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        assertEquals(WXBaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("index", next.getStringExtra("router"));

        WXBaseActivity first = Robolectric.buildActivity(WXBaseActivity.class, next).setup().get();
        // Runs tasks posted to the main thread, so work queued during setup, such as loading the
        // page, happens before the checks.
        shadowOf(getMainLooper()).idle();
        WXSDKInstance page = Pages.instance(first);
        assertEquals(Pages.FIRST_PAGE, page.getBundleUrl());
        assertTrue(page.getTemplate().contains("Inspections"));
        TestCallback bluetooth = new TestCallback();
        page.callModule("Bluetooth", "getBluetoothState", bluetooth);
        // The module's answer, as last recorded by the callback, must be the single entry state
        // off.
        assertEquals(Collections.singletonMap("state", "off"), bluetooth.last());
        System.out.println("First screen: page \"index\" (" + page.getBundleUrl() + ") in "
                + first.getClass().getSimpleName() + ", showing:\n" + page.getTemplate());
    }
}
