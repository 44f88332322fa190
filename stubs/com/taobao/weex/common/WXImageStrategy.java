// Stand-in for the Weex SDK (not served): options of an image load.
package com.taobao.weex.common;

public class WXImageStrategy {
}
