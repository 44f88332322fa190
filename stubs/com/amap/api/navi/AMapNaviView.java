// Stand-in for the AMap SDK (not served): the navigation screen. It shows a close control that
// hands the user's cancel to the AMapNaviViewListener.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AMapNaviView extends FrameLayout {
    private AMapNaviViewListener mListener;

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView close = new TextView(context);
        close.setText("×");
        close.setTextSize(32);
        close.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onNaviCancel();
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        mListener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
