/*
 * Checks that setting a web component's src on a Weex page loads that URL into the component's
 * WebView.
 */
package com.dratalia.inspections.weex.Component;

import android.webkit.WebView;

import com.dratalia.inspections.weex.Utils.Pages;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.component.WXComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXWebTest {

    @Test
    public void loadsItsSrc() throws Exception {
        WXSDKInstance page = Pages.instance(Pages.open("index", Pages.FIRST_PAGE, null));
        WXComponent web = page.createComponent("web");
        page.setComponentProp(web, "src", "file:///android_asset/help.html");
        // The shadow WebView records the last URL it was asked to load, and that URL must equal
        // the src exactly.
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) web.getHostView()).getLastLoadedUrl());
    }
}
