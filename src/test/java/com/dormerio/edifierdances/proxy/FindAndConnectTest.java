/*
 * Robolectric tests that run App.thiz.findAndConnectDevice and writeData against the speaker held
 * by the test Application, then check what reaches EventBus subscribers. Each test registers a
 * Screen before it runs and unregisters it afterwards. idle() runs the main looper's pending
 * tasks, and every call is followed by it before the checks. The class-wide SpeakerApp is replaced
 * per test through @Config by an encrypting or a foreign speaker.
 */
package com.dormerio.edifierdances.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.dormerio.edifierdances.App;
import com.dormerio.edifierdances.host.EncryptedSpeakerApp;
import com.dormerio.edifierdances.host.Speaker;
import com.dormerio.edifierdances.host.SpeakerApp;
import com.dormerio.edifierdances.pojo.CmdBean;
import com.dormerio.edifierdances.pojo.DeviceDynamicInfo;
import com.dormerio.edifierdances.pojo.ProductBean;
import com.dormerio.edifierdances.pojo.bus.EventBusBLEConnectState;
import com.dormerio.edifierdances.pojo.bus.EventBusReceiveData;
import com.dormerio.edifierdances.utils.SharedPreferencesManger;
import com.dormerio.edifierdances.utils.ZLY;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Finding and connecting the speaker through App.thiz, as the device tab calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SpeakerApp.class)
public class FindAndConnectTest {
    /** Collects what BLEImpl posts, as the screens receive it. */
    public static class Screen {
        /**
         * Holds every connection state posted, in order. The tests compare the whole list, so an
         * extra post fails them.
         */
        public final List<Integer> states = new ArrayList<>();
        public final List<byte[]> frames = new ArrayList<>();

        @Subscribe
        public void on(EventBusBLEConnectState e) {
            states.add(e.getStatus());
        }

        /**
         * Sticky: on register this also receives the last EventBusReceiveData already posted. That
         * is why unregister clears sticky events, so no frame from one test reaches the next
         * test's Screen.
         */
        @Subscribe(sticky = true)
        public void on(EventBusReceiveData e) {
            frames.add(e.getBuf());
        }
    }

    /** A classic audio device whose MAC has no listed prefix. */
    public static class ForeignSpeakerApp extends SpeakerApp {
        @Override
        protected Speaker makeSpeaker() {
            return new Speaker("11:22:33:44:55:66", false);
        }
    }

    private final Screen screen = new Screen();

    @Before
    public void register() {
        EventBus.getDefault().register(screen);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(screen);
        EventBus.getDefault().removeAllStickyEvents();
    }

    private Speaker speaker() {
        return ((SpeakerApp) RuntimeEnvironment.getApplication()).speaker;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findsConnectsAndReadsTheCapabilities() {
        // Set before connecting, so the value at index 48 is what the capability read later
        // returns as the music maximum volume, 80.
        speaker().capabilities[48] = 80;
        App.thiz.findAndConnectDevice();
        idle();
        // Connecting posts exactly one state, 1.
        assertEquals(Arrays.asList(1), screen.states);
        assertTrue(speaker().isNotifying());
        assertEquals("0000ae30-0000-1000-8000-00805f9b34fb", App.bleImpl.getCurrentProduct().getProductSearchUuid());

        App.thiz.writeData(CmdBean.INSTANCE.getDeviceFun(), null);
        idle();
        // The frame received last, after the command was written.
        byte[] frame = screen.frames.get(screen.frames.size() - 1);
        assertArrayEquals(new byte[] {(byte) 0xBB, 0x00, (byte) 0xA1}, Arrays.copyOf(frame, 3));
        // Parses the bytes after the first five and before the last one; for a 10-byte frame that
        // is bytes 5 to 8.
        DeviceDynamicInfo.INSTANCE.setDynamicInfo(Arrays.copyOfRange(frame, 5, frame.length - 1));
        assertEquals(80, DeviceDynamicInfo.INSTANCE.getMusicMaxVol());
    }

    @Test
    @Config(application = EncryptedSpeakerApp.class)
    public void anEncryptingSpeakerUnderstandsTheFrames() {
        App.thiz.findAndConnectDevice();
        idle();
        App.thiz.writeData(CmdBean.INSTANCE.setVol(33), null);
        idle();
        assertEquals(33, speaker().musicVol);
    }

    @Test
    public void theSpeakerGoingAwayIsReportedAfterTheDelay() {
        App.thiz.findAndConnectDevice();
        idle();
        // Dropping the link posts nothing at first. The list holds only 1 until 1000 ms of looper
        // time pass; then 0 follows and the current product is cleared.
        speaker().dropLink();
        idle();
        assertEquals(Arrays.asList(1), screen.states);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList(1, 0), screen.states);
        assertEquals(null, App.bleImpl.getCurrentProduct());
    }

    @Test
    public void aSpeakerOfNoKnownProductIsRefused() {
        List<ProductBean> others = new ArrayList<>();
        for (ProductBean p : ZLY.INSTANCE.loadLocalProduct()) {
            // Keeps every stored product except those whose search UUID matches Speaker.SEARCH,
            // ignoring case, so the found speaker matches no product.
            if (!p.getProductSearchUuid().equalsIgnoreCase(Speaker.SEARCH.toString())) others.add(p);
        }
        SharedPreferencesManger.INSTANCE.putList("product", others);
        App.thiz.findAndConnectDevice();
        idle();
        // Refusal posts the single state 3, leaves the speaker unlinked and keeps no current
        // device.
        assertEquals(Arrays.asList(3), screen.states);
        assertFalse(speaker().isLinked());
        assertEquals(null, App.bleImpl.getCurrentBluetoothDevice());
    }

    @Test
    @Config(application = ForeignSpeakerApp.class)
    public void anAudioDeviceWithoutAListedPrefixIsRefused() {
        // Expects the same state, 3, as an unknown product. speaker() is still non-null, so the
        // device exists but was not linked.
        App.thiz.findAndConnectDevice();
        idle();
        assertEquals(Arrays.asList(3), screen.states);
        assertNotNull(speaker());
        assertFalse(speaker().isLinked());
    }
}
