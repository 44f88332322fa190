// Stand-in for the Weex SDK (not served): a component a page creates by its tag; its host view is
// made by initComponentHostView and sits in the page's view.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final WXVContainer mParent;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        mInstance = instance;
        mParent = parent;
    }

    protected T initComponentHostView(@NonNull Context context) {
        return null;
    }

    public void createView() {
        mHost = initComponentHostView(getContext());
    }

    public T getHostView() {
        return mHost;
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public WXVContainer getParent() {
        return mParent;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    /** The component's laid-out size, in pixels. */
    public float getLayoutWidth() {
        return mHost == null ? 0 : mHost.getWidth();
    }

    public float getLayoutHeight() {
        return mHost == null ? 0 : mHost.getHeight();
    }

    /** Sends an event of this component to the page. */
    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.firePageEvent(type, params);
    }

    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
