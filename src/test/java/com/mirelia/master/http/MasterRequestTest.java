/*
 * Runs MasterRequest's account calls against an AccountServer whose URL is passed through the
 * system property master.server.url. The calls are register, login, adding and listing a device,
 * then a refused login, a missing path and no network. Each call's listener is recorded and must
 * see onStart, exactly one onSuccess or onFailure, then onFinish.
 */
package com.mirelia.master.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class MasterRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(0);
        // Set before any MasterRequest is made; the URL in force when one is constructed is the
        // one it uses, as the /none case shows.
        System.setProperty("master.server.url", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that later tests do not inherit this server's URL.
        System.clearProperty("master.server.url");
    }

    /** Makes one call as an app does and returns what reached the listener, in order. */
    private List<String> call(Consumer<OnConnListener> request) {
        // Success adds the response body and failure adds errno:message.
        final List<String> seen = new ArrayList<>();
        request.accept(new OnConnListener() {
            public void onStart() { seen.add("start"); }
            public void onSuccess(String data) { seen.add(data); }
            public void onFailure(int errno, String strMsg) { seen.add(errno + ":" + strMsg); }
            public void onFinish() { seen.add("finish"); }
        });
        long deadline = System.currentTimeMillis() + 10000;
        // The main looper is idled between checks so that callbacks posted to it can run, until
        // onFinish or 10 s.
        while (!seen.contains("finish") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // The list's text is the failure message, so every callback seen is shown.
        assertEquals(seen.toString(), 3, seen.size());
        assertEquals("start", seen.get(0));
        assertEquals("finish", seen.get(2));
        return seen;
    }

    private JSONObject answer(Consumer<OnConnListener> request) throws Exception {
        // The middle entry is the success body, parsed as JSON.
        return new JSONObject(call(request).get(1));
    }

    @Test
    public void registerLoginAddAndListDevice() throws Exception {
        MasterRequest ms = new MasterRequest(context);
        assertEquals(0, answer(l -> ms.msRegister("ann@home", "pw1", "app", l)).getInt("result"));
        JSONObject login = answer(l -> ms.msLogin("ann@home", "pw1", "app", l));
        // The id and token from login go with the later device calls.
        String id = login.getString("user_id"), token = login.getString("user_token");
        assertEquals(0, answer(l -> ms.msAddDevice(id, "pw1", "CAM1", "cpw", "1", "door", token, l)).getInt("result"));
        JSONObject dev = answer(l -> ms.msDeviceList(id, "pw1", token, l)).getJSONArray("devices").getJSONObject(0);
        assertEquals("CAM1 door cpw", dev.getString("device_id") + " " + dev.getString("device_name") + " " + dev.getString("device_pass"));
    }

    @Test
    public void refusedLoginNoNetworkAndNon200() throws Exception {
        MasterRequest ms = new MasterRequest(context);
        answer(l -> ms.msRegister("13800000000", "pw1", "app", l));
        // A wrong password still gets a successful answer; the refusal is result 1 in its body.
        assertEquals(1, answer(l -> ms.msLogin("13800000000", "wrong", "app", l)).getInt("result"));

        System.setProperty("master.server.url", server.getUrl() + "/none");
        MasterRequest lost = new MasterRequest(context);
        // A 404 reaches onFailure as errno 404 with an empty message.
        assertEquals("404:", call(l -> lost.msLogin("13800000000", "pw1", "app", l)).get(1));

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the call fails with errno -111; only the code before the colon is
        // checked.
        assertEquals(-111, Integer.parseInt(call(l -> ms.msLogin("13800000000", "pw1", "app", l)).get(1).split(":")[0]));
    }
}
