// Stand-in for the weex-amap plugin (not served): the "weex-amap-polyline" component, registered
// by App; the app calls none of its members, so this one only exists to be created.
package com.alibaba.weex.amap.component;

import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

public class WXMapPolyLineComponent extends WXComponent<View> {
    public WXMapPolyLineComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }
}
