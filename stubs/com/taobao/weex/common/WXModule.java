// Stand-in for the Weex SDK (not served): a module, made once per page instance and name.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
