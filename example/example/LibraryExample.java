/*
 * Drives the library end to end on the Robolectric main looper. System properties point the camera
 * and account code at AccountServer and PushServer. One camera then goes through connect,
 * device-info query, account register and login, and push delivery. Each asynchronous step gets a
 * bounded wait, either a latch or a loop that idles the main looper and sleeps, so callbacks
 * posted to the main thread can run. A missed deadline does not fail the run; later steps just
 * print whatever arrived.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.example.mirelia.network.DeviceUtils;
import com.example.mirelia.network.TestEvent;
import com.example.mirelia.network.ddpush.YeePushService;
import com.example.mirelia.network.ddpush.YeePushUtils;
import com.example.mirelia.network.entity.DeviceListItemBean;
import com.example.mirelia.network.entity.DeviceResult;
import com.example.mirelia.network.entity.EventBean;
import com.example.mirelia.network.entity.ISettingListener;
import com.example.mirelia.network.entity.MyDeviceInfo;
import com.mirelia.master.http.MasterRequest;
import com.mirelia.master.http.OnConnListener;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.AccountServer;
import standin.PushServer;

/**
 * The app's part, run on the Robolectric host: start the stand-ins, add a camera and ask it for
 * its details, register and log in on the account server, bring up the push service and print
 * the alarm it pushes. Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * The same id appears in the p2ptransdk.cameras property, as the device connected, and as the
     * key PushServer must bind before the alarm goes out.
     */
    private static final String CAMERA = "CAM0000000000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Released by onEvent on the online-count action; run waits on it after connectDevice.
     */
    private final CountDownLatch online = new CountDownLatch(1);

    /**
     * EventBus finds this subscriber by its onEvent name once run registers the object; it prints
     * every TestEvent and opens the online latch on the com.auvilink.online.nums action.
     */
    public void onEvent(TestEvent event) {
        System.out.println("event " + event.get_string() + " " + event.get_bundle());
        if (event.get_string().equals("com.auvilink.online.nums")) {
            online.countDown();
        }
    }

    @Test
    public void run() throws Exception {
        // Pairs the camera id with its password, the same admin123 passed to connectDevice below;
        // it is set first so it is in place before any library call.
        System.setProperty("p2ptransdk.cameras", CAMERA + ":admin123");
        AccountServer account = new AccountServer(0);
        // MasterRequest, made further down, sends its requests to the URL the AccountServer
        // reports.
        System.setProperty("master.server.url", account.getUrl());
        PushServer push = new PushServer();
        push.start();

        // Registered before connectDevice so no event from the connection is missed.
        EventBus.getDefault().register(this);
        DeviceUtils.init(app);
        DeviceUtils.connectDevice(CAMERA, "Front door", "admin123", "0", false, "", null);
        // Waits up to 10 s for the online event; the boolean result is ignored, so a timeout just
        // moves on.
        online.await(10, TimeUnit.SECONDS);
        final CountDownLatch info = new CountDownLatch(1);
        DeviceUtils.searchDeviceInfo(CAMERA, new ISettingListener() {
            public void onSuccess(int messageId, Object result) {
                // The listener is handed the MyDeviceInfo holder, and getResult gives a copy of
                // its fields.
                DeviceResult d = ((MyDeviceInfo) result).getResult();
                System.out.println("device info " + messageId + ": " + d.deviceType + ", firmware " + d.firmVersion + ", "
                        + d.manuFacture + ", " + d.freeSpace + " free of " + d.totalSpace + ", battery " + d.battery);
                info.countDown();
            }

            public void onFailure(String msg) {
                System.out.println("device info failed: " + msg);
                // Counting down on failure as well keeps the await below from sitting out its full
                // 10 s.
                info.countDown();
            }
        });
        info.await(10, TimeUnit.SECONDS);

        MasterRequest master = new MasterRequest(app);
        // call blocks until the listener answers or 10 s pass, so register is done, failed or null
        // before login starts.
        System.out.println("register: " + call(l -> master.msRegister("ann@example.com", "secret", "demo", l)));
        // The login answer must be JSON carrying a user_id, which sendDeviceList needs; a null or
        // non-JSON answer throws here.
        JSONObject login = new JSONObject(call(l -> master.msLogin("ann@example.com", "secret", "demo", l)));
        System.out.println("login: " + login);

        // Registered before the service starts so the first pushed event is not missed; the event
        // arrives as a serializable EventBean inside the event_bundle extra.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                EventBean e = (EventBean) intent.getBundleExtra("event_bundle").getSerializable("event_extra");
                System.out.println("pushed event: device " + e.getDeviceId() + ", type " + e.getEventType()
                        + ", time " + e.getEventTime() + ", battery " + e.getBatteryValue());
            }
        }, new IntentFilter("com.yeelens.event.boardcast"));
        Intent start = new Intent(app, YeePushService.class).putExtra("pushIp", "127.0.0.1");
        app.startService(start);
        // Robolectric's startService only records the intent; buildService with the same intent
        // runs onCreate and onStartCommand for real.
        Robolectric.buildService(YeePushService.class, start).create().startCommand(0, 1);
        DeviceListItemBean bean = new DeviceListItemBean();
        bean.setDevice_id(CAMERA);
        bean.setPushserver_ip("127.0.0.1");
        YeePushUtils.sendDeviceList("127.0.0.1", app, Collections.singletonList(bean), login.getString("user_id"));
        YeePushUtils.resetServiceClient(app, new ArrayList<String>());
        // Runs main-looper turns for up to 15 s until PushServer has at least one client and a
        // binding for CAMERA; only then can the alarm reach the app.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && (push.clients.isEmpty() || !push.bindings.containsKey(CAMERA)); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Sent whether or not the wait above succeeded; the printed count is whatever push
        // returns.
        System.out.println("alarm pushed to " + push.push(CAMERA, PushServer.alarm(CAMERA, 3, 80, Calendar.getInstance())) + " app(s)");
        // A fixed 2 s of idling lets the broadcast for the pushed event reach the receiver
        // registered above.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // Cleanup runs in reverse order of setup: devices, the EventBus registration, then both
        // servers.
        DeviceUtils.deleteAllDevice();
        EventBus.getDefault().unregister(this);
        push.stop();
        account.stop();
    }

    /** One account-server call, as an app makes it; the answer or the failure. */
    private String call(java.util.function.Consumer<OnConnListener> request) throws InterruptedException {
        // A single-slot array lets the anonymous listener write the answer; null means no callback
        // yet.
        final String[] answer = {null};
        request.accept(new OnConnListener() {
            public void onStart() {
            }

            public void onSuccess(String data) {
                answer[0] = data;
            }

            // A failure also becomes a non-null answer, so the wait loop stops on it.
            public void onFailure(int errno, String strMsg) {
                answer[0] = "failed " + errno + " " + strMsg;
            }

            public void onFinish() {
            }
        });
        // Idling the main looper runs the callbacks the request posted there; after 10 s without
        // one, null is returned.
        for (long end = System.currentTimeMillis() + 10000; answer[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }
}
