/* Stand-in for the Aliyun live-push SDK (served by no registry here): only what LiveActivity calls. */
package com.alivc.live.pusher;

public class AlivcLivePushConfig {
  public void setResolution(AlivcResolutionEnum r) {}
  public void setFps(AlivcFpsEnum f) {}
  public void setTargetVideoBitrate(int kbps) {}
  public void setMinVideoBitrate(int kbps) {}
  public void setBFrames(int n) {}
  public void setPreviewOrientation(AlivcPreviewOrientationEnum o) {}
  public void setCameraType(AlivcLivePushCameraTypeEnum t) {}
  public void setAutoFocus(boolean on) {}
}
