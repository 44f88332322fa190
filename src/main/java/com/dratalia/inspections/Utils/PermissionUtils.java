/*
 * Checks and requests Android runtime permissions. The static lacksPermissions reports whether any
 * listed permission is still ungranted, while requestPermissions asks the system for them under
 * request code 0. The system then reports the outcome through onRequestPermissionsResult of the
 * Activity passed in, and hasAllPermissionsGranted tests the grant codes it receives.
 */
package com.dratalia.inspections.Utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils extends AppCompatActivity {
    private final static int PERMISSION_REQUEST_CODE = 0;

    /**
     * 只要有任一权限未获取，则返回true
     * @param activity    Activity
     * @param permissions 权限String数组
     * @return boolean 存在未授予的权限为true
     */
    public static boolean lacksPermissions(Activity activity, String... permissions) {
        // With no permissions passed, the loop never runs and result stays false, so nothing
        // counts as lacking; otherwise the loop stops at the first ungranted permission.
        boolean result = false;
        for (String permission : permissions) {
            if (lacksPermission(permission, activity)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * 判断单个权限是否未获取。
     * ContextCompat.checkSelfPermission()方法用于检查应用程序是否已被授予该权限
     *
     * @param permission 权限名称
     * @param activity   Activity
     * @return boolean 如果权限尚未授予则为true
     */
    private static boolean lacksPermission(String permission, Activity activity) {
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, so anything
        // other than granted counts as lacking.
        return ContextCompat.checkSelfPermission(activity,
                permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请权限，结果通过onRequestPermissionsResult返回。
     *
     * @param activity    Activity
     * @param permissions 权限String数组
     */
    public void requestPermissions(Activity activity, String... permissions) {
        // onRequestPermissionsResult matches on request code 0 to tell this request apart from
        // others.
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * 权限申请结果回调，检查是否已授予所有权限
     *
     * @param requestCode  int
     * @param permissions  权限String数组
     * @param grantResults int
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if ( requestCode == PERMISSION_REQUEST_CODE &&
                hasAllPermissionsGranted(grantResults) ) {
        }
    }

    /**
     * 检查是否已获得所有权限
     *
     * @param grantResults 权限
     * @return boolean 获得为true，反之为false
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // Starting at true means an empty grantResults array counts as all granted; a single
        // PERMISSION_DENIED entry turns the result false.
        boolean result = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                result = false;
                break;
            }
        }
        return result;
    }

}
