/*
 * Checks that the local data module stores and returns the session token, user id and phone number
 * across calls from one page.
 */
package com.dratalia.inspections.weex.Module;

import com.dratalia.inspections.TestCallback;
import com.dratalia.inspections.weex.Utils.Pages;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WXLocalDataTest {

    @Test
    public void keepsTokenUserIdAndPhone() throws Exception {
        WXSDKInstance page = Pages.instance(Pages.open("index", Pages.FIRST_PAGE, null));
        TestCallback callback = new TestCallback();

        // Asked before any phone is stored, the module answers 10000000000; every answer has
        // arrived by the assertion, with no looper idling, and in call order.
        page.callModule("localData", "getUserPhone", callback);
        page.callModule("localData", "setLCSessionToken", "token-1");
        page.callModule("localData", "setLcUserId", "user-2");
        page.callModule("localData", "setUserPhoneNum", "13800000000");
        page.callModule("localData", "getLCSessionToken", callback);
        page.callModule("localData", "getLcUserId", callback);
        page.callModule("localData", "getUserPhone", callback);

        assertEquals(Arrays.asList("10000000000", "token-1", "user-2", "13800000000"), callback.results);
    }
}
