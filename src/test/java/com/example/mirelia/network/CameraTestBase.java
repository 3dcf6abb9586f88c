package com.example.mirelia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.example.mirelia.network.entity.ISettingListener;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's side shared by the camera tests: cameras on the network, an event subscriber, a settings listener. */
public abstract class CameraTestBase {
    final Context app = RuntimeEnvironment.getApplication();
    final BlockingQueue<TestEvent> events = new LinkedBlockingQueue<TestEvent>();
    final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
    final ISettingListener listener = new ISettingListener() {
        public void onSuccess(int messageId, Object result) {
            answers.add(new Object[] {messageId, result});
        }

        public void onFailure(String msg) {
            answers.add(new Object[] {-1, msg});
        }
    };

    /** A test that watches the decoded frames itself gives its DataCallback here. */
    DataCallback dataCallback() {
        return null;
    }

    @Before
    public void startLibrary() {
        System.setProperty("p2ptransdk.cameras", "CAM001:pass1,CAM002:pass2,BELL01:bell1:bell,NOSD01:pass3:nocard");
        EventBus.getDefault().register(this);
        if (dataCallback() == null) {
            DeviceUtils.init(app);
        } else {
            CameraManager.start(dataCallback(), app);
        }
    }

    @After
    public void stopLibrary() {
        DeviceUtils.deleteAllDevice();
        CameraManager.stop();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(TestEvent event) {
        events.add(event);
    }

    TestEvent await(String action) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        for (TestEvent e; (e = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.get_string().equals(action)) {
                return e;
            }
        }
        throw new AssertionError("no " + action);
    }

    /** The next settings answer: its result when it has this id (-1: a failure, with its message). */
    Object answer(int messageId) throws InterruptedException {
        Object[] a = answers.poll(10, TimeUnit.SECONDS);
        if (a == null) {
            fail("no answer " + messageId);
        }
        assertEquals(messageId, a[0]);
        return a[1];
    }

    /** Adds a camera that connects at once and waits until it is logged in. */
    void login(String id, String password) throws InterruptedException {
        DeviceUtils.connectDevice(id, id, password, "0", false, "", null);
        assertEquals(id, await("com.auvilink.online.nums").get_bundle().getString("device_id"));
    }
}
