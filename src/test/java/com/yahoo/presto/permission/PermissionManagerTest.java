/*
 * Checks PermissionManager on a Robolectric activity. A permission not yet granted makes the call
 * return false and request it with the given request code. Once the shadow grants it, both check
 * calls return true. The force variant, called for an ungranted permission, returns false and
 * issues a request with its own code.
 */
package com.yahoo.presto.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Test
    public void aMissingPermissionIsAskedForAndAGrantedOneUsed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Nothing is granted yet, so this returns false and leaves a request behind for the shadow
        // to report.
        assertFalse(PermissionManager.checkIfGrantedAndTakeAction(activity, Manifest.permission.READ_CONTACTS, 1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);

        // Stands for the user accepting the request.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(PermissionManager.checkIfGrantedAndTakeAction(activity, Manifest.permission.READ_CONTACTS, 1));
        assertTrue(PermissionManager.checkIfGranted(activity, Manifest.permission.READ_CONTACTS));
        assertFalse(PermissionManager.forceCheckIfGrantedAndTakeAction(activity, Manifest.permission.ACCESS_COARSE_LOCATION, 0));
        // The last request now carries code 0, so the force call made a request of its own.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
