/* Stand-in for the Aliyun live-push SDK (served by no registry here): only what LiveActivity calls. */
package com.alivc.live.pusher;

import android.content.Context;
import android.view.SurfaceView;

/** No camera and no streaming service: it reports the preview and push states it is put in. */
public class AlivcLivePusher {
  private AlivcLivePushInfoListener info;

  public void init(Context c, AlivcLivePushConfig cfg) {}
  public void setLivePushInfoListener(AlivcLivePushInfoListener l) { info = l; }
  public void setLivePushErrorListener(AlivcLivePushErrorListener l) {}
  public void setLivePushNetworkListener(AlivcLivePushNetworkListener l) {}
  public void startPreviewAsync(SurfaceView v) { if (info != null) info.onPreviewStarted(this); }
  public void startPushAsync(String url) { if (info != null) info.onPushStarted(this); }
  public void stopPush() { if (info != null) info.onPushStopped(this); }
  public void switchCamera() {}
  public void setMute(boolean mute) {}
  public void pause() {}
  public void resume() {}
  public void destroy() { info = null; }
}
