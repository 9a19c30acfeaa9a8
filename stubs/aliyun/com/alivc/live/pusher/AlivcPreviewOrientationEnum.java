/* Stand-in for the Aliyun live-push SDK (served by no registry here): only what LiveActivity calls. */
package com.alivc.live.pusher;

public enum AlivcPreviewOrientationEnum { ORIENTATION_PORTRAIT }
