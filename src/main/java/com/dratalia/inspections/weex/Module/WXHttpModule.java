/*
 * Exposes get to the pages by wrapping HttpUtils.doGet and turning OkHttp's two outcomes into one
 * result map.
 */
package com.dratalia.inspections.weex.Module;

import com.dratalia.inspections.Utils.HttpUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * HTTP for the pages. The callback gets {status, data} for an answer, or {error} when the request
 * fails; it runs on OkHttp's thread.
 */
public class WXHttpModule extends WXModule {

    @JSMethod
    public void get(String url, final JSCallback callback) {
        HttpUtils.doGet(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HashMap<String, Object> result = new HashMap<>();
                // The message can be null, giving an error entry with a null value.
                result.put("error", e.getMessage());
                callback.invoke(result);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                HashMap<String, Object> result = new HashMap<>();
                // Any HTTP status lands here, 4xx and 5xx included, so pages must check status.
                result.put("status", response.code());
                // string() reads the whole body and closes it; a read failure throws before
                // invoke, so the page gets nothing.
                result.put("data", response.body().string());
                callback.invoke(result);
            }
        });
    }
}
