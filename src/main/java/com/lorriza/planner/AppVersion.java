package com.lorriza.planner;

import android.content.Context;
import android.content.pm.PackageInfo;

/** The installed app's version name and code, for the crash report line. */
final class AppVersion {
  private AppVersion() { }

  static String name(Context context) throws Exception {
    return info(context).versionName;
  }

  @SuppressWarnings("deprecation")
  static int code(Context context) throws Exception {
    return info(context).versionCode;
  }

  private static PackageInfo info(Context context) throws Exception {
    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
  }
}
