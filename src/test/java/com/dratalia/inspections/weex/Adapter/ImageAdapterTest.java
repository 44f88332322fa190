package com.dratalia.inspections.weex.Adapter;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageAdapterTest {

    private static ImageView view(int size) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        return view;
    }

    @Test
    public void loadsRemoteAndMipmapImagesIntoFixedSizeViewsAndClearsOnEmptyUrl() throws Exception {
        WXSDKEngine.initialize(RuntimeEnvironment.getApplication(), new InitConfig.Builder().setImgAdapter(new ImageAdapter()).build());
        IWXImgLoaderAdapter adapter = WXSDKManager.getInstance().getIWXImgLoaderAdapter();
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/img_map_location.png"));
        final List<String> asked = new CopyOnWriteArrayList<>();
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
            ImageView wrap = view(ViewGroup.LayoutParams.WRAP_CONTENT), remote = view(40), local = view(40);
            adapter.setImage(base + "/wrap.png", wrap, WXImageQuality.ORIGINAL, new WXImageStrategy());
            adapter.setImage(base + "/car.png", remote, WXImageQuality.ORIGINAL, new WXImageStrategy());
            adapter.setImage("file:///img_map_location.png", local, WXImageQuality.ORIGINAL, new WXImageStrategy());
            for (int i = 0; i < 200 && (remote.getDrawable() == null || local.getDrawable() == null); i++) {
                Thread.sleep(20);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertNotNull(remote.getDrawable());
            assertNotNull(local.getDrawable());
            assertNull(wrap.getDrawable());
            assertEquals(Collections.singletonList("/car.png"), asked);

            adapter.setImage("", remote, WXImageQuality.ORIGINAL, new WXImageStrategy());
            shadowOf(getMainLooper()).idle();
            assertNull(((BitmapDrawable) remote.getDrawable()).getBitmap());
        } finally {
            server.stop(0);
        }
    }
}
