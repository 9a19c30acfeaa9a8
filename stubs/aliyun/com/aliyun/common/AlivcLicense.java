/* Stand-in for the Aliyun licence service (served by no registry here): it always refuses. */
package com.aliyun.common;

import android.content.Context;

public final class AlivcLicense {
  private AlivcLicense() {}

  public interface LicenseCallback {
    void onConfigResult(boolean ok, String msg);
    void onCheckResult(boolean ok, String msg);
  }

  public static void configLicense(Context c, String key, String cert, LicenseCallback cb) {
    if (cb != null) cb.onConfigResult(false, "licence refused");
  }

  public static String getCurrentLicense() { return ""; }
}
