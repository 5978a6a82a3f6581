/*
 * Relays Firebase push events into local broadcasts for the VPN service. A new token is stored and
 * broadcast at once. The first logged-in broadcast after the service is created sends whatever
 * token is held at that moment. Incoming messages are reduced to two data fields and rebroadcast.
 * The logged-in receiver is registered in onCreate and removed in onDestroy.
 */
package com.vmware.orchestrator.sdwanclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class AnandaPushService extends FirebaseMessagingService {
  private final String tag = "AnandaPushService";

  /**
   * Stays null until onNewToken runs, so a logged-in broadcast that comes first sends a
   * registration intent whose token extra is null.
   */
  private String pushToken;
  /**
   * Only the receiver sets this flag, so only the first logged-in broadcast per service instance
   * triggers a send; onNewToken sends whatever the flag says.
   */
  private boolean isTokenSent;

  private final BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(intent, "intent");

      // Here this is the receiver object, the same lock onNewToken takes, so a token update cannot
      // interleave with the flag check and send.
      synchronized (this) {
        if (!isTokenSent) {
          sendRegistrationIntent();
          isTokenSent = true;
        }
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();

    IntentFilter intentFilter = new IntentFilter(MainActivity.Companion.getLOGGEDIN_SERVICE_INTENT());
    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadCastReceiver, intentFilter);
  }

  private void sendRegistrationIntent() {
    Intent intent = new Intent();

    intent.setAction(AnandaVpnService.Companion.getPUSH_INTENT());
    intent.putExtra(AnandaVpnService.Companion.getPUSH_TOKEN(), pushToken);
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }

  public final String getTag() {
    return tag;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadCastReceiver);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Intrinsics.checkNotNullParameter(remoteMessage, "remoteMessage");

    Map<String, String> msgData = remoteMessage.getData();
    Intrinsics.checkNotNullExpressionValue(msgData, "remoteMessage.data");

    Intent intent = new Intent();
    intent.setAction(AnandaVpnService.Companion.getPUSH_MESSAGE_INTENT());

    // A key missing from the data map yields a null extra rather than an omitted one.
    intent.putExtra(AnandaVpnService.Companion.getPUSH_MSG_DATA(), msgData.get("msg"));
    intent.putExtra(AnandaVpnService.Companion.getPUSH_TOPIC_DATA(), msgData.get("e814Topic"));
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }

  @Override
  public void onNewToken(String token) {
    Intrinsics.checkNotNullParameter(token, "token");

    // Same lock as the receiver's onReceive, so the stored token and its broadcast stay paired.
    synchronized (broadCastReceiver) {
      pushToken = token;
      sendRegistrationIntent();
    }
  }
}
