/*
 * Checks that PermissionUtil.getUngrantedPermissions lists only the permissions that have not been
 * granted, each with a label. A permission that belongs to a group is shown with the group's
 * label, and one without a group is shown with its own.
 */
package com.ralverio.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

  @Test
  public void listsManifestPermissionsNotGrantedInOrderWithGroupLabels() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    // The system's permission table: GET_ACCOUNTS sits in a group, the others do not.
    for (String name : new String[] {Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.GET_ACCOUNTS}) {
      PermissionInfo info = new PermissionInfo();
      info.name = name;
      // The label is "label of " plus the last dotted part of the name, for example "label of
      // INTERNET".
      info.nonLocalizedLabel = "label of " + name.substring(name.lastIndexOf('.') + 1);
      if (name.equals(Manifest.permission.GET_ACCOUNTS)) {
        info.group = "android.permission-group.CONTACTS";
      }
      pm.addPermissionInfo(info);
    }
    PermissionGroupInfo group = new PermissionGroupInfo();
    group.name = "android.permission-group.CONTACTS";
    group.nonLocalizedLabel = "Contacts";
    pm.addPermissionGroupInfo(group);
    // Only INTERNET is granted, so it is the one left out.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

    // ACCESS_NETWORK_STATE keeps its own label, while GET_ACCOUNTS shows its group's "Contacts";
    // the expected text also fixes the order of the entries.
    assertEquals("{android.permission.ACCESS_NETWORK_STATE=label of ACCESS_NETWORK_STATE, "
        + "android.permission.GET_ACCOUNTS=Contacts}",
        PermissionUtil.getUngrantedPermissions(app).toString());
  }
}
