/*
 * Plays a Bluetooth LE vehicle controller with Robolectric's adapter, scanner and GATT shadows,
 * and drives the BLETool module, or in one test the SDK client directly. The tests cover state
 * queries, scans, connection, commands and release. A test advertises a device to every registered
 * scan callback, which lets the SDK open its GATT; connect then offers the serial service and
 * reports the link, and reply pushes a notification packet into the GATT callback. Answers and
 * page events can come from SDK threads, so the helpers poll with short real sleeps and the event
 * map is synchronized.
 */
package com.dratalia.inspections.weex.Module.bluetoothgatt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.cyvivan.sdk.DrataliaBleApiClient;
import com.cyvivan.sdk.ble.model.Response;
import com.cyvivan.sdk.listeners.BleCallback;
import com.dratalia.inspections.TestCallback;
import com.dratalia.inspections.weex.Utils.Pages;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "BLETool" module and the SDK under it, against a vehicle controller played with the shadows. */
@RunWith(RobolectricTestRunner.class)
public class WXBluetoothToolModuleTest {
    /**
     * Robolectric's shadowed default adapter; tests switch it on through its shadow.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Keeps the last data per event type; it is written from callback threads, hence synchronized.
     */
    private final Map<String, Object> events = Collections.synchronizedMap(new HashMap<String, Object>());
    private ActivityController<WXBaseActivity> controller;
    private WXSDKInstance page;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;

    @Before
    public void openPage() throws Exception {
        // The activity is fully set up and the looper idled before the page's instance is taken.
        controller = Pages.controller("index", Pages.FIRST_PAGE, null).setup();
        shadowOf(getMainLooper()).idle();
        page = Pages.instance(controller.get());
        page.setPageListener((type, data) -> events.put(type, data));
    }

    @After
    public void closePage() {
        // Releases Bluetooth before destroying the activity, so each test ends with its link and
        // scan stopped.
        page.callModule("BLETool", "bluetoothRelease");
        controller.pause().stop().destroy();
    }

    @Test
    public void bluetoothStateAndItsBroadcasts() {
        TestCallback state = new TestCallback();
        // Asked twice, before and after the adapter is enabled, the module answers off and then
        // on.
        page.callModule("BLETool", "getBluetoothState", state);
        shadowOf(adapter).setEnabled(true);
        page.callModule("BLETool", "getBluetoothState", state);
        assertEquals(Arrays.asList(map("state", "off"), map("state", "on")), state.results);

        // The listener id is appended to the event name, giving bluetoothStateUpdate_1.
        page.callModule("BLETool", "setupdateStateListener", "1");
        stateBroadcast(BluetoothAdapter.STATE_OFF);
        assertEquals(map("state", "off"), events.get("bluetoothStateUpdate_1"));
        stateBroadcast(BluetoothAdapter.STATE_ON);
        assertEquals(map("state", "on"), events.get("bluetoothStateUpdate_1"));
    }

    @Test
    public void openAdapterThenConnectOnceTheUserTurnsItOn() {
        TestCallback opened = new TestCallback(), connected = new TestCallback();
        page.callModule("BLETool", "openBluetoothAdapter", opened);
        page.callModule("BLETool", "connectToIMEI", "860123456789012", connected);
        assertEquals(20019, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        assertEquals(20018, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);

        controller.get().onActivityResult(20019, Activity.RESULT_CANCELED, null); // refused: no scan
        controller.get().onActivityResult(20018, Activity.RESULT_CANCELED, null); // refused: "off"
        shadowOf(adapter).setEnabled(true);
        // Neither the refusals nor the adapter turning on start a scan; scanning begins after the
        // OK results below.
        assertTrue(scanCallbacks().isEmpty());
        controller.get().onActivityResult(20018, Activity.RESULT_OK, null);
        controller.get().onActivityResult(20019, Activity.RESULT_OK, null);
        BluetoothDevice device = device("AA:BB:CC:00:00:01");
        // The 15-digit 860123456789012 matches the advertised name 123456789012, its last 12
        // digits.
        advertise(device, "123456789012", -60); // matched by its advertised name
        connect(device, true);

        // Refused, the adapter request answers off; once accepted and connected it answers open
        // and then ready.
        assertEquals(Arrays.asList(map("state", "off"), map("state", "open"), map("state", "ready")), opened.results);
        assertEquals(Collections.singletonList(map("result", "success")), connected.results);
    }

    @Test
    public void connectsRunsCommandsPollsRssiAndReleases() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // The listener ids a and b name the RSSI and disconnect events.
        page.callModule("BLETool", "setBluetoothRSSI", "a");
        page.callModule("BLETool", "setDisconnectListener", "b");
        for (int i = 0; i < 500 && !rssiLooperWaiting(); i++) {
            sleep(); // RSSI polling starts only once the client's "rssi" thread has its handler
        }
        TestCallback connected = new TestCallback();
        // 01EEDDCCBBAA is the address AA:BB:CC:DD:EE:01 with its bytes reversed and the colons
        // dropped, so this device matches even though it advertises another name.
        page.callModule("BLETool", "connectToIMEI", "01EEDDCCBBAA", connected);
        BluetoothDevice device = device("AA:BB:CC:DD:EE:01");
        advertise(device, "other", -50);
        connect(device, true);
        assertEquals(map("result", "success"), connected.last());
        // Connecting writes the enable-notification value to the notify characteristic's
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        Map<String, Object> rssi = map("rssi", -60);
        rssi.put("result", "success");
        assertEquals(rssi, events.get("bluetoothRSSI_a"));

        // Each round advances looper time by a second and sleeps for the rssi thread, until a
        // reading other than -60 arrives or 500 rounds pass.
        shadowOf(gatt).setRssi(-80); // the next reads, each a second after the last result
        for (int i = 0; i < 500 && ((Map) events.get("bluetoothRSSI_a")).get("rssi").equals(-60); i++) {
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            sleep();
        }
        assertNotEquals(-60, ((Map) events.get("bluetoothRSSI_a")).get("rssi"));

        // Each result follows the reply: lockOn's 0x20,0 succeeds, lockOff's 0x20,1 fails, and
        // findCar fails because its 0x28 packet hears 0x27.
        assertEquals("success", command(new byte[]{0x20, 0}, "lockOn"));
        assertArrayEquals(new byte[]{0x20, 5, 10, 10, 5, 5, 0}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("fail", command(new byte[]{0x20, 1}, "lockOff"));
        assertArrayEquals(new byte[]{0x20, 5, 10, 10, 5, 5, 1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("fail", command(new byte[]{0x27, 0}, "findCar"));
        assertArrayEquals(new byte[]{0x28, 5, 10, 10, 5, 5, 5}, shadowOf(gatt).getLatestWrittenBytes());
        // The string argument 0x0A arrives as 10 in the last written byte.
        assertEquals("success", command(new byte[]{0x28, 0}, "playSound", "0x0A"));
        assertArrayEquals(new byte[]{0x28, 5, 10, 10, 5, 5, 10}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("success", command(new byte[]{0x24, 0}, "openBatBox"));
        assertArrayEquals(new byte[]{0x24, 5, 10, 10, 5, 5, 0}, shadowOf(gatt).getLatestWrittenBytes());
        // Pushed from a separate thread, so that a blocked callback shows up as a live thread
        // after the 5-second join instead of hanging the test.
        Thread unread = new Thread(() -> { for (int i = 0; i < 11; i++) reply(new byte[]{0x21}); });
        unread.start();
        unread.join(5000);
        assertFalse(unread.isAlive()); // packets nobody waits for never block the GATT callback

        page.callModule("BLETool", "bluetoothRelease");
        // Release drops the GATT link and fires the disconnect event under id b.
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(events.containsKey("bluetoothDisconnect_b"));
    }

    @Test
    public void linkDroppedBeforeReadyFailsTheConnect() {
        shadowOf(adapter).setEnabled(true);
        TestCallback connected = new TestCallback();
        page.callModule("BLETool", "connectToIMEI", "02EEDDCCBBAA", connected);
        BluetoothDevice device = device("AA:BB:CC:DD:EE:02");
        // Advertises with no name, so the address alone matches 02EEDDCCBBAA.
        advertise(device, null, -50);
        // Without the serial service the link never becomes ready, so connect stays unanswered
        // until the drop below fails it.
        connect(device, false);
        assertTrue(connected.results.isEmpty());
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        assertEquals(Collections.singletonList(map("result", "fail")), connected.results);
        // With no disconnect listener id set, the event name ends in a bare underscore.
        assertTrue(events.containsKey("bluetoothDisconnect_"));
    }

    @Test
    public void discoveryReportsEachDeviceWithFilteredRssiUntilReleased() {
        shadowOf(adapter).setEnabled(true);
        TestCallback found = new TestCallback();
        // Scanning answers each advertisement as a success carrying the reversed address and an
        // RSSI.
        page.callModule("BLETool", "startDiscoverToPeripherals", found);
        advertise(device("AA:BB:CC:DD:EE:01"), "a", -60);
        advertise(device("AA:BB:CC:DD:EE:02"), "b", -70);
        // A repeat sighting of device 01 at -80 is reported as -63, not the raw value, while each
        // first sighting keeps its own reading.
        advertise(device("AA:BB:CC:DD:EE:01"), "a", -80);
        assertEquals(Arrays.asList(found("01EEDDCCBBAA", -60), found("02EEDDCCBBAA", -70),
                found("01EEDDCCBBAA", -63)), found.results);
        // The latest report also goes out as the bluetoothRSSI_ event, with an empty listener id.
        assertEquals(found("01EEDDCCBBAA", -63), events.get("bluetoothRSSI_"));

        page.callModule("BLETool", "bluetoothRelease");
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void sdkCallsAnswerByTheReplysFirstByteAndNeedALink() {
        // Uses the SDK client on its own, built from the application context, without the module.
        DrataliaBleApiClient client = new DrataliaBleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
        client.connectToIMEI("1"); // Bluetooth off: asks to turn it on, from the application context too
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        final List<Response> got = Collections.synchronizedList(new ArrayList<Response>());
        final BleCallback answer = got::add;
        // Called before any link exists, this answers -1, the first code checked at the end.
        client.setAcc(true, answer); // no link yet
        BluetoothDevice device = device("AA:BB:CC:DD:EE:03");
        // The shadow device's own name supplies the match when the advertisement has none:
        // 456789012345 is the last 12 digits of 860456789012345.
        shadowOf(device).setName("456789012345"); // not advertised: the device's own name matches
        client.connectToIMEI("860456789012345");
        advertise(device, null, -50);
        connect(device, true);

        List<byte[]> written = new ArrayList<>();
        // Each call records its written packet and then gets a reply: replies carrying the written
        // command byte answer 0; restart writes 0x26 but hears 0x30 and times out with -2;
        // shutdown's 0x30 reply answers 0.
        written.add(sdk(got, () -> client.setAcc(true, answer), 0x27, 0));
        written.add(sdk(got, () -> client.setBackWheel(true, answer), 0x25, 0));
        written.add(sdk(got, () -> client.getStatus(answer), 0x21, 0, 1));
        written.add(sdk(got, () -> client.restart(answer), 0x30, 0));
        written.add(sdk(got, () -> client.shutdown(answer), 0x30, 0));
        client.disConnect();
        // After the disconnect there is no link again, so this answers -1, the seventh code.
        client.setAcc(false, answer);
        client.onDestroy();

        assertArrayEquals(new byte[][]{{0x27, 5, 10, 10, 5, 5, 1}, {0x25, 5, 10, 10, 5, 5, 0},
                {0x21, 4, 10, 10, 5, 5}, {0x26, 4, 10, 10, 5, 5}, {0x30, 4, 10, 10, 5, 5}}, written.toArray());
        int[] codes = new int[got.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = got.get(i).code;
        }
        assertArrayEquals(new int[]{-1, 0, 0, 0, -2, 0, -1}, codes); // ERR_UNKNOWN -1, ERR_TIMEOUT -2
    }

    /**
     * Returns a mutable single-entry map, so callers can add more keys.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Builds the expected discovery answer: result success, with a data map holding the device id
     * and the RSSI.
     */
    private static Map<String, Object> found(String id, int rssi) {
        Map<String, Object> data = map("deviceId", id);
        data.put("rssi", rssi);
        Map<String, Object> root = map("result", "success");
        root.put("data", data);
        return root;
    }

    /**
     * Sends the adapter state broadcast and idles the looper, so registered receivers run before
     * the assertion.
     */
    private void stateBroadcast(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(getMainLooper()).idle();
    }

    private BluetoothDevice device(String address) {
        return adapter.getRemoteDevice(address);
    }

    /**
     * Copies the shadow's list, so callbacks that stop the scan while being called do not change
     * the list being walked.
     */
    private List<ScanCallback> scanCallbacks() {
        return new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
    }

    /** The device advertises the service 0x5841, and its name when given. */
    private void advertise(BluetoothDevice device, String name, int rssi) {
        // Each structure is a length byte then a type byte; the name structure's length n.length +
        // 1 counts its type byte plus the name, and with no name the record is cut to its first 7
        // bytes, the flags and service structures.
        byte[] n = name == null ? new byte[0] : name.getBytes();
        byte[] record = Arrays.copyOf(new byte[]{2, 1, 6, 3, 3, 0x41, 0x58, (byte) (n.length + 1), 9}, 9 + n.length);
        System.arraycopy(n, 0, record, 9, n.length);
        record = Arrays.copyOf(record, name == null ? 7 : record.length);
        // Delivered synchronously to every registered callback; the looper then idles to run any
        // work they posted.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        for (ScanCallback callback : scanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The device takes the link the SDK asked for, with its serial port service when given. */
    private void connect(BluetoothDevice device, boolean service) {
        // The first GATT the SDK opened on this device, kept for later replies and checks.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        if (service) {
            BluetoothGattService serial = new BluetoothGattService(
                    UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            serial.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            rx = new BluetoothGattCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // The 0x2902 client configuration descriptor, where the SDK writes the notification
            // enable value.
            rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            serial.addCharacteristic(rx);
            shadowOf(gatt).addDiscoverableService(serial);
        }
        // Readings start at -60 before the connection is reported.
        shadowOf(gatt).setRssi(-60);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /**
     * Calls the GATT callback directly on the calling thread, as a notification from the
     * controller would arrive.
     */
    private void reply(byte[] packet) {
        rx.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
    }

    /**
     * Appends the callback after the given arguments, sends the reply, then waits up to 500 rounds
     * of 10 ms for an answer and returns its result string.
     */
    private String command(byte[] reply, String method, Object... args) {
        TestCallback callback = new TestCallback();
        List<Object> all = new ArrayList<>(Arrays.asList(args));
        all.add(callback);
        page.callModule("BLETool", method, all.toArray());
        reply(reply);
        for (int i = 0; i < 500 && callback.results.isEmpty(); i++) {
            sleep();
        }
        return (String) ((Map) callback.last()).get("result");
    }

    /**
     * Captures the bytes the call wrote before replying, then waits up to 500 sleeps for one more
     * Response than before.
     */
    private byte[] sdk(List<Response> got, Runnable call, int... reply) {
        int before = got.size();
        call.run();
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        byte[] packet = new byte[reply.length];
        for (int i = 0; i < reply.length; i++) {
            packet[i] = (byte) reply[i];
        }
        reply(packet);
        for (int i = 0; i < 500 && got.size() == before; i++) {
            sleep();
        }
        return written;
    }

    /**
     * True once a thread named rssi is parked in WAITING, which the test takes to mean that thread
     * has its handler ready.
     */
    private static boolean rssiLooperWaiting() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("rssi") && thread.getState() == Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sleeps 10 ms of real time; an interrupt becomes an unchecked exception, so the helpers need
     * not declare it.
     */
    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
