// Stand-in for the Weex SDK (not served): screen measures.
package com.taobao.weex.utils;

import android.content.res.Resources;

public class WXViewUtils {
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
