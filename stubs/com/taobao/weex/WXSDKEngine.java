// Stand-in for the Weex SDK (not served): keeps the engine's settings and the modules and
// components registered by name, which WXSDKInstance creates when a page uses them.
package com.taobao.weex;

import android.app.Application;
import android.text.TextUtils;

import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();
    static final Map<String, Class<? extends WXComponent>> sComponents = new HashMap<>();

    /**
     * Here only the application and the config are stored, whereas Weex's initialize also starts
     * its JavaScript framework.
     */
    public static void initialize(Application application, InitConfig config) {
        WXEnvironment.sApplication = application;
        WXSDKManager.getInstance().setInitConfig(config);
    }

    public static boolean registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        if (TextUtils.isEmpty(name) || moduleClass == null) {
            throw new WXException("Module " + name + " has no name or class");
        }
        sModules.put(name, moduleClass);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> componentClass) throws WXException {
        if (TextUtils.isEmpty(type) || componentClass == null) {
            throw new WXException("Component " + type + " has no tag or class");
        }
        sComponents.put(type, componentClass);
        return true;
    }
}
