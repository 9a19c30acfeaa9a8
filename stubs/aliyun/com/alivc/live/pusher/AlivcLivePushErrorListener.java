/* Stand-in for the Aliyun live-push SDK (served by no registry here): only what LiveActivity calls. */
package com.alivc.live.pusher;

public interface AlivcLivePushErrorListener {
  void onSystemError(AlivcLivePusher p, AlivcLivePushError e);
  void onSDKError(AlivcLivePusher p, AlivcLivePushError e);
}
