/*
 * Drives the registered image loader adapter against a local HTTP server that answers every path
 * with a bundled PNG and records each path asked. The test loads one remote URL and one file URL
 * into 40-pixel views and one URL into a wrap-content view. It then checks which views got
 * drawables and which paths were fetched, and finally clears a view with an empty URL.
 */
package com.dratalia.inspections.weex.Adapter;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageAdapterTest {

    /**
     * Goes through the adapter the Weex SDK manager holds, so the test covers whichever adapter
     * the app registered.
     */
    private static ImageView load(String url, ImageView view) {
        WXSDKManager.getInstance().getIWXImgLoaderAdapter().setImage(url, view, WXImageQuality.AUTO, new WXImageStrategy());
        return view;
    }

    private static ImageView sized(int size) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        return view;
    }

    @Test
    public void loadsUrlsAndMipmapsIntoFixedSizeViewsAndClearsOnEmptyUrl() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/img_map_location.png"));
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the handler runs on the server's own thread,
        // hence the copy-on-write list.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The wrap-content view is expected never to be loaded, so its path must not appear
            // among the recorded requests.
            ImageView wrap = load(base + "/wrap.png", sized(ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView remote = load(base + "/car.png", sized(40));
            ImageView local = load("file:///img_map_location.png", sized(40));
            // Loading crosses a real network thread and the paused main looper, so each round
            // sleeps 20 ms of real time and then runs 50 ms of looper time, giving up after 200
            // rounds.
            for (int i = 0; i < 200 && (remote.getDrawable() == null || local.getDrawable() == null); i++) {
                Thread.sleep(20);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertNotNull(remote.getDrawable());
            assertNotNull(local.getDrawable());
            assertNull(wrap.getDrawable());
            assertEquals("[/car.png]", asked.toString());

            // An empty URL leaves the view holding a BitmapDrawable with no bitmap.
            load("", remote);
            shadowOf(getMainLooper()).idle();
            assertNull(((BitmapDrawable) remote.getDrawable()).getBitmap());
        } finally {
            server.stop(0);
        }
    }
}
