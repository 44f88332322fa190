/*
 * doGet enqueues a GET and passes OkHttp's own callback through. downFile builds on it, copying a
 * successful body to the file in 4 KB chunks and reducing the outcome to one boolean.
 */
package com.dratalia.inspections.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous HTTP on one shared OkHttp client. Callbacks run on OkHttp's threads.
 */
public class HttpUtils {

    /**
     * One client shares its connection pool and dispatcher across every call.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void doGet(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * Saves the body of url to path; the callback gets true only for a 2xx answer written whole.
     */
    public static void downFile(String url, final String path, final HttpUtilCallback callback) {
        doGet(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure or cancellation; nothing was written.
                callback.callback(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean success = false;
                // A non-2xx answer leaves the file untouched and reports false.
                if (response.isSuccessful()) {
                    try (InputStream in = response.body().byteStream();
                         FileOutputStream out = new FileOutputStream(new File(path))) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Closed on every path, including non-2xx answers whose body was never read.
                response.close();
                callback.callback(success);
            }
        });
    }

    public interface HttpUtilCallback {
        void callback(Boolean success);
    }
}
