/*
 * Drives YeePushService and YeePushUtils against a PushServer under Robolectric. Boot and alarm
 * broadcasts start the service, and its clients heartbeat to the server. Bindings route pushed
 * payloads back as EventBean broadcasts, and share, unshare and login on another install arrive as
 * events. The server's clients, bindings and users maps show what it has seen. The work runs on
 * other threads and the main looper, so checks poll through await.
 */
package com.example.mirelia.network.ddpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;

import com.example.mirelia.network.entity.DeviceListItemBean;
import com.example.mirelia.network.entity.EventBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class YeePushServiceTest {
    /**
     * IP is the push server address given to the app; CAM and USER are the device and user ids
     * sent to it.
     */
    private static final String IP = "127.0.0.1", CAM = "CAM0000000000001", USER = "13800138000";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver registered in setUp.
     */
    private final BlockingQueue<EventBean> events = new LinkedBlockingQueue<>();
    private final PushServer server = new PushServer();

    @Before
    public void setUp() throws Exception {
        // The server is up before any client starts and is stopped after each test in tearDown.
        server.start();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries the EventBean serialised as event_extra inside the
                // event_bundle extra.
                events.add((EventBean) intent.getBundleExtra("event_bundle").getSerializable("event_extra"));
            }
        }, new IntentFilter("com.yeelens.event.boardcast"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void bootStartsTheServiceWhichSetsItsTick() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper, which must be idled before the started
        // service can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(YeePushService.class.getName(), started.getComponent().getClassName());
        assertEquals("TICK", started.getStringExtra("CMD"));
        // Running the TICK command must leave a wake lock held and schedule the next alarm for
        // TickAlarmReceiver.
        Robolectric.buildService(YeePushService.class, started).create().startCommand(0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Intent tick = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(TickAlarmReceiver.class.getName(), tick.getComponent().getClassName());
    }

    @Test
    public void tickAndConnectivityAlarmsStartTheService() {
        // The tick alarm starts the service with TICK, and the connectivity alarm starts it with
        // RESET.
        assertEquals("TICK", startedBy(TickAlarmReceiver.class).getStringExtra("CMD"));
        assertEquals("RESET", startedBy(ConnectivityAlarmReceiver.class).getStringExtra("CMD"));
    }

    @Test
    public void alarmReachesTheBoundAppUntilUnbound() throws Exception {
        String appId = startClients(new ArrayList<>());
        DeviceListItemBean cam = new DeviceListItemBean();
        cam.setDevice_id(CAM);
        cam.setPushserver_ip(IP);
        YeePushUtils.sendDeviceList(IP, app, Collections.singletonList(cam), "7");
        // Sending the device list binds this app id to CAM on the server; the binding shows up
        // asynchronously.
        await(() -> bound(CAM).contains(appId));
        Calendar time = Calendar.getInstance();
        // Milliseconds are cleared so that the expected time equals the event time that comes
        // back.
        time.set(Calendar.MILLISECOND, 0);
        // push returns how many bound clients got the payload: 1 here, yet the empty payload
        // produces no event.
        assertEquals(1, server.push(CAM, new byte[0])); // an empty payload is ignored
        assertEquals(1, server.push(CAM, PushServer.alarm(CAM, 3, 80, time)));
        EventBean alarm = nextEvent();
        assertEquals(CAM, alarm.getDeviceId());
        assertEquals(3, alarm.getEventType());
        assertEquals("80", alarm.getBatteryValue());
        assertEquals(time.getTimeInMillis(), (long) alarm.getEventTime());

        YeePushUtils.sendUnbindTcp(app, IP, CAM, false, "7");
        // Unbinding removes the app from CAM's set, so the next push reaches no client and no
        // event arrives.
        await(() -> !bound(CAM).contains(appId));
        assertEquals(0, server.push(CAM, PushServer.alarm(CAM, 3, 80, time)));
        assertTrue(events.isEmpty());
    }

    @Test
    public void shareUnshareAndLoginElsewhereArePushed() throws Exception {
        // Here the push IP is also in the list passed to resetServiceClient.
        String appId = startClients(new ArrayList<>(Collections.singletonList(IP)));
        YeePushUtils.sendDeviceList(IP, app, new ArrayList<>(), USER);
        await(() -> appId.equals(server.users.get(USER)));
        // 0x67 shares CAM with USER: an event of type 8 arrives and the app becomes bound to CAM;
        // 0x68 unshares, giving type 6 and removing the binding.
        YeePushUtils.sendShareOrUnshareTcp(IP, CAM, 0x67, USER);
        EventBean shared = nextEvent();
        assertEquals(CAM, shared.getDeviceId());
        assertEquals(8, shared.getEventType());
        assertTrue(bound(CAM).contains(appId));
        YeePushUtils.sendShareOrUnshareTcp(IP, CAM, 0x68, USER);
        assertEquals(6, nextEvent().getEventType());
        assertFalse(bound(CAM).contains(appId));

        app.getSharedPreferences("ddpush", 0).edit().clear().commit(); // the user logs in on another install
        // With the preferences cleared the list is sent again as if from a new install: an event
        // of type 7 arrives and USER maps to the id DeviceIdUtils gives now.
        YeePushUtils.sendDeviceList(IP, app, new ArrayList<>(), USER);
        assertEquals(7, nextEvent().getEventType());
        assertEquals(DeviceIdUtils.getDeviceId(app), server.users.get(USER));
        // Logging out removes USER from the server's users.
        YeePushUtils.sendLogoutTcp(IP, app, new ArrayList<>(), USER);
        await(() -> !server.users.containsKey(USER));
    }

    @Test
    public void connectivityResetReconnectsToTheSavedServerUntilDestroyed() throws Exception {
        String appId = DeviceIdUtils.getDeviceId(app);
        ServiceController<YeePushService> service = Robolectric.buildService(YeePushService.class,
                new Intent(app, YeePushService.class).putExtra("pushIp", IP)).create().startCommand(0, 1);
        // The RESET command reconnects to the push IP that the first start saved.
        service.withIntent(startedBy(ConnectivityAlarmReceiver.class)).startCommand(0, 2);
        await(() -> server.clients.containsKey(appId));

        // After destroy the server's client record is cleared, so any later heartbeat would show
        // again; none may arrive within 300 ms.
        service.destroy();
        server.clients.clear();
        YeePushUtils.resetServiceClient(app, new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertFalse(server.clients.containsKey(appId));
    }

    @Test
    public void noHeartbeatWithoutPushIpOrNetwork() throws Exception {
        String appId = DeviceIdUtils.getDeviceId(app);
        // An empty push IP starts no client.
        startService("");
        YeePushUtils.resetServiceClient(app, new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertFalse(server.clients.containsKey(appId));

        // With no active network neither alarm receiver starts the service, and a service started
        // with IP still sends no heartbeat.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(startedBy(TickAlarmReceiver.class));
        assertNull(startedBy(ConnectivityAlarmReceiver.class));
        startService(IP);
        YeePushUtils.resetServiceClient(app, new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertFalse(server.clients.containsKey(appId));
    }

    private void startService(String pushIp) {
        Intent intent = new Intent(app, YeePushService.class).putExtra("pushIp", pushIp);
        Robolectric.buildService(YeePushService.class, intent).create().startCommand(0, 1);
    }

    /** The app starts the service with its push IP and resets its clients; they heartbeat. */
    private String startClients(ArrayList<String> pushIps) throws InterruptedException {
        startService(IP);
        YeePushUtils.resetServiceClient(app, pushIps);
        String appId = DeviceIdUtils.getDeviceId(app);
        await(() -> server.clients.containsKey(appId));
        return appId;
    }

    /**
     * Sends an explicit broadcast to the receiver, runs the main looper, and returns the service
     * it started, or null if it started none.
     */
    private Intent startedBy(Class<? extends BroadcastReceiver> receiver) {
        app.sendBroadcast(new Intent(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private Set<String> bound(String deviceId) {
        // A device that was never bound gives an empty set.
        return server.bindings.getOrDefault(deviceId, Collections.emptySet());
    }

    private EventBean nextEvent() throws InterruptedException {
        await(() -> !events.isEmpty());
        return events.poll();
    }

    /**
     * Polls every 10 ms for up to 15 s, idling the main looper each time so that work posted to it
     * can run, and fails with "timed out".
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
