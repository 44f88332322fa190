/*
 * Sets up the app process: MultiDex is installed while the base context attaches, then onCreate
 * prepares the JS file manager, starts the Weex engine with the Picasso-based image adapter, and
 * initializes the AVOSCloud client. initWeexSDK exposes native map, navigation, web, HTTP, toast,
 * event, local-data and Bluetooth classes to Weex pages under fixed string names, and page scripts
 * must use those exact names to reach them.
 */
package com.dratalia.inspections.Application;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.alibaba.weex.amap.component.WXMapCircleComponent;
import com.alibaba.weex.amap.component.WXMapMarkerComponent;
import com.alibaba.weex.amap.component.WXMapPolyLineComponent;
import com.alibaba.weex.amap.component.WXMapPolygonComponent;
import com.alibaba.weex.amap.module.WXMapModule;
import com.avos.avoscloud.AVOSCloud;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.dratalia.inspections.weex.Adapter.ImageAdapter;
import com.dratalia.inspections.weex.Component.WXMapInfoWindowComponent;
import com.dratalia.inspections.weex.Component.WXMapViewComponent;
import com.dratalia.inspections.weex.Component.web.WXWeb;
import com.dratalia.inspections.weex.Module.WXEventModule;
import com.dratalia.inspections.weex.Module.WXHttpModule;
import com.dratalia.inspections.weex.Module.WXLocalData;
import com.dratalia.inspections.weex.Module.WXToastModule;
import com.dratalia.inspections.weex.Module.bluetoothgatt.WXBluetoothToolModule;
import com.dratalia.inspections.weex.Module.map.WXAmapNaviModule;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        WXJSFileManager.getInstance().init(this);
        initWeexSDK();
        AVOSCloud.initialize(this, "YOUR_APP_ID", "YOUR_APP_KEY");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here makes classes in
        // secondary dex files loadable before any of the SDK setup in onCreate touches them.
        MultiDex.install(this);
    }

    private void initWeexSDK() {
        InitConfig config = new InitConfig.Builder().setImgAdapter(new ImageAdapter()).build();
        WXSDKEngine.initialize(this, config);
        Log.d("onCreate", "weexsdkinit called ");
//注册module
        try {
            // All registrations share one try block, so a WXException from any call skips every
            // registration after it; each string is the name a Weex page uses to reach the class.
            WXSDKEngine.registerModule("amap", WXMapModule.class);
            //注册component
            WXSDKEngine.registerComponent("weex-amap", WXMapViewComponent.class);
            WXSDKEngine.registerComponent("weex-amap-marker", WXMapMarkerComponent.class);
            WXSDKEngine.registerComponent("weex-amap-info-window", WXMapInfoWindowComponent.class);
            WXSDKEngine.registerComponent("weex-amap-polyline", WXMapPolyLineComponent.class);//画地图路径
            WXSDKEngine.registerComponent("weex-amap-circle", WXMapCircleComponent.class);
            WXSDKEngine.registerComponent("weex-amap-polygon", WXMapPolygonComponent.class);
            //注册高德导航
            WXSDKEngine.registerModule("walkerManager", WXAmapNaviModule.class);

            WXSDKEngine.registerComponent("web", WXWeb.class);
            WXSDKEngine.registerModule("HTTPModule", WXHttpModule.class);//注册网络模块
            WXSDKEngine.registerModule("toast", WXToastModule.class);
            WXSDKEngine.registerModule("event", WXEventModule.class);
            WXSDKEngine.registerModule("localData", WXLocalData.class);

            // Both names bind the same class, so a page can reach the Bluetooth module as either
            // Bluetooth or BLETool.
            WXSDKEngine.registerModule("Bluetooth", WXBluetoothToolModule.class);
            WXSDKEngine.registerModule("BLETool", WXBluetoothToolModule.class);

        } catch (WXException e) {
            e.printStackTrace();
        }
    }


}
