/*
 * Lets a WebView page ask whether the device has a camera and launch ScanActivity for a result
 * under REQ_SCAN. When permission is missing or the launch throws, start() answers through
 * MainActivity.dispatchJs with an empty-string literal instead.
 */
package cn.evvaza.maoxin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

/**
 * 「扫一扫」JS 桥对象，以 QymScanner 名注入页面。
 * start() 拉起 ScanActivity；无相机权限或出错时向 __qymScanResult 回传空串。
 */
public class ScanBridge {
    public static final String JS_NAME = "QymScanner";
    static final int REQ_SCAN = 1003;
    private final Activity activity;

    /**
     * The activity must be a MainActivity, because the refusal and error paths cast it to one.
     */
    public ScanBridge(Activity activity) { this.activity = activity; }

    @JavascriptInterface
    public boolean available() {
        // Any failure of the feature query reports false.
        try { return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY); }
        catch (Exception e) { return false; }
    }

    /** 拉起扫码：仅在已授权相机时拉起，否则回传空结果。 */
    @JavascriptInterface
    public void start() {
        // Bridge methods are called off the UI thread, so the permission check and launch are
        // moved onto it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ((MainActivity) activity).dispatchJs("__qymScanResult", "''");
                        return;
                    }
                    // The scan's text arrives in the hosting activity's onActivityResult under
                    // REQ_SCAN.
                    activity.startActivityForResult(new Intent(activity, ScanActivity.class), REQ_SCAN);
                } catch (Exception e) {
                    ((MainActivity) activity).dispatchJs("__qymScanResult", "''");
                }
            }
        });
    }
}
