// Stand-in for the weex-amap plugin (not served): the "amap" module, registered by App; the app
// calls none of its methods, so this one has none.
package com.alibaba.weex.amap.module;

import com.taobao.weex.common.WXModule;

public class WXMapModule extends WXModule {
}
