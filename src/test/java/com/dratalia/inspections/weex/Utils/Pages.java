package com.dratalia.inspections.weex.Utils;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.dratalia.inspections.Utils.HttpUtils;
import com.taobao.weex.WXSDKInstance;

import example.jsupdate.JSFileServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    /** What the page hears from now on: "type" or "type data". */
    public static List<String> listen(WXSDKInstance page) {
        final List<String> heard = new ArrayList<>();
        page.setPageListener(new WXSDKInstance.PageListener() {
            @Override
            public void onEvent(String type, Map<String, Object> data) {
                heard.add(data == null ? type : type + " " + data);
            }
        });
        return heard;
    }

    /** The update server on 127.0.0.1 serving bundles from folder, and a fresh WXJSFileManager checking there. */
    public static JSFileServer updates(File folder, String... bundles) throws Exception {
        for (String bundle : bundles) {
            Files.write(new File(folder, bundle).toPath(), ("// " + bundle).getBytes());
        }
        JSFileServer server = new JSFileServer(folder, "127.0.0.1", 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Weex_JSFile_check_url", server.base()).commit();
        field(WXJSFileManager.class, "instance").set(null, null);
        WXJSFileManager.getInstance().init(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Waits (at most 5 s) until every HTTP call has run its callback, then idles the main looper. */
    public static void settle() throws Exception {
        Dispatcher calls = ((OkHttpClient) field(HttpUtils.class, "client").get(null)).dispatcher();
        for (int i = 0; i < 500 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Settles, stops the server and drops the pages indexed from it, as a new process would. */
    public static void stop(JSFileServer server) throws Exception {
        settle();
        server.stop();
        field(WXJSFileManager.class, "instance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
