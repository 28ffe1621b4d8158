/*
 * Checks the network layer's callback contract against the test server. asyncPost reports start at
 * once, then the body on the main looper, then finish. A port with nothing listening gives start,
 * failure and finish, and syncPost returns null. A refusal read through Parse reaches
 * AccountManager's login callback as Task.DATA_ERROR with the server's own message.
 */
package com.zennetix.regradar.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.zennetix.regradar.AppTestBase;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.model.parse.Parse;
import com.zennetix.regradar.utils.SecurityUtils;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkControllerTest extends AppTestBase {

    /**
     * Records each callback as a string in arrival order, and tags success and failure with
     * whether they ran on the main looper, so one assertion can compare the whole sequence.
     */
    private static class Recorder extends HttpResponse {
        final List<String> events = new ArrayList<>();

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onSuccess(String content) {
            events.add(Looper.myLooper() == Looper.getMainLooper() ? "success" : "success off main");
            events.add(content);
        }

        @Override
        public void onFailure(String content) {
            events.add(Looper.myLooper() == Looper.getMainLooper() ? "failure" : "failure off main");
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }
    }

    @Test
    public void callbacksRunInOrderWithTheBodyOnTheMainThread() {
        Recorder recorder = new Recorder();
        NetworkController.getInstance().asyncPost(API.hospitalList(), recorder);
        // start is recorded inside asyncPost itself, before any answer arrives; the other three
        // events come only while waitFor lets the request finish.
        assertEquals(List.of("start"), recorder.events);
        waitFor("answer", () -> recorder.events.size() == 4);
        assertEquals("success", recorder.events.get(1));
        // Result code 1 in the parsed body marks an accepted request; the refusal test below
        // expects 0.
        assertEquals(1, new Parse(recorder.events.get(2)).getResultCode());
        assertEquals("finish", recorder.events.get(3));
    }

    @Test
    public void nothingListeningGivesFailureAndNullSyncPost() throws Exception {
        int port;
        // Binding to port 0 lets the OS pick a free port, and closing the socket before the
        // request leaves nothing listening there, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/Apiv1_Hospital/hlist";
        Recorder recorder = new Recorder();
        NetworkController.getInstance().asyncGet(url, new HashMap<>(), recorder);
        // Three events means start, one outcome callback and finish; the next line checks which
        // outcome it was.
        waitFor("failure", () -> recorder.events.size() == 3);
        assertEquals(List.of("start", "failure", "finish"), recorder.events);
        assertNull(NetworkController.getInstance().syncPost(url, new HashMap<>()));
    }

    @Test
    public void managerTurnsARefusalIntoDataErrorWithTheServersMessage() {
        registerAndLogin("13900000001", "secret1");
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", "13900000001");
        params.put("ptxt", SecurityUtils.md5("wrong1"));
        Parse refusal = new Parse(NetworkController.getInstance().syncPost(API.login(), params));
        assertEquals(0, refusal.getResultCode());
        assertFalse(refusal.getResultMessege().isEmpty());

        // Slot 0 holds the error code and slot 1 the summary; a non-null slot 0 is what waitFor
        // polls for.
        final Object[] failure = new Object[2];
        AccountManager.getInstance().login("13900000001", "wrong1", new Done<User>() {
            @Override
            public void onTaskFaild(int errCode, String summary) {
                failure[0] = errCode;
                failure[1] = summary;
            }
        });
        waitFor("refusal", () -> failure[0] != null);
        assertEquals(Task.DATA_ERROR, failure[0]);
        assertEquals(refusal.getResultMessege(), failure[1]);
    }
}
