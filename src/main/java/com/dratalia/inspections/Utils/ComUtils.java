/*
 * Resolves a drawable name to its resource id in the calling app's own package; getIdentifier
 * yields 0 for an unknown name, and -1 comes back only when Resources is null.
 */
package com.dratalia.inspections.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class ComUtils{
    public static int getDrawableResId(Context context, String resName) {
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
