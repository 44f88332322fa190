// Stand-in for the Weex SDK (not served): the application the engine was initialized with.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
