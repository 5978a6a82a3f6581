/*
 * Tracks which transport, Wi-Fi or cellular, is current by means of two ConnectionHandler
 * instances, and tells the callback when it switches. Each handler's availability callback marks
 * its own transport active and clears the other. The callback fires only on a switch, not on the
 * first network seen or on a repeat. isOnline and getDnsServers read the flags to choose which
 * handler to ask.
 */
package com.vmware.orchestrator.sdwanclient;

import android.content.Context;
import android.net.NetworkCapabilities;

import java.util.Vector;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionManager {

  /**
   * Both flags start false; after the first availability event exactly one of them is true.
   */
  private boolean isWifiConn;

  private boolean isMobileConn;

  private ConnectionHandler wifiConnection;

  private ConnectionHandler cellularConnection;

  private ConnectionManagerCB cb;

  public ConnectionManager(Context context, ConnectionManagerCB _cb) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(_cb, "_cb");

    cb = _cb;

    wifiConnection = new ConnectionHandler(NetworkCapabilities.TRANSPORT_WIFI, context,
        new ConnectionHandler.ConnectionHandlerCB() {
          @Override
          public void onNetworkAvailable() {

            // Fires only when moving from cellular; a first or repeated Wi-Fi availability just
            // sets the flag. Example: Wi-Fi up first (no callback), cellular later (callback),
            // Wi-Fi again (callback).
            if (isMobileConn && !isWifiConn) {
              isMobileConn = false;
              isWifiConn = true;
              cb.onConnectionChanged();
            }

            isWifiConn = true;
          }
        });

    cellularConnection = new ConnectionHandler(NetworkCapabilities.TRANSPORT_CELLULAR, context,
        new ConnectionHandler.ConnectionHandlerCB() {
          @Override
          public void onNetworkAvailable() {
            if (!isMobileConn && isWifiConn) {
              isWifiConn = false;
              isMobileConn = true;
              cb.onConnectionChanged();
            }

            isMobileConn = true;
          }
        });
  }

  /**
   * Returns false before any availability event, and also when the current transport's handler
   * reports no connection.
   */
  public final boolean isOnline() {
    if ((isMobileConn && cellularConnection.isConnected()) ||
        (isWifiConn && wifiConnection.isConnected()))
      return true;
    return false;
  }

  /**
   * Returns null while neither flag is set.
   */
  public final Vector<String> getDnsServers() {
    Vector<String> dnsServers = null;

    if (isMobileConn)
      dnsServers = cellularConnection != null ? cellularConnection.getDnsServers() : null;
    else if (isWifiConn)
      dnsServers = wifiConnection != null ? wifiConnection.getDnsServers() : null;

    return dnsServers;
  }

  /**
   * Its method is a no-op, so a caller must subclass it to react to switches.
   */
  public static class ConnectionManagerCB {
    public void onConnectionChanged() {}
  }
}
