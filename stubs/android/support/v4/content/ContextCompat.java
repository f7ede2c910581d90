// Stand-in for the support library's context helper (ContextCompat), with only the permission check
// PermissionUtil calls. It hands on to the platform's Context.checkPermission for this process.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

  /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
  public static int checkSelfPermission(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
