package com.dratalia.inspections.weex.Utils;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Opens pages in WXBaseActivity as openURL does, and reaches a page's Weex instance. */
public class Pages {
    public static final String FIRST_PAGE = "file://assets/jsFile/XC_index_1.js";

    public static ActivityController<WXBaseActivity> controller(String router, String url, String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXBaseActivity.class)
                .putExtra("router", router).putExtra("url", url);
        if (data != null) {
            intent.putExtra("data", data);
        }
        return Robolectric.buildActivity(WXBaseActivity.class, intent);
    }

    /** The page's activity, created, resumed and rendered. */
    public static WXBaseActivity open(String router, String url, String data) {
        WXBaseActivity activity = controller(router, url, data).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    public static WXSDKInstance instance(WXBaseActivity activity) {
        return activity.mWXSDKInstance;
    }
}
