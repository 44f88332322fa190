// Stand-in for the Weex SDK (not served): a registration the engine refuses.
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
