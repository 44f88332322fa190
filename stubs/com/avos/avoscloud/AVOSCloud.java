// Stand-in for LeanCloud's SDK (not served; its cloud backend can't be reached): the backend's
// start, which keeps the application context and the app's id and key.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    static Context applicationContext;
    static String applicationId;
    static String clientKey;

    public static void initialize(Context context, String appId, String appKey) {
        applicationContext = context.getApplicationContext();
        applicationId = appId;
        clientKey = appKey;
    }
}
