/*
 * Stores and reads the session token, user id and phone number for Weex JavaScript in one private
 * SharedPreferences file. Each method reopens that file from the instance's context. Setters write
 * with apply. Getters answer through the JSCallback and fall back to a default when the key is
 * absent.
 */
package com.dratalia.inspections.weex.Module;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class WXLocalData extends WXModule {

    public static final String USER_PHONE_NUM = "user_phone_num";
    public static final String LC_USER_ID = "lc_user_objectId";

    private final String SHARE_PREFERENCES = "SHARE_PREFERENCES";
    public final String LC_SESSIONTOKEN = "lcSession";
    /**
     * Reassigned on every call, so it carries no state from one call to the next.
     */
    private SharedPreferences sharedPreferences ;

    @JSMethod
    public void getLCSessionToken(JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        sharedPreferences = context.getSharedPreferences(SHARE_PREFERENCES,
                Context.MODE_PRIVATE);
        if(callback != null ){
            // An unset token comes back as an empty string; with a null callback nothing is
            // returned.
            callback.invoke(sharedPreferences.getString(LC_SESSIONTOKEN,""));
        }
    }

    @JSMethod
    public void setLCSessionToken(String lcToken) {
        Context context = mWXSDKInstance.getContext();
        sharedPreferences = context.getSharedPreferences(SHARE_PREFERENCES,
                Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // following get already sees the new value.
        sharedPreferences.edit().putString(LC_SESSIONTOKEN, lcToken).apply();
    }

    @JSMethod
    public void setLcUserId(String userId) {
        Context context = mWXSDKInstance.getContext();
        sharedPreferences = context.getSharedPreferences(SHARE_PREFERENCES,
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(LC_USER_ID, userId).apply();
    }

    @JSMethod
    public void getLcUserId(JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        sharedPreferences = context.getSharedPreferences(SHARE_PREFERENCES,
                Context.MODE_PRIVATE);
        if(callback != null ){
            callback.invoke(sharedPreferences.getString(LC_USER_ID, ""));
        }
    }

    @JSMethod
    public void setUserPhoneNum(String phone) {
        Context context = mWXSDKInstance.getContext();
        sharedPreferences = context.getSharedPreferences(SHARE_PREFERENCES,
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(USER_PHONE_NUM, phone).apply();
    }

    @JSMethod
    public void getUserPhone(JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        sharedPreferences = context.getSharedPreferences(SHARE_PREFERENCES,
                Context.MODE_PRIVATE);
        if(callback != null ){
            // Unlike the other getters, a missing phone number yields the fixed default
            // "10000000000" rather than an empty string.
            callback.invoke(sharedPreferences.getString(USER_PHONE_NUM, "10000000000"));
        }
    }
}
