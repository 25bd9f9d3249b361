/*
 * Checks NetworkHelper's connection getters and waitNetworkReady against connectivity states set
 * through Robolectric's ShadowConnectivityManager. setUp resets the singleton helper to the
 * current test's application before each test, then set() writes a wifi or mobile NetworkInfo that
 * the helper reads. The wait is checked four ways: satisfied at once, failing at once, ending once
 * the state changes on another thread, and timing out.
 */
package com.dormerio.edifierdances.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.NetworkErrorException;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The network state that the web pages' cache mode and the account requests rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkHelperTest {
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The helper is a process-wide singleton: forget the application of an earlier test.
        Field context = NetworkHelper.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(NetworkHelperSingleTon.INSTANCE.helper, null);
        // Since the context field was cleared above, onCreate binds the helper to this test's
        // application and its ConnectivityManager.
        NetworkHelper.onCreate(app);
        connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private void set(int type, NetworkInfo.State state) {
        // A State maps to the DetailedState of the same name: CONNECTED to CONNECTED, CONNECTING
        // to CONNECTING, anything else to DISCONNECTED; the info is built with subtype 0 and
        // marked available.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                : state == NetworkInfo.State.CONNECTING ? NetworkInfo.DetailedState.CONNECTING : NetworkInfo.DetailedState.DISCONNECTED;
        connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
    }

    @Test
    public void wifiCountsAsConnectedAndSatisfiesAWaitAtOnce() throws Exception {
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        set(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        NetworkHelper helper = NetworkHelper.get();
        assertTrue(helper.isWifiConnected());
        assertFalse(helper.isMobileConnected());
        assertTrue(helper.isConnected());
        // A timeout of 1 is enough because wifi is already connected; a throw would fail the test.
        helper.waitNetworkReady(NetworkHelper.NET_WIFI, 1);
    }

    @Test
    public void noNetworkFailsAWaitAtOnce() {
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        set(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        NetworkHelper helper = NetworkHelper.get();
        assertTrue(helper.isDisconnected());
        assertFalse(helper.isConnected());
        // Even with a 1000 timeout the wait fails with "disconnected" rather than the timeout
        // message of aStateThatNeverComesTimesOut.
        NetworkErrorException e = assertThrows(NetworkErrorException.class,
                () -> helper.waitNetworkReady(NetworkHelper.NET_WIFI, 1000));
        assertEquals("disconnected", e.getMessage());
    }

    @Test
    public void aWaitOutlastsChecksThatChangeNothingAndEndsWhenTheStateComes() throws Exception {
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
        set(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        NetworkHelper helper = NetworkHelper.get();
        Exception[] failed = new Exception[1];
        // waitNetworkReady blocks, so it runs on its own thread and any exception is kept in
        // failed[0] for the test thread to check.
        Thread waiter = new Thread(() -> {
            try {
                helper.waitNetworkReady(NetworkHelper.NET_WIFI, 5000);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        waiter.start();
        // For 200 ms the state stays CONNECTING, which must not end the wait; then wifi becomes
        // CONNECTED, which should release it.
        Thread.sleep(100);
        assertTrue(helper.isConnecting());
        Thread.sleep(100);
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertTrue(helper.isWifiConnected());
        waiter.join(5000);
        // A null here means the wait returned without throwing within the join's 5000.
        assertEquals(null, failed[0]);
    }

    @Test
    public void aStateThatNeverComesTimesOut() {
        set(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
        set(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        NetworkHelper helper = NetworkHelper.get();
        assertTrue(helper.isConnecting());
        NetworkErrorException e = assertThrows(NetworkErrorException.class,
                () -> helper.waitNetworkReady(NetworkHelper.NET_WIFI, 20));
        assertEquals("waiting state flag timeout.", e.getMessage());
    }
}
