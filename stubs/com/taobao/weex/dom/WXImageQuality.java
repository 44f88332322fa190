// Stand-in for the Weex SDK (not served): the quality asked of an image load.
package com.taobao.weex.dom;

public enum WXImageQuality {
    ORIGINAL, LOW, NORMAL, HIGH, AUTO
}
