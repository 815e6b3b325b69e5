/*
 * Reports whether the device's platform API level reaches a given level.
 */
package app.sdk;

import android.os.Build;

public class SdkVersion {
  
  public static boolean isAtLeast(int versionCode) {
    return Build.VERSION.SDK_INT >= versionCode;
  }
}
