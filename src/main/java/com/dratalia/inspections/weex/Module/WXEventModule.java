/*
 * Exposes page navigation, code scanning and back actions to Weex JavaScript, and routes the
 * results of the activities it starts back to JavaScript. openURL and scanCode start activities
 * for result with different request codes. onActivityResult uses those codes either to invoke the
 * callback stored by scanCode or to fire a global PageData event built from the returned JSON.
 * Page files are resolved through WXJSFileManager, which also runs update checks and downloads.
 * The scan callback sits in a field between the scan start and its result, so only the latest
 * granted scan's callback is answered.
 */
package com.dratalia.inspections.weex.Module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.inspections.R;
import com.dratalia.inspections.weex.Utils.ActivityStackManager;
import com.dratalia.inspections.weex.Utils.PackageUtils;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;
import com.dratalia.inspections.weex.Utils.WXJsonMapConvert;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEventModule extends WXModule {

    private static final String TAG = WXEventModule.class.getSimpleName();

    /**
     * Extra key under which openURL stores its disableBack flag for the opened page.
     */
    public static final String DISABLE_BACK_PRESSED = "disable_back_pressed";

    /**
     * Marker value: when openURL's data equals this string, it is not passed as page data, and the
     * calling activity finishes after the launch, just as when launchFinish is true.
     */
    public static final String LAUNCHFINISH = "shouldFinish";

    public static final int RE_RENDER = 2018;

    /**
     * Request code 200 for the scanner. It must differ from BACK_DATA_REQUEST_CODE so that
     * onActivityResult can route each result.
     */
    private static final int SCAN_REQUEST_CODE = 0xc8;
    private JSCallback scanCallback;

    /**
     * Request code 201 for pages opened by openURL; their results come back through
     * onActivityResult under this code.
     */
    private static final int BACK_DATA_REQUEST_CODE = 0Xc9;


    /**
     * Opens a router page in WXBaseActivity. If a local file path exists, the page opens at once
     * and an update check runs afterwards. If not, the page opens only after the update check
     * succeeds, from the url the check returns.
     */
    @JSMethod
    public void openURL(String router, String data, boolean disableBack, boolean launchFinish) {
        Context context = mWXSDKInstance.getContext();
        // A null path means no local copy of the page is known, which selects the branch that
        // waits for the update check before opening anything.
        final String url = WXJSFileManager.getInstance().getFilePathWithPage(router);
        final Intent intent = new Intent(context, WXBaseActivity.class);

        if (url != null){
            intent.putExtra("router", router);
            intent.putExtra("url", url);
            intent.putExtra(DISABLE_BACK_PRESSED, disableBack);
            // The finish marker is a control value, not page data, so it is left out of the
            // extras.
            if (!LAUNCHFINISH.equals(data)) {
                intent.putExtra("data", data);
            }
            ((Activity) context).startActivityForResult(intent, BACK_DATA_REQUEST_CODE);

            if (LAUNCHFINISH.equals(data) || launchFinish) {
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
            // 检测页面更新
            WXJSFileManager.getInstance().fileCheckUpdate(router, new WXJSFileManager.WXJSFileCallBack() {
                @Override
                public void httpResult(boolean success, String router) {
                    // The page was already opened from the local path, so on success only the
                    // download runs; a failed check leaves the opened page as it is.
                    if (success) {
                        WXJSFileManager.getInstance().downLoadJSFile(router, context);
                    }
                }
            });
        } else {
            // 检测页面更新
            WXJSFileManager.getInstance().fileCheckUpdate(router, new WXJSFileManager.WXJSFileCallBack() {
                @Override
                public void httpResult(boolean success, String downloadUrl) {
                    // Nothing opens when the check fails, so a page with no local path and a
                    // failed check produces no navigation at all.
                    if (success) {
                        intent.putExtra("router", router);
                        // Here the url extra is the address returned by the check rather than a
                        // local file path, and that same address is then handed to the download.
                        intent.putExtra("url", downloadUrl);
                        intent.putExtra(DISABLE_BACK_PRESSED, disableBack);
                        if (!LAUNCHFINISH.equals(data)) {
                            intent.putExtra("data", data);
                        }
                        ((Activity) context).startActivityForResult(intent, BACK_DATA_REQUEST_CODE);

                        if (LAUNCHFINISH.equals(data) || launchFinish) {
                            if (context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                        }
                        WXJSFileManager.getInstance().downLoadJSFile(downloadUrl, context);
                    }
                }
            });
        }
    }

    @JSMethod
    public void backToPage(String route, String data) {
        Context context = mWXSDKInstance.getContext();
        // Looks pages up under a route tagged with the app version, e.g. route "home" with version
        // name "1.2" becomes "home$$1.2"; the plain route is still used as the intent action and
        // the navigation target.
        String realRoute = route + "$$" + PackageUtils.getVersionName(context);
        // 到达指定路由下的页面
        String url = WXJSFileManager.getInstance().getFilePathWithPage(realRoute);
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.setAction(route);

        if (data != null) {
            intent.putExtra("passData", data);
        }

        ActivityStackManager.getInstance().navigateUpTo(route, intent);
    }

    /**
     * 跳转到扫码页面扫码 返回扫码结果
     */
    @JSMethod
    public void scanCode(final JSCallback callback){
        final Activity context = (Activity) mWXSDKInstance.getContext();
        // The scanner starts only after the camera permission is granted; a denial or a rationale
        // request just shows a toast, and the callback is never invoked.
        if (context != null) {
            Dexter.withActivity(context)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            Intent intent = new Intent(context, CaptureActivity.class);
                            // Kept in a field because the scan result arrives later through
                            // onActivityResult; a later granted scan replaces it.
                            scanCallback = callback;
                            context.startActivityForResult(intent,SCAN_REQUEST_CODE);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toast.makeText(context, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            Toast.makeText(context, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .check();
        }
    }

    /**
     * 退出当前页面
     */
    @JSMethod
    public void back(){
        ((Activity)mWXSDKInstance.getContext()).finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so neither the scan callback nor PageData fires
        // for them.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case SCAN_REQUEST_CODE:
                    // The scanner's text comes from the result extra and is passed to JavaScript
                    // as the callback's single argument.
                    scanCallback.invoke(data.getStringExtra("result"));
                    break;
                case BACK_DATA_REQUEST_CODE:
                    // passData is parsed as a JSON object string and converted to a map that is
                    // delivered as the global PageData event.
                    String dataStr = data.getStringExtra("passData");
                    try {
                        HashMap<String , Object> objectHashMap =
                                WXJsonMapConvert.JsonObject2HashMap(new JSONObject(dataStr));
                        mWXSDKInstance.fireGlobalEventCallback("PageData", objectHashMap);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
