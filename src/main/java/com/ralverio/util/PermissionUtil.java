/*
 * Reports the app's runtime permission state. getUngrantedPermissions walks the permissions the
 * manifest requests, in manifest order, and maps each one that is not granted to a display label.
 * getPermissionStatus reads the platform's per-permission flags through reflection in
 * getPermissionFlags and folds them into a status from 0 to 3. hasDontAskAgainState scans a set of
 * names for status 2.
 */
package com.ralverio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.UserHandle;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * パーミッションを扱うユーティリティ.
 */
public final class PermissionUtil {

  /**
   * 指定したパーミッションのフラグを取得.
   * PackageManager#getPermissionFlagsはSDKに公開されていないため、リフレクションを使って呼び出す。
   * @param context アプリケーションのコンテキスト
   * @param permissionName パーミッションの名称
   * @return パーミッションのフラグ
   * @throws NoSuchMethodException メソッドが存在しない場合
   * @throws IllegalAccessException メソッド呼び出しにアクセスできない場合
   * @throws InvocationTargetException 呼び出したメソッドが例外を投げた場合
   */
  public static int getPermissionFlags(Context context, String permissionName)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    try {
      // Looks up getPermissionFlags by name on PackageManager and invokes it with the permission,
      // this package name and the current user's handle. The returned Integer is unboxed to int.
      return (int) PackageManager.class.getMethod("getPermissionFlags", String.class, String.class,
          UserHandle.class).invoke(context.getPackageManager(),
          permissionName,
          context.getPackageName(),
          android.os.Process.myUserHandle());
    } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException ex) {
      // Reflection failures are logged and rethrown unchanged, and the unchecked
      // IllegalArgumentException passes through as well.
      DebugLog.debug("PermissionUtil", "getPermissionFlags fail");
      throw ex;
    } catch (InvocationTargetException ex) {
      // getTargetException is the exception thrown inside the invoked method itself.
      DebugLog.debug("PermissionUtil", "getPermissionFlags fail: " + ex.getTargetException());
      throw ex;
    }
  }

  /**
   * 未承諾のパーミッションのリストを取得する.
   * AndroidManifestにあるuses-permissionを記述順に取得し、
   * 未承諾のパーミッションのリストのMapとして返す。
   * @param context コンテキスト
   * @return 未承諾のパーミッションの名称とラベルのMap(記述順のLinkedHashMap)
   */
  public static Map<String, String> getUngrantedPermissions(Context context) {
    final PackageManager pm = context.getPackageManager();
    final int flags = PackageManager.GET_PERMISSIONS;

    PackageInfo pi;
    try {
      // GET_PERMISSIONS is what fills requestedPermissions. If the package is not found, the
      // method returns an immutable empty map.
      pi = pm.getPackageInfo(context.getPackageName(), flags);
    } catch (PackageManager.NameNotFoundException ex) {
      return Collections.emptyMap();
    }
    Map<String, String> permissions = new LinkedHashMap<>();
    for (int i = 0; i < pi.requestedPermissions.length; ++i) {
      PermissionInfo pei;
      try {
        pei = pm.getPermissionInfo(pi.requestedPermissions[i], 0);
      } catch (PackageManager.NameNotFoundException ex) {
        // A requested permission the device does not know is skipped instead of ending the scan.
        continue;
      }
      if (ContextCompat.checkSelfPermission(context, pei.name) != PackageManager.PERMISSION_GRANTED) {
        String label;
        // A permission in a group gets the group's label, so two ungranted permissions in one
        // group share a label. If the group cannot be found, the permission is left out entirely.
        if (pei.group != null) {
          try {
            label = pm.getPermissionGroupInfo(pei.group, 0).loadLabel(pm).toString();
          } catch (PackageManager.NameNotFoundException ex) {
            continue;
          }
        } else {
          label = pei.loadLabel(pm).toString();
        }
        // Keyed by name, so a repeated name keeps its first position in the order.
        permissions.put(pei.name, label);
      }
    }
    return permissions;
  }


  /**
   * 指定したパーミッションの中に、ステータスが2のものがあるかを判定する.
   * @param context コンテキスト
   * @param permissionName パーミッションの名称のリスト
   * @return ステータスが2のパーミッションがあれば{@code true}
   * @see #getPermissionStatus(Context, String)
   */
  public static boolean hasDontAskAgainState(Context context, Iterable<String> permissionName) {
    DebugLog.debug("PermissionUtil", "hasDontAskAgainState");
    for (String name : permissionName) {
      // Stops at the first name with status 2, and an empty iterable gives false.
      if (getPermissionStatus(context, name) == 2) {
        DebugLog.verbose("PermissionUtil", "hasDontAskAgainState uri: " + name + ", status: " + true);
        return true;
      }
    }
    return false;
  }

  /**
   * 指定したパーミッションのステータスを取得.
   * @param context            アプリケーションのコンテキスト
   * @param permissionName     パーミッションの名称
   * @return フラグが0の場合は0、フラグに0x1が含まれる場合は1、
   *         フラグに0x16のいずれかが含まれる場合は2、それ以外またはフラグを取得できない場合は3
   * @see #getPermissionFlags(Context, String)
   */
  public static int getPermissionStatus(Context context, String permissionName) {
    try {
      final int flags = getPermissionFlags(context, permissionName);
      // The checks run in order, so the first match wins. Flags 0x3 give 1 even though 0x2 also
      // falls within the 0x16 mask. Flags 0x10 give 2, because 0x10 & 0x1 is 0 and 0x10 & 0x16 is
      // 0x10. Flags 0x8 match neither mask.
      if (flags == 0) {
        return 0;
      } else if ((flags & 0x00000001) > 0) {
        return 1;
      } else if ((flags & 0x00000016) > 0) {
        return 2;
      }
    } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException
        | InvocationTargetException ex) {
      // これよりも上位のAPIでこの例外が出た場合は他に対処しようが無いので
      // ignoreする。
    }
    // Returned both when the flags match neither mask and when the flags could not be read at all.
    return 3;
  }

}
