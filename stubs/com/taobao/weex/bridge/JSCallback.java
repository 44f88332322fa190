// Stand-in for the Weex SDK (not served): a page's callback, handed to a module method.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
