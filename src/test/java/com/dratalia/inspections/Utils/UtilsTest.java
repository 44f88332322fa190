/*
 * Checks two helpers under Robolectric: the permission check reports a lack until every asked
 * permission is granted, and a drawable is found by its resource name.
 */
package com.dratalia.inspections.Utils;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;

import com.dratalia.inspections.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void lacksPermissionsWhileOneIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] asked = {permission.CAMERA, permission.ACCESS_FINE_LOCATION};
        assertTrue(PermissionUtils.lacksPermissions(activity, asked));
        // Granting only the camera still leaves fine location missing, so the check stays true; it
        // turns false once both are granted.
        shadowOf(activity.getApplication()).grantPermissions(permission.CAMERA);
        assertTrue(PermissionUtils.lacksPermissions(activity, asked));
        shadowOf(activity.getApplication()).grantPermissions(permission.ACCESS_FINE_LOCATION);
        assertFalse(PermissionUtils.lacksPermissions(activity, asked));
    }

    @Test
    public void findsADrawableByName() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(R.drawable.abc_ic_ab_back_material, ComUtils.getDrawableResId(app, "abc_ic_ab_back_material"));
        // An unknown name yields 0 rather than an exception.
        assertEquals(0, ComUtils.getDrawableResId(app, "no_such_drawable"));
    }
}
