// Stand-in for the Weex SDK (not served). One page: it reads the page's bundle (file://assets/...
// from the assets, file:///... from disk, http(s) over the network) and reports the render to its
// listener, runs no JavaScript, and hands the activity's lifecycle and results on to the modules
// and components the page uses. The page's side is played through callModule, createComponent,
// setComponentProp, callComponent, addEventListener and setPageListener.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WXSDKInstance {
    private static final String ASSETS = "file://assets/";

    /** What the page hears: global events and its components' events. */
    public interface PageListener {
        void onEvent(String type, Map<String, Object> data);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, WXModule> mModules = new LinkedHashMap<>();
    private final List<WXComponent> mComponents = new ArrayList<>();
    private final Set<String> mPageEvents = new HashSet<>();
    private IWXRenderListener mRenderListener;
    private PageListener mPageListener;
    private FrameLayout mContainer;
    private String mBundleUrl;
    private String mTemplate;
    private Map<String, Object> mOptions;
    private boolean mCreated;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    /**
     * pageName, jsonInitData and flag are ignored in this stub, whereas Weex hands the init data
     * to the page's script.
     */
    public void renderByUrl(String pageName, final String url, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        mBundleUrl = url;
        mOptions = options;
        if (url != null && url.startsWith("http")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(url);
                }
            }).start();
        } else {
            load(url);
        }
    }

    private void load(String url) {
        try {
            final String template = read(url);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    rendered(template);
                }
            });
        } catch (final IOException | RuntimeException e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRenderListener != null) {
                        mRenderListener.onException(WXSDKInstance.this, "wx_network_error", String.valueOf(e));
                    }
                }
            });
        }
    }

    private String read(String url) throws IOException {
        InputStream in;
        if (url == null) {
            throw new IOException("no bundle url");
        } else if (url.startsWith(ASSETS)) {
            in = mContext.getAssets().open(url.substring(ASSETS.length()));
        } else if (url.startsWith("file://")) {
            in = new FileInputStream(url.substring("file://".length()));
        } else {
            in = new URL(url).openStream();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void rendered(String template) {
        mTemplate = template;
        mContainer = new FrameLayout(mContext);
        if (mRenderListener != null) {
            mRenderListener.onViewCreated(this, mContainer);
            mRenderListener.onRenderSuccess(this, mContext.getResources().getDisplayMetrics().widthPixels,
                    mContext.getResources().getDisplayMetrics().heightPixels);
        }
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    /** The bundle's text once read. */
    public String getTemplate() {
        return mTemplate;
    }

    /** The options the page was rendered with. */
    public Map<String, Object> getRenderOptions() {
        return mOptions;
    }

    public View getContainerView() {
        return mContainer;
    }

    /**
     * Reaches the page listener even when addEventListener never named the event, whereas in Weex
     * only the script's listeners for that event get it.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        firePageEvent(eventName, params);
    }

    public void firePageEvent(String type, Map<String, Object> params) {
        if (mPageListener != null) {
            mPageListener.onEvent(type, params);
        }
    }

    public void onActivityCreate() {
        mCreated = true;
        for (WXModule module : new ArrayList<>(mModules.values())) {
            module.onActivityCreate();
        }
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onActivityCreate();
        }
    }

    /**
     * Only components hear the resume in this stub, whereas Weex's instance also passes it to the
     * page's modules.
     */
    public void onActivityResume() {
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onActivityResume();
        }
    }

    /**
     * Likewise only components hear the pause here, whereas Weex also tells the page's modules.
     */
    public void onActivityPause() {
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onActivityPause();
        }
    }

    /**
     * Empty in this stub, whereas Weex's instance passes the stop on to its modules and
     * components.
     */
    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        for (WXModule module : new ArrayList<>(mModules.values())) {
            module.onActivityDestroy();
        }
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onActivityDestroy();
        }
    }

    /** True when the page listens for "androidback" and so handles the back press itself. */
    public boolean onActivityBack() {
        if (mPageEvents.contains("androidback")) {
            fireGlobalEventCallback("androidback", null);
            return true;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : new ArrayList<>(mModules.values())) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- The page's side ----

    public void setPageListener(PageListener listener) {
        mPageListener = listener;
    }

    /** The page listens for a global event, as globalEvent.addEventListener does. */
    public void addEventListener(String eventName) {
        mPageEvents.add(eventName);
    }

    /**
     * Calls a @JSMethod of the module registered under name, made for this page on its first call.
     * Arguments are JS-shaped: numbers, strings, booleans, fastjson arrays and objects, JSCallbacks.
     */
    public Object callModule(String name, String method, Object... args) {
        WXModule module = mModules.get(name);
        if (module == null) {
            Class<? extends WXModule> moduleClass = WXSDKEngine.sModules.get(name);
            if (moduleClass == null) {
                throw new IllegalArgumentException("No module registered as " + name);
            }
            try {
                module = moduleClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            module.mWXSDKInstance = this;
            mModules.put(name, module);
            if (mCreated) {
                module.onActivityCreate();
            }
        }
        return invoke(module, JSMethod.class, method, args);
    }

    /** Creates the component registered under tag and puts its host view in the page. */
    public WXComponent createComponent(String tag) {
        return createComponent(tag, null);
    }

    /** Creates the component registered under tag inside parent; a child's view is its parent's to place. */
    public WXComponent createComponent(String tag, WXVContainer parent) {
        Class<? extends WXComponent> componentClass = WXSDKEngine.sComponents.get(tag);
        if (componentClass == null) {
            throw new IllegalArgumentException("No component registered as " + tag);
        }
        WXComponent component;
        try {
            component = componentClass.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class)
                    .newInstance(this, new WXDomObject(), parent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        component.createView();
        mComponents.add(component);
        if (parent == null && mContainer != null && component.getHostView() != null) {
            mContainer.addView(component.getHostView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (mCreated) {
            component.onActivityCreate();
        }
        return component;
    }

    /** Sets a component attribute through its @WXComponentProp setter. */
    public void setComponentProp(WXComponent component, String prop, Object value) {
        for (Method m : component.getClass().getMethods()) {
            WXComponentProp annotation = m.getAnnotation(WXComponentProp.class);
            if (annotation != null && annotation.name().equals(prop)) {
                call(component, m, new Object[]{value});
                return;
            }
        }
        throw new IllegalArgumentException("No attribute " + prop);
    }

    /** Calls a @JSMethod of a component. */
    public Object callComponent(WXComponent component, String method, Object... args) {
        return invoke(component, JSMethod.class, method, args);
    }

    private static Object invoke(Object target, Class<? extends Annotation> marker, String name, Object[] args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(marker)) {
                return call(target, m, args);
            }
        }
        throw new IllegalArgumentException("No method " + name + " on " + target.getClass().getSimpleName());
    }

    private static Object call(Object target, Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args != null && i < args.length ? args[i] : null, types[i]);
        }
        try {
            return m.invoke(target, values);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            return value == null || value instanceof String ? value : JSON.toJSONString(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : (value == null ? (type == boolean.class ? false : null)
                    : Boolean.valueOf(value.toString()));
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            Number n = value instanceof Number ? (Number) value
                    : Double.valueOf(value == null ? "0" : value.toString());
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
        }
        return value;
    }
}
