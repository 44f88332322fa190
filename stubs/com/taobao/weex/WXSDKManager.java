// Stand-in for the Weex SDK (not served): the engine's main-thread poster and image adapter.
package com.taobao.weex;

import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;

public class WXSDKManager {
    private static final WXSDKManager INSTANCE = new WXSDKManager();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private InitConfig mConfig;

    public static WXSDKManager getInstance() {
        return INSTANCE;
    }

    void setInitConfig(InitConfig config) {
        mConfig = config;
    }

    public IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return mConfig == null ? null : mConfig.getImgAdapter();
    }

    public void postOnUiThread(Runnable runnable, long delayMillis) {
        mUiHandler.postDelayed(runnable, delayMillis);
    }
}
