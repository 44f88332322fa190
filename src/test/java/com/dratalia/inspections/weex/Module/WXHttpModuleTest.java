/*
 * Calls the HTTP module's get from a Weex page, once against a local server and once against a
 * closed port. It checks that the callback map holds status and body for a reply and an error for
 * a failed connection.
 */
package com.dratalia.inspections.weex.Module;

import com.dratalia.inspections.weex.Utils.Pages;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WXHttpModuleTest {

    /**
     * Waits up to 10 seconds for the answer, which may come from another thread; on timeout poll
     * yields null, and the caller's lookups then fail.
     */
    private static Map<?, ?> get(WXSDKInstance page, String url) throws Exception {
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        page.callModule("HTTPModule", "get", url, new JSCallback() {
            public void invoke(Object data) { answers.add(data); }
            public void invokeAndKeepAlive(Object data) { answers.add(data); }
        });
        return (Map<?, ?>) answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void answersStatusAndBodyOrAnError() throws Exception {
        WXSDKInstance page = Pages.instance(Pages.open("index", Pages.FIRST_PAGE, null));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is answered with 404 and the path itself as the body, so a non-2xx status
        // must still come back as status and data rather than as an error.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Map<?, ?> answer = get(page, "http://127.0.0.1:" + server.getAddress().getPort() + "/cars");
            assertEquals(404, answer.get("status"));
            assertEquals("/cars", answer.get("data"));
        } finally {
            server.stop(0);
        }

        // Binding port 0 on the server's address and closing it again yields a port with nothing
        // listening, so the request is expected to fail with no status.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        Map<?, ?> refused = get(page, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        assertNotNull(refused.get("error"));
        assertNull(refused.get("status"));
    }
}
