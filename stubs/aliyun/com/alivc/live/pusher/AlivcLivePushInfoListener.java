/* Stand-in for the Aliyun live-push SDK (served by no registry here): only what LiveActivity calls. */
package com.alivc.live.pusher;

/**
 * The stub pusher calls only onPreviewStarted, onPushStarted and onPushStopped here.
 */
public interface AlivcLivePushInfoListener {
  void onPreviewStarted(AlivcLivePusher p);
  void onPreviewStopped(AlivcLivePusher p);
  void onFirstFramePreviewed(AlivcLivePusher p);
  void onPushStarted(AlivcLivePusher p);
  void onPushPaused(AlivcLivePusher p);
  void onPushResumed(AlivcLivePusher p);
  void onPushStopped(AlivcLivePusher p);
  void onPushRestarted(AlivcLivePusher p);
  void onFirstFramePushed(AlivcLivePusher p);
  void onDropFrame(AlivcLivePusher p, int before, int after);
  void onAdjustBitrate(AlivcLivePusher p, int before, int after);
  void onAdjustFps(AlivcLivePusher p, int before, int after);
  void onPushStatistics(AlivcLivePusher p, AlivcLivePushStatsInfo info);
}
