/*
 * Tests two WXBaseActivity behaviours on pages opened with Pages.open. The first re-renders a page
 * from an activity result with code 2018. The second covers how onBackPressed chooses between
 * finishing and sending androidback to the page.
 */
package com.dratalia.inspections.weex.Utils;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXBaseActivityTest {

    @Test
    public void resultCode2018RendersTheReturnedUrlAndData() {
        // The page starts on an unreadable bundle and shows a loading dialog through the toast
        // module, so the test can check that the re-render dismisses it.
        WXBaseActivity activity = Pages.open("index", "file://assets/jsFile/XC_missing_1.js", null);
        Pages.instance(activity).callModule("toast", "showLoading", "Loading", null);
        shadowOf(getMainLooper()).idle();

        // The url and data extras of the result replace the page's template and render options;
        // 0xc9 is passed as the request code.
        activity.onActivityResult(0xc9, 2018, new Intent().putExtra("url", Pages.FIRST_PAGE).putExtra("data", "{\"n\":2}"));
        shadowOf(getMainLooper()).idle();

        WXSDKInstance page = Pages.instance(activity);
        assertTrue(page.getTemplate().contains("Inspections"));
        assertEquals(Collections.singletonMap("n", 2), page.getRenderOptions());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backPressFinishesALoginPageWithBackPressFinishElseAsksThePageFirst() {
        // login and index both carry backPressFinish true and listen for androidback; plain is a
        // login page with no data.
        WXBaseActivity login = Pages.open("login", "file://assets/jsFile/XC_login_1.js", "{\"backPressFinish\":true}");
        Pages.instance(login).addEventListener("androidback");
        List<String> loginHeard = Pages.listen(Pages.instance(login));
        WXBaseActivity index = Pages.open("index", Pages.FIRST_PAGE, "{\"backPressFinish\":true}");
        Pages.instance(index).addEventListener("androidback");
        List<String> indexHeard = Pages.listen(Pages.instance(index));
        WXBaseActivity plain = Pages.open("login", "file://assets/jsFile/XC_login_1.js", null);

        login.onBackPressed();
        index.onBackPressed();
        plain.onBackPressed();

        // The login page with the flag finishes and its page hears nothing. The index page with
        // the flag stays open and hears androidback once. The login page without data still
        // finishes.
        assertTrue(login.isFinishing());
        assertTrue(loginHeard.isEmpty());
        assertFalse(index.isFinishing());
        assertEquals(Collections.singletonList("androidback"), indexHeard);
        assertTrue(plain.isFinishing());
    }
}
