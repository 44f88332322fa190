/*
 * Loads images into Weex image views with Picasso, always on the UI thread. Local file URLs are
 * never read from disk. Instead, the file name without its extension is looked up by reflection as
 * a field of R.mipmap, and Picasso loads that resource id. Any other URL goes straight to Picasso.
 */
package com.dratalia.inspections.weex.Adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;
import com.dratalia.inspections.R;

import java.lang.reflect.Field;

public class ImageAdapter implements IWXImgLoaderAdapter {

    @Override
    public void setImage(final String url, final ImageView view, WXImageQuality quality, final WXImageStrategy strategy) {
        // Posted to the UI thread with no delay, because the ImageView is read and changed inside;
        // each early check below returns without loading anything.
        WXSDKManager.getInstance().postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(view == null || view.getLayoutParams() == null){
                    return;
                }
                // An empty or null url clears the current bitmap, so the view does not keep
                // showing the previous image.
                if(TextUtils.isEmpty(url)) {
                    view.setImageBitmap(null);
                    return;
                }

                // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so views without a fixed
                // pixel size are left unloaded, as are zero-sized ones.
                if (view.getLayoutParams().width <= 0 || view.getLayoutParams().height <= 0) {
                    return;
                }
                if (url.startsWith("file")) {
                    // 本地文件取文件名（去掉扩展名）作为mipmap资源名
                    String[] fileName = url.split("\\/");
                    String resName = fileName[fileName.length - 1].split("\\.")[0];
                    int drawableResId = getResId(resName, R.mipmap.class);

                    Picasso.with(WXEnvironment.getApplication()).load(drawableResId).into(view);
                } else {
                    Picasso.with(WXEnvironment.getApplication()).load(url).into(view);
                }
            }
        }, 0);
    }

    private int getResId(String resName, Class<?> c) {

        try {
            // getDeclaredField throws when no field matches the name; the catch below handles that
            // and any other reflection failure.
            Field idField = c.getDeclaredField(resName);
            // A name that does not exist ends up as -1.
            return idField.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private int getDrawableResId(Context context, String resName) {
        int rs = -1;
        Resources r = context.getResources();
        if (r != null) {
            rs = r.getIdentifier(resName, "drawable", context.getPackageName());
        } else {
            Log.d("imageadapter", "not found : " + resName);
        }

        return rs;
    }

}
