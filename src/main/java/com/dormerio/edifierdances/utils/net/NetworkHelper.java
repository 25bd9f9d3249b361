/*
 * Tracks connectivity as a bit set in netState, built from the Wi-Fi and mobile NetworkInfo
 * states. The single shared instance lives in NetworkHelperSingleTon. onCreate must run first to
 * store a Context and register a broadcast receiver; get throws until it has, and again after
 * onDestroy clears the context. Each query calls checkNetworkInfo, which rebuilds netState under
 * the lock and signals the condition. While waitNetworkReady waits on that condition, it sees
 * changes only when another thread, such as the receiver, refreshes the state.
 */
package com.dormerio.edifierdances.utils.net;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkHelper {

  private static final String TAG = "NetworkHelper";
  /**
   * Each flag is its own bit, so states combine: Wi-Fi connected while mobile is connecting gives
   * 4 | 16 = 20. A value of 0 means no bit is set.
   */
  public static final short NET_NOTCONNECT = 0;
  public static final short NET_MOBILE = 1;
  public static final short NET_WIFI = 4;
  public static final short NET_SUSPENDED = 8;
  public static final short NET_CONNECTING = 16;

  /**
   * Written only by checkNetworkInfo, while it holds the lock.
   */
  private short netState = NET_NOTCONNECT;

  private Context context;
  private ConnectionChangeReceiver wifiWatcher;

  /**
   * Package-private, so classes outside the package cannot create one; the enum holds the shared
   * instance.
   */
  NetworkHelper() {
  }


  public static final long DELAY_START_UPDATES = 35 * 1000;

  private Lock lock = new ReentrantLock();
  private Condition condition = lock.newCondition();

  public static synchronized void onCreate(Context app) {

    // Only a call made while the context is null takes effect; later calls are ignored until
    // onDestroy clears it.
    if (NetworkHelperSingleTon.INSTANCE.helper.context == null) {
      NetworkHelper helper = NetworkHelperSingleTon.INSTANCE.helper;
      helper.context = app;
      WifiManager wifiMgr = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

      // Without a Wi-Fi service the context is still stored, but no receiver is registered, so the
      // state refreshes only when queried.
      if (wifiMgr != null) {
        helper.RegisterWifiWatcher();
      }
    }
  }

  public synchronized void onDestroy() {
    if (context != null) {
      UnregisterWifiWatcher();
      context = null;
    }
  }

  public static synchronized NetworkHelper get() {
    if (NetworkHelperSingleTon.INSTANCE.helper.context == null) {
      // Thrown before onCreate and after onDestroy, both of which leave the context null.
      throw new RuntimeException("not regist");
    }
    return NetworkHelperSingleTon.INSTANCE.helper;
  }

  public boolean isWifiConnected() {
    checkNetworkInfo();
    return (netState & NET_WIFI) == NET_WIFI;
  }

  public boolean isMobileConnected() {
    checkNetworkInfo();
    return (netState & NET_MOBILE) == NET_MOBILE;
  }

  public boolean isConnected() {
    // Each part refreshes the state on its own, so the state can change between the two checks.
    return isWifiConnected() || isMobileConnected();
  }

  public boolean isDisconnected() {
    checkNetworkInfo();
    return netState == NET_NOTCONNECT;
  }

  public boolean isConnecting() {
    checkNetworkInfo();
    // The second test reduces to "mobile not connected": when mobile is connected, isConnected is
    // also true and both parts are false.
    return ((netState & NET_CONNECTING) == NET_CONNECTING) && (!isMobileConnected() || !isConnected());
  }


  /**
   * Fails at once when disconnected. Otherwise waits at most waitMills for checkNetworkInfo to
   * bring the state; a signal that leaves the state unchanged waits again for the time left.
   */
  public void waitNetworkReady(short bitMark, long waitMills) throws InterruptedException, NetworkErrorException {

    lock.lock();
    try {
      // isDisconnected refreshes the state and takes the same lock again, which the reentrant lock
      // allows.
      if (isDisconnected()) {
        throw new NetworkErrorException("disconnected");
      }
      if (testState(bitMark)) {
        return;
      } else {
        // awaitNanos returns the time still left, which is zero or less once the wait has run out,
        // and that ends the loop.
        long left = TimeUnit.MILLISECONDS.toNanos(waitMills);
        while (!testState(bitMark) && left > 0) {
          left = condition.awaitNanos(left);
        }
        // Wakes one more waiter, if any, before this one returns or throws.
        condition.signal();
        if (!testState(bitMark)) {
          throw new NetworkErrorException("waiting state flag timeout.");
        }
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * A positive mask matches when any of its bits is set: mask 5 (mobile or Wi-Fi) with state 4 is
   * true. Zero or a negative mask needs an exact match.
   */
  private boolean testState(short bitMark){
    if(bitMark>0)
      return (bitMark & netState) > 0;
    else
      return netState==bitMark;
  }

  private void checkNetworkInfo() {
    lock.lock();
    try {

      // The context is null before onCreate and after onDestroy, and this line then throws a
      // NullPointerException.
      ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Cleared first so bits from an earlier check do not linger; each network adds at most one
      // bit below.
      netState = NET_NOTCONNECT;
      //检查wifi网络状态
      android.net.NetworkInfo.State wifistate = android.net.NetworkInfo.State.UNKNOWN;
      NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      // A null info leaves the state UNKNOWN, which adds no bit, as DISCONNECTED does.
      if (wifiInfo != null)
        wifistate = wifiInfo.getState();
      switch (wifistate) {
        case CONNECTED:
          netState = (short) (netState | NET_WIFI);
          break;
        // Wi-Fi and mobile share the NET_CONNECTING bit, so the bit alone does not tell which
        // network is connecting.
        case CONNECTING:
          netState = (short) (netState | NET_CONNECTING);
          break;
        case SUSPENDED:
          netState = (short) (netState | NET_SUSPENDED);
          break;
      }
      //检查移动网络状态
      android.net.NetworkInfo.State mobilestate = android.net.NetworkInfo.State.UNKNOWN;
      NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if (mobileInfo != null)
        mobilestate = mobileInfo.getState();

      switch (mobilestate) {
        case CONNECTED:
          netState = (short) (netState | NET_MOBILE);
          break;
        case CONNECTING:
          netState = (short) (netState | NET_CONNECTING);
          break;
        case SUSPENDED:
          netState = (short) (netState | NET_SUSPENDED);
          break;
      }
      // Wakes every thread in waitNetworkReady to retest after each refresh, even when nothing
      // changed.
      condition.signalAll();
    } finally {
      lock.unlock();
    }
  }

  private void RegisterWifiWatcher() {
    if (wifiWatcher == null)
      wifiWatcher = new ConnectionChangeReceiver();
    IntentFilter filter = new IntentFilter();
    // Four actions are registered, but onReceive reacts only to NETWORK_STATE_CHANGED_ACTION.
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    context.registerReceiver(wifiWatcher, filter);
  }

  private void UnregisterWifiWatcher() {
    if (wifiWatcher != null) {
      context.unregisterReceiver(wifiWatcher);
      // Cleared so that a second onDestroy does not unregister the receiver twice.
      wifiWatcher = null;
    }
  }

  // 监听WiFi状态改变
  private class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        // Refreshes the state on the thread that delivers the broadcast, which also signals any
        // waiters.
        NetworkHelper.this.checkNetworkInfo();
      }
    }
  }

}
