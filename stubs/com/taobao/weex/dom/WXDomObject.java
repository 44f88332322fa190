// Stand-in for the Weex SDK (not served): a component's node in the page.
package com.taobao.weex.dom;

public class WXDomObject {
}
