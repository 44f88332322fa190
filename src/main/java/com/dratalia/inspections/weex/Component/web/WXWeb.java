/*
 * Weex component whose host view is a plain WebView, created once per component; the src attribute
 * drives what it shows.
 */
package com.dratalia.inspections.weex.Component.web;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * The "web" component: a WebView showing the page at its src attribute.
 */
public class WXWeb extends WXComponent<WebView> {

    public WXWeb(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected WebView initComponentHostView(@NonNull Context context) {
        return new WebView(context);
    }

    @WXComponentProp(name = "src")
    public void setSrc(String src) {
        // Each new src loads into the same view and replaces the shown page.
        getHostView().loadUrl(src);
    }
}
