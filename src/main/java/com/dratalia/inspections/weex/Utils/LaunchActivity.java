package com.dratalia.inspections.weex.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start: opens the first router page in WXBaseActivity, as openURL does, and finishes.
 */
public class LaunchActivity extends Activity {
    private static final String FIRST_PAGE = "index";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WXBaseActivity.class);
        intent.putExtra("router", FIRST_PAGE);
        intent.putExtra("url", WXJSFileManager.getInstance().getFilePathWithPage(FIRST_PAGE));
        startActivity(intent);
        finish();
    }
}
