/* Stand-in for the Aliyun live-push SDK (served by no registry here): only what LiveActivity calls. */
package com.alivc.live.pusher;

public interface AlivcLivePushNetworkListener {
  void onNetworkPoor(AlivcLivePusher p);
  void onNetworkRecovery(AlivcLivePusher p);
  void onReconnectStart(AlivcLivePusher p);
  void onReconnectFail(AlivcLivePusher p);
  void onReconnectSucceed(AlivcLivePusher p);
  void onSendMessage(AlivcLivePusher p);
  void onPacketsLost(AlivcLivePusher p);
  void onConnectionLost(AlivcLivePusher p);
  void onSendDataTimeout(AlivcLivePusher p);
  void onConnectFail(AlivcLivePusher p);
  String onPushURLAuthenticationOverdue(AlivcLivePusher p);
}
