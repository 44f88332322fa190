/*
 * Hosts one Weex page in an activity. onCreate reads the "url", JSON "data" and "router" extras,
 * renders the page through a WXSDKInstance, and pushes this activity into ActivityStackManager
 * under the router, which also registers it with EventBus. Lifecycle callbacks are forwarded to
 * the instance and turned into global page events. Appear events come from delayed runnables on
 * mHandler that retry until the instance has a context. A MessageIntent whose action equals this
 * page's router delivers "passData" to the page, and a RE_RENDER activity result renders a new
 * page in place.
 */
package com.dratalia.inspections.weex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.dratalia.inspections.R;
import com.dratalia.inspections.weex.Module.WXEventModule;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WXBaseActivity extends AppCompatActivity implements IWXRenderListener {

    public static final String LOGIN = "login";
    WXSDKInstance mWXSDKInstance;
    private Handler mHandler;
    private String mUrl;
    /**
     * Set from the page data in onCreate. Together with a url containing "login", it makes back
     * press close the whole affinity.
     */
    private boolean backPressFinish = false;
    /**
     * Posted 900 ms after onPostResume. While the instance or its context is missing, it reposts
     * itself every 50 ms; onException cancels it.
     */
    Runnable  viewDidAppear = new Runnable() {
        @Override
        public void run() {
            if(mWXSDKInstance != null && mWXSDKInstance.getContext() != null){
                Log.d("appear", "on render didappear true");
                Context context = mWXSDKInstance.getContext();
                if((context instanceof Activity && ((Activity) context).isFinishing())){
                    //Activity 正在结束时不触发事件
                } else {
                    mWXSDKInstance.fireGlobalEventCallback("viewDidAppear", null);
                }

            } else {
                Log.d("appear", "on render didappear false");
                if(mHandler != null) {
                    mHandler.postDelayed(this, 50);
                }
            }
        }
    };
    /**
     * Posted 50 ms after onResume. Resume is forwarded to the instance here, not in onResume, so
     * it happens only once the instance has a context.
     */
    Runnable viewWillAppear = new Runnable() {
        @Override
        public void run() {
            if(mWXSDKInstance != null && mWXSDKInstance.getContext() != null){
                Log.d("appear", "on render resume true");
                Context context = mWXSDKInstance.getContext();
                if((context instanceof Activity && ((Activity) context).isFinishing())){
                    //Activity 正在结束时不触发事件
                } else {
                    mWXSDKInstance.onActivityResume();
                    mWXSDKInstance.fireGlobalEventCallback("viewWillAppear", null);
                }
            } else {
                Log.d("appear", "on render resume false");
                if(mHandler != null) {
                    mHandler.postDelayed(this, 50);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            // Lays the content out behind the status bar and hides the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        // Placeholder layout; onViewCreated replaces it with the rendered Weex view.
        setContentView(R.layout.activity_wx_base);
        mHandler = new Handler();
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        HashMap<String,Object> data = new HashMap<>();
        String jsonData = intent.getStringExtra("data");
        mUrl = intent.getStringExtra("router");
        // Missing or invalid JSON leaves data as an empty map, so the backPressFinish lookup below
        // still runs.
        if(!TextUtils.isEmpty(jsonData)) {
            try{
                data = WXJsonMapConvert.JsonObject2HashMap(new JSONObject(jsonData));
            } catch (JSONException e){
                e.printStackTrace();
            }

        }
        render(url,data);
        ActivityStackManager.getInstance().addActivity(mUrl,this);
        if(data.get("backPressFinish") != null){
            // The value is cast straight to Boolean, so it is expected to be a JSON boolean.
            this.backPressFinish = (Boolean) data.get("backPressFinish");
        }
    }



    private void render(String url, Map<String,Object> data) {
        // Destroying the previous instance first matters when onActivityResult renders again, so
        // only one instance is driven by this activity.
        if(mWXSDKInstance != null){
            mWXSDKInstance.onActivityDestroy();
        }
        mWXSDKInstance = new WXSDKInstance(this);
        mWXSDKInstance.registerRenderListener(this);
        // Rendering is asynchronous; the result comes back through onViewCreated, onRenderSuccess
        // or onException on this listener.
        mWXSDKInstance.renderByUrl("", url, data, null, WXRenderStrategy.APPEND_ASYNC);
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        setContentView(view);
        Log.d("suc","on view created");
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        Log.d("suc","on render success");
        if(mWXSDKInstance != null){
            // The create lifecycle event reaches the instance only after a render has succeeded.
            mWXSDKInstance.onActivityCreate();
        }
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        Log.d("fail","errCode : " + errCode + " msg: " + msg);
        if(mHandler != null){
            // After a render error, any pending appear runnables are cancelled.
            mHandler.removeCallbacks(viewWillAppear);
            mHandler.removeCallbacks(viewDidAppear);
        }
    }

    /**
     * Receives the MessageIntent that ActivityStackManager.navigateUpTo posts, on the main thread.
     * Every registered page gets it, and the action check selects the page whose router matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateDataMessage(MessageIntent message){
        Log.e("UpdateDataMessage",message.intent.toString());
        if(mUrl != null && mUrl.equals(message.intent.getAction())){
            // "passData" holds a JSON object string. It is converted to a map and sent to the page
            // as the "PageData" global event.
            String jsonData = message.intent.getStringExtra("passData");
            try{
               HashMap object =  WXJsonMapConvert.JsonObject2HashMap(new JSONObject(jsonData));
                mWXSDKInstance.fireGlobalEventCallback("PageData",object);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(mHandler != null){
            mHandler.postDelayed(viewWillAppear,50);
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if(mHandler != null){
            mHandler.postDelayed(viewDidAppear,900);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mWXSDKInstance != null){
            mWXSDKInstance.onActivityPause();
            // Both disappear events fire together on pause; onStop sends no page event.
            mWXSDKInstance.fireGlobalEventCallback("viewWillDisappear",null);
            mWXSDKInstance.fireGlobalEventCallback("viewDidDisappear",null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mWXSDKInstance != null){
            mWXSDKInstance.onActivityStop();

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeActivity matches by instance, so the router argument is passed as null.
        ActivityStackManager.getInstance().removeActivity(null,this);
        if(mWXSDKInstance != null){
            mWXSDKInstance.onActivityDestroy();

        }
    }

    @Override
    public void onBackPressed() {
        String url = getIntent().getStringExtra("url");
        // With the flag set and a login url, finishAffinity closes this activity and the
        // activities below it in the task that share its affinity.
        if(this.backPressFinish && url != null && url.contains(LOGIN)){
            finishAffinity();
        } else if((mWXSDKInstance == null || !mWXSDKInstance.onActivityBack())
                && !getIntent().getBooleanExtra(WXEventModule.DISABLE_BACK_PRESSED, false)){
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        //结果码 2018 时按返回的 url 和 data 重新渲染页面
        if(resultCode == WXEventModule.RE_RENDER && data != null && data.hasExtra("data")){
            String url = data.getStringExtra("url");
            HashMap<String,Object> jsMap = new HashMap<>();
            String jsonData = data.getStringExtra("data");
            if(!TextUtils.isEmpty(jsonData)) {
                try{
                    jsMap = WXJsonMapConvert.JsonObject2HashMap(new JSONObject(jsonData));
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            render(url, jsMap);
        }
        // The result is forwarded after any re-render, so it reaches the new instance.
        if(mWXSDKInstance != null){
            mWXSDKInstance.onActivityResult(requestCode,resultCode,data);
        }
    }
}
