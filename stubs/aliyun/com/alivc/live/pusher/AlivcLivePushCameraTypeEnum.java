/* Stand-in for the Aliyun live-push SDK (served by no registry here): only what LiveActivity calls. */
package com.alivc.live.pusher;

public enum AlivcLivePushCameraTypeEnum { CAMERA_TYPE_BACK, CAMERA_TYPE_FRONT }
