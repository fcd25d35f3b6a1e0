/*
 * Checks the init failure codes, the argument and state checks on call and invite, the busy answer
 * to a foreign invite and the state time-outs, all through RtcTestBase's client, event log and
 * clock. Init results are read from the last logged event. Each init case uses a new app key, so
 * the app id is fetched rather than taken from the cache.
 */
package cn.jiguang.jmrtc.api;

import static cn.jiguang.jmrtc.api.JMSignalingMessage.MediaType.VIDEO;
import static cn.jiguang.jmrtc.api.JMSignalingMessage.SignalingType.TYPE_ACCEPT;
import static cn.jiguang.jmrtc.api.JMSignalingMessage.SignalingType.TYPE_INVITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.jmrtc.agora.AgoraEngine;
import cn.jiguang.jmrtc.network.request.engine.EngineInfoRequest;
import cn.jpush.im.android.api.jmrtc.JMRTCInternalUse;
import cn.jpush.im.android.api.model.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The rules, error paths and time-outs that the calls rest on.
 */
public class CallRulesTest extends RtcTestBase {

    /** Inits with the app key, which differs from the last one, so that the app id is fetched. */
    private String initResult(String key) throws Exception {
        JCoreInterface.setAppKey(key);
        events.clear();
        init();
        client.releaseEngine();
        // The init result is the last event; a permission request, when there is one, is logged
        // before it.
        return events.get(events.size() - 1);
    }

    @Test
    public void initFailuresReachTheListenerWithTheirCodes() throws Exception {
        assertEquals("init 872100 " + JMRtcErrorCode.INIT_FAIL_APPKEY_EMPTY_DESC, initResult(""));

        // Only RECORD_AUDIO is denied, so the permissions event names just that one.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        assertEquals("init 872105 " + JMRtcErrorCode.INIT_ERROR_PERMISSION_NOT_GRANT_DESC, initResult(appKey));
        assertEquals("permissions [android.permission.RECORD_AUDIO]", events.get(0));
        // Granted back, or every later case would stop at the permission check.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);

        // The server knows no such key, so the fetch ends with FAILED_GET_AGORA_APPID_2, whether
        // the server refuses below 500 or answers without an app id.
        assertEquals("init 872103 " + JMRtcErrorCode.FAILED_GET_AGORA_APPID_2_DESC, initResult(appKey + "-unknown"));

        // Port 0 lets the system pick a free loopback port, which is read back below for the URL.
        // Every request gets a 503 with no body, and EngineInfoRequest maps that to
        // FAILED_GET_AGORA_APPID_3.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty(EngineInfoRequest.URL_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        assertEquals("init 872104 " + JMRtcErrorCode.FAILED_GET_AGORA_APPID_3_DESC, initResult(appKey + "-5xx"));
        failing.stop(0);
        // Nothing listens there any more.
        assertEquals("init 872102 " + JMRtcErrorCode.FAILED_GET_AGORA_APPID_DESC, initResult(appKey + "-down"));
        // A refused connection above and an unset address here both fail as a request, so both
        // give 872102.
        System.clearProperty(EngineInfoRequest.URL_PROPERTY);
        assertEquals("init 872102 " + JMRtcErrorCode.FAILED_GET_AGORA_APPID_DESC, initResult(appKey + "-unset"));

        // A blank app id passes the fetch, since TextUtils.isEmpty(" ") is false, but the engine's
        // init then fails with INIT_FAIL_AGORA_INIT_ERROR.
        System.setProperty(EngineInfoRequest.URL_PROPERTY, server.getUrl());
        server.register(appKey + "-blank", " ");
        assertEquals("init 872101 " + JMRtcErrorCode.INIT_FAIL_AGORA_INIT_ERROR_DESC, initResult(appKey + "-blank"));
    }

    @Test
    public void anEngineDestroyedAndInitAgainIsCreatedAnew() {
        // init must work again on the same bridge after destroy, and engine() must then find a
        // live engine.
        AgoraEngine bridge = new AgoraEngine(APP_ID);
        assertTrue(bridge.init(RuntimeEnvironment.getApplication()));
        bridge.destroy();
        assertTrue(bridge.init(RuntimeEnvironment.getApplication()));
        assertNotNull(engine());
        bridge.destroy();
    }

    @Test
    public void callsAndInvitesAreCheckedBeforeAnythingIsSent() throws Exception {
        init();
        // A null media type, no invitees and eleven invitees all give 871301.
        assertEquals(871301, call(null, A).code);
        assertEquals(871301, call(VIDEO).code);
        List<UserInfo> eleven = new ArrayList<UserInfo>();
        for (int i = 0; i < 11; i++) {
            eleven.add(new UserInfo(100 + i, "u" + i));
        }
        Result tooMany = new Result();
        client.call(eleven, VIDEO, tooMany);
        assertEquals(871301, tooMany.code);
        // Listing the signed-in user among the invitees is refused with its own code.
        assertEquals(JMRtcErrorCode.RTC_INVITE_MYSELF_ERROR, call(VIDEO, A, ME).code);
        Result noCall = new Result();
        client.invite(Arrays.asList(A), noCall);
        // The state error's description is formatted with the signaling type and the current
        // state's name.
        assertEquals(String.format(JMRtcErrorCode.RTC_STATE_ERROR_DESC, "TYPE_INVITE", "idle"), noCall.desc);
        Result accepted = new Result();
        client.accept(accepted);
        Result refused = new Result();
        client.refuse(refused);
        Result hungUp = new Result();
        client.hangup(hungUp);
        for (Result result : Arrays.asList(accepted, refused, hungUp)) {
            assertEquals(JMRtcErrorCode.RTC_STATE_ERROR, result.code);
            assertTrue(result.desc, result.desc.endsWith("cur state is idle."));
        }
        // Signed out, the call is refused with another code; signing back in restores ME for the
        // rest of the test.
        JMRTCInternalUse.signOut();
        assertEquals(871300, call(VIDEO, A).code);
        JMRTCInternalUse.signIn(ME);
        assertTrue(JMRTCInternalUse.getSentRequests().isEmpty());

        call(VIDEO, A);
        Result again = call(VIDEO, B);
        // While outgoing, a second call is refused as a state error that names the outgoing state.
        assertEquals(JMRtcErrorCode.RTC_STATE_ERROR, again.code);
        assertEquals(String.format(JMRtcErrorCode.RTC_STATE_ERROR_DESC, "TYPE_INVITE", "outgoing"), again.desc);

        // A accepts with no one left to invite, and the engine sees uid 555 join, so the call
        // connects.
        signal(TYPE_ACCEPT, A, Collections.<Long>emptyList(), uids(ME, A));
        engine().getEventHandler().onUserJoined(555, 0);
        settle();
        Result alreadyIn = new Result();
        client.invite(Arrays.asList(A), alreadyIn);
        assertEquals(JMRtcErrorCode.RTC_INVITE_USER_ALREADY_IN_ERROR, alreadyIn.code);
        assertEquals(String.format(JMRtcErrorCode.RTC_INVITE_USER_ALREADY_IN_ERROR_DESC, "a"), alreadyIn.desc);
        Result self = new Result();
        client.invite(Arrays.asList(ME), self);
        assertEquals(JMRtcErrorCode.RTC_INVITE_MYSELF_ERROR, self.code);
    }

    @Test
    public void aForeignInviteDuringACallIsAnsweredBusy() throws Exception {
        // A has joined and B is still invited when C, from channel 999, invites ME.
        connectedWith(555, A, B);
        String before = session.toString();
        int sentBefore = sentSignaling().size();
        post(signaling(TYPE_INVITE, C, 999, "other", uids(ME, B, D), uids(C)));
        // The only signaling sent is one BUSY reply, and the session text and the state stay as
        // they were.
        assertEquals(Arrays.asList("BUSY [5] [4]"), sentSignaling().subList(sentBefore, sentSignaling().size()));
        assertEquals(before, session.toString());
        assertEquals("connected", state());
    }

    @Test
    public void statesTimeOut() throws Exception {
        init();
        call(VIDEO, A);
        // The outgoing time-out is 90 seconds: still outgoing at 89, ended at 90.
        advance(89);
        assertEquals("outgoing", state());
        advance(1);
        // The invitee's own 90 s may run out first and take it off the cancel's invitees.
        assertTrue(sentSignaling().get(1), sentSignaling().get(1).matches("CANCEL \\[2?\\] \\[1\\]"));
        assertTrue(events.toString(), events.contains("error " + JMRtcErrorCode.RTC_TIMEOUT_ERROR));
        assertEquals("idle", state());

        events.clear();
        // An invite left unanswered for 60 seconds is cancelled by this side, logged as a
        // time-out, and the state returns to idle.
        post(signaling(TYPE_INVITE, A, 77, "k", uids(ME), uids(A)));
        advance(60);
        assertEquals("CANCEL [1] [2]", sentSignaling().get(2));
        assertEquals(Arrays.asList("invited", "error " + JMRtcErrorCode.RTC_TIMEOUT_ERROR), events);
        assertEquals("idle", state());

        // Accepted, but nobody else joins the channel within 30 s.
        events.clear();
        call(VIDEO, A);
        signal(TYPE_ACCEPT, A, Collections.<Long>emptyList(), uids(ME, A));
        // After the accept the state waits in connecting, although the connected event has already
        // fired.
        assertEquals("connecting", state());
        advance(30);
        assertEquals(Arrays.asList("outgoing", "connected", "error " + JMRtcErrorCode.RTC_TIMEOUT_ERROR, "disconnected hangup"), events);
        assertEquals("idle", state());

        // An invitee that nobody renews is dropped after 90 s; the call goes on.
        client.releaseEngine();
        events.clear();
        connectedWith(555, A, B);
        assertEquals(new HashSet<Long>(uids(B)), session.getInvitingUids());
        // B's 90 seconds end with an offline cancel and an empty inviting set, while A keeps the
        // call connected.
        advance(90);
        assertTrue(events.toString(), events.contains("offline b cancel"));
        assertEquals(Collections.<Long>emptySet(), session.getInvitingUids());
        assertEquals("connected", state());
    }
}
