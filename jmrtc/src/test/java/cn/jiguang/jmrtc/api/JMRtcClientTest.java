/*
 * Drives JMRtcClient through RtcTestBase. Each test inits, places or receives a call, and feeds
 * the far end through signaling posts, the engine's event handler and channel uid mappings.
 * Results are read from three places: the event log, the signaling the client sent (written as
 * type, still-invited uids, then joined uids), and the protobuf envelopes sent to the server.
 * advance moves the clock far enough to fire time-outs and reports.
 */
package cn.jiguang.jmrtc.api;

import static cn.jiguang.jmrtc.api.JMSignalingMessage.MediaType.AUDIO;
import static cn.jiguang.jmrtc.api.JMSignalingMessage.MediaType.VIDEO;
import static cn.jiguang.jmrtc.api.JMSignalingMessage.SignalingType.TYPE_ACCEPT;
import static cn.jiguang.jmrtc.api.JMSignalingMessage.SignalingType.TYPE_BUSY;
import static cn.jiguang.jmrtc.api.JMSignalingMessage.SignalingType.TYPE_CANCEL;
import static cn.jiguang.jmrtc.api.JMSignalingMessage.SignalingType.TYPE_HANGUP;
import static cn.jiguang.jmrtc.api.JMSignalingMessage.SignalingType.TYPE_INVITE;
import static cn.jiguang.jmrtc.api.JMSignalingMessage.SignalingType.TYPE_REFUSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.jmrtc.network.request.engine.EngineInfoRequest;
import cn.jiguang.jmrtc.prefs.ConfigStore;
import cn.jiguang.jmrtc.proto.envelope.RtcEnvelope;
import cn.jiguang.jmrtc.proto.signaling.ReportRequest;
import cn.jiguang.jmrtc.proto.signaling.SyncChannelUidRequest;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.jmrtc.EngineInfoServer;
import cn.jpush.im.android.api.jmrtc.JMRTCInternalUse;
import cn.jpush.im.android.api.model.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * One test a job that JMRtcClient offers.
 */
public class JMRtcClientTest extends RtcTestBase {

    @Test
    public void initFetchesTheAppIdCachesItAndCreatesTheEngine() throws Exception {
        // A first init fetches APP_ID, stores it in ConfigStore, hands it to the engine and ends
        // idle.
        init();
        assertEquals(Arrays.asList("init 0 ok"), events);
        assertEquals(APP_ID, engine().getAppId());
        assertEquals(APP_ID, ConfigStore.getAgoraAppId());
        assertEquals("idle", state());

        // With the server gone, a second init for the same app key runs on the cached app id.
        client.releaseEngine();
        // Stopping the server shows that the second init needs no fetch.
        server.stop();
        events.clear();
        init();
        assertEquals(Arrays.asList("init 0 ok"), events);
        assertEquals("idle", state());

        // A new app key whose fetch failed is fetched again, not run on the old key's app id.
        client.releaseEngine();
        JCoreInterface.setAppKey(appKey + "-new");
        events.clear();
        init();
        // The old server is stopped, so this fetch fails as a request error instead of reusing
        // APP_ID.
        assertEquals(Arrays.asList("init 872102 " + JMRtcErrorCode.FAILED_GET_AGORA_APPID_DESC), events);
        client.releaseEngine();
        // A new server under the new key lets the next init fetch again and use that key's app id.
        server = new EngineInfoServer();
        server.register(appKey + "-new", "engine-new");
        System.setProperty(EngineInfoRequest.URL_PROPERTY, server.getUrl());
        events.clear();
        init();
        assertEquals("engine-new", engine().getAppId());
    }

    @Test
    public void callSendsTheInviteAndGoesOutgoingInTheServersChannel() throws Exception {
        init();
        Result result = call(VIDEO, A, B);
        assertEquals(0, result.code);
        assertEquals(Arrays.asList("init 0 ok", "outgoing"), events);
        assertEquals(JMRtcSession.SessionRole.inviter, session.getSessionRole());
        // The session lists both invitees as inviting and only the caller as joined, the same two
        // lists the INVITE below carries.
        assertEquals(new HashSet<Long>(uids(A, B)), session.getInvitingUids());
        assertEquals(new HashSet<Long>(uids(ME)), session.getJoinedMembers().keySet());
        assertEquals(VIDEO, session.getMediaType());
        // The session carries a channel id and key before anyone accepts.
        assertNotEquals(0, session.getChannelId());
        assertNotNull(session.getChannelKey());
        assertEquals(Arrays.asList("INVITE [2, 3] [1]"), sentSignaling());
        assertEquals("outgoing", state());
    }

    @Test
    public void reinitAfterMissingPermissionsCompletesOnceGranted() throws Exception {
        // With both permissions denied, the listener first gets the list of missing ones, then
        // init's failure, and no engine is made.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        init();
        assertEquals(Arrays.asList("permissions [android.permission.RECORD_AUDIO, android.permission.CAMERA]",
                "init 872105 " + JMRtcErrorCode.INIT_ERROR_PERMISSION_NOT_GRANT_DESC), events);
        assertNull(engine());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        events.clear();
        // reinitEngine takes no listener; it reports through the one given to the first init.
        client.reinitEngine();
        awaitEvent("init ");
        assertEquals(Arrays.asList("init 0 ok"), events);
        assertEquals("idle", state());
    }

    @Test
    public void afterReleaseCallsReportNotInitialisedAndEventsReachNothing() throws Exception {
        init();
        // Released while the call's answer is on its way: the answer still completes the callback.
        Result inFlight = new Result();
        client.call(Arrays.asList(A), VIDEO, inFlight);
        client.releaseEngine();
        assertNull(engine());
        settle();
        assertEquals(0, inFlight.code);
        events.clear();
        // Cleared so that only requests made after release are counted below.
        JMRTCInternalUse.getSentRequests().clear();

        Result called = call(VIDEO, A);
        Result invited = new Result();
        client.invite(Arrays.asList(B), invited);
        Result accepted = new Result();
        client.accept(accepted);
        Result refused = new Result();
        client.refuse(refused);
        Result hungUp = new Result();
        client.hangup(hungUp);
        // Each operation answers LOCAL_HAVE_NOT_INIT with its description, where the idle state in
        // CallRulesTest answers with a state error.
        for (Result result : Arrays.asList(called, invited, accepted, refused, hungUp)) {
            assertEquals(JMRtcErrorCode.LOCAL_HAVE_NOT_INIT, result.code);
            assertEquals(JMRtcErrorCode.LOCAL_HAVE_NOT_INIT_DESC, result.desc);
        }
        assertFalse(client.enableVideo(true));
        assertNull(client.getSession());
        assertNull(client.getVideoProfile());

        // An invite that arrives after release produces no event and no reply.
        post(signaling(TYPE_INVITE, A, 77, "k", uids(ME), uids(A)));
        assertEquals(Collections.emptyList(), events);
        assertTrue(JMRTCInternalUse.getSentRequests().isEmpty());

        // Released in a connected call with B still invited and another join on its way: past
        // the report period and B's 90 s, that call neither reports nor calls back.
        connectedWith(555, A, B);
        engine().getEventHandler().onUserJoined(557, 0);
        client.releaseEngine();
        events.clear();
        JMRTCInternalUse.getSentRequests().clear();
        advance(95);
        assertEquals(Collections.emptyList(), events);
        assertTrue(JMRTCInternalUse.getSentRequests().isEmpty());

        // A new call reports under its own channel.
        connectedWith(556, C);
        // lastReport checks the channel of every report, and requests were cleared after the
        // released call, so every report found belongs to the new call.
        assertEquals("AUDIO 10 null", lastReport(session.getChannelId()));
    }

    @Test
    public void anIncomingInviteIsReportedWithItsInviter() throws Exception {
        init();
        post(signaling(TYPE_INVITE, A, 77, "k", uids(ME, B), uids(A)));
        assertEquals(Arrays.asList("init 0 ok", "invited"), events);
        // The receiver's session names A as inviter and uses the channel from the invite.
        assertEquals(JMRtcSession.SessionRole.invited, session.getSessionRole());
        assertEquals(A.getUserID(), session.getInviterUid());
        assertEquals(77, session.getChannelId());
        assertEquals(session, client.getSession());

        final List<UserInfo> inviter = new ArrayList<UserInfo>();
        // The callback has run by the time the assert below reads the list.
        session.getInviterUserInfo(new RequestCallback<UserInfo>() {
            @Override
            public void gotResult(int status, String desc, UserInfo userInfo) {
                inviter.add(userInfo);
            }
        });
        assertEquals(Arrays.asList(A), inviter);
    }

    @Test
    public void acceptJoinsTheChannelAndTheFarEndsJoinConnects() throws Exception {
        init();
        post(signaling(TYPE_INVITE, A, 77, "k77", uids(ME), uids(A)));
        Result accepted = new Result();
        client.accept(accepted);
        settle();
        assertEquals(0, accepted.code);
        // The accept lists no one still invited, and ME and A (uids 1 and 2) as joined.
        assertEquals("ACCEPT [] [1, 2]", sentSignaling().get(0));
        // The engine joins the channel named by the invite's channel id, with the invite's key.
        assertEquals("77", engine().getChannelName());
        assertEquals("k77", engine().getChannelKey());
        // connected is reported at the accept together with the local view, while the state stays
        // connecting until a remote uid joins.
        assertEquals(Arrays.asList("init 0 ok", "invited", "connected"), events);
        assertNotNull(localView);
        assertEquals("connecting", state());

        engine().getEventHandler().onUserJoined(555, 0);
        settle();
        assertEquals("connected", state());
        // The join event needs the uid mapping: only after channelUid ties 555 to A is "join a"
        // logged, with a remote view of its own.
        channelUid(77, A, 555);
        assertEquals("join a", events.get(3));
        assertNotNull(remoteView);
        assertNotEquals(localView, remoteView);
        assertEquals(Integer.valueOf(555), session.getJoinedMembers().get(A.getUserID()));
    }

    @Test
    public void refuseEndsTheIncomingCallAndANewCallCanBePlaced() throws Exception {
        init();
        post(signaling(TYPE_INVITE, A, 77, "k", uids(ME), uids(A)));
        Result refused = new Result();
        client.refuse(refused);
        settle();
        assertEquals(0, refused.code);
        // The refuse lists no one invited and only A, uid 2, as joined.
        assertEquals("REFUSE [] [2]", sentSignaling().get(0));
        assertEquals(Arrays.asList("init 0 ok", "invited", "disconnected refuse"), events);
        assertEquals("idle", state());

        // With the state back at idle, a new audio call goes out.
        assertEquals(0, call(AUDIO, B).code);
        assertEquals("outgoing", state());
    }

    @Test
    public void hangupEndsTheCallFromOutgoingAndFromConnected() throws Exception {
        init();
        call(VIDEO, A);
        Result hungUp = new Result();
        client.hangup(hungUp);
        settle();
        assertEquals(0, hungUp.code);
        // From outgoing, the hangup lists A as still invited and no one as joined.
        assertEquals("HANGUP [2] []", last(sentSignaling()));
        assertEquals("disconnected hangup", last(events));
        assertEquals("idle", state());

        client.releaseEngine();
        connectedWith(555, A);
        assertEquals("connected", state());
        hungUp = new Result();
        client.hangup(hungUp);
        settle();
        assertEquals(0, hungUp.code);
        // From connected, the hangup lists A as joined, and the engine's channel name is cleared
        // as it leaves.
        assertEquals("HANGUP [] [2]", last(sentSignaling()));
        assertNull(engine().getChannelName());
        assertEquals("disconnected hangup", last(events));
        assertEquals("idle", state());
    }

    @Test
    public void invitesDuringACallGrowTheSession() throws Exception {
        connectedWith(555, A);
        Result invited = new Result();
        client.invite(Arrays.asList(B), invited);
        settle();
        assertEquals(0, invited.code);
        // The INVITE lists B as invitee, and ME and A as joined.
        assertEquals("INVITE [3] [1, 2]", last(sentSignaling()));
        assertEquals(new HashSet<Long>(uids(B)), session.getInvitingUids());

        // A then invites B and C. Only C, who was not already pending, is reported, and both are
        // now inviting.
        signal(TYPE_INVITE, A, uids(B, C), uids(ME, A));
        assertEquals("otherInvited a [c]", last(events));
        assertEquals(new HashSet<Long>(uids(B, C)), session.getInvitingUids());
    }

    @Test
    public void membersThatLeaveAreReportedAndTheCallGoesOn() throws Exception {
        init();
        call(VIDEO, A, B, C, D);
        // Each refuse, busy and cancel removes one invitee and is reported offline with its
        // reason. D stays pending, so the call stays outgoing.
        signal(TYPE_REFUSE, A, uids(B, C, D), uids(ME));
        signal(TYPE_BUSY, B, uids(C, D), uids(ME));
        signal(TYPE_CANCEL, C, uids(D), uids(ME));
        assertEquals(Arrays.asList("offline a refuse", "offline b busy", "offline c cancel"), events.subList(2, 5));
        assertEquals("outgoing", state());

        // D accepts and two uids join; 556 is later mapped to A and 555 to D.
        signal(TYPE_ACCEPT, D, uids(), uids(ME, D));
        engine().getEventHandler().onUserJoined(555, 0);
        engine().getEventHandler().onUserJoined(556, 0);
        settle();
        signal(TYPE_ACCEPT, A, uids(), uids(ME, D, A));
        channelUid(session.getChannelId(), A, 556);
        channelUid(session.getChannelId(), D, 555);
        // D's hangup reports D offline with reason hangup. A leaving the engine as 556 is reported
        // with reason offline, and the call stays connected.
        signal(TYPE_HANGUP, D, uids(), uids(ME, A));
        assertEquals("offline d hangup", last(events));
        engine().getEventHandler().onUserOffline(556, 0);
        settle();
        assertEquals("offline a offline", last(events));
        assertEquals("connected", state());
    }

    @Test
    public void mediaControlsNeedAnEngineAndTheProfileIsUsedAtTheNextVideoJoin() throws Exception {
        // Each control returns false while no engine exists and true once init has made one.
        assertFalse(client.enableVideo(false));
        assertFalse(client.enableAudio(false));
        assertFalse(client.enableSpeakerphone(true));
        assertFalse(client.switchCamera());

        init();
        assertTrue(client.enableVideo(false));
        assertTrue(client.enableAudio(false));
        assertTrue(client.enableSpeakerphone(true));
        assertTrue(client.switchCamera());

        client.setVideoProfile(JMRtcClient.VideoProfile.Profile_720P);
        assertEquals(JMRtcClient.VideoProfile.Profile_720P, client.getVideoProfile());
        call(VIDEO, A);
        signal(TYPE_ACCEPT, A, uids(), uids(ME, A));
        // The 720P profile set before the call reaches the engine at the video join, as the value
        // checked here.
        assertEquals(50, engine().getVideoProfile());
    }

    @Test
    public void sessionQueriesGiveTheInvitingAndTheJoinedUsers() throws Exception {
        connectedWith(555, A, B, C);
        final List<String> found = new ArrayList<String>();
        RequestCallback<List<UserInfo>> collect = new RequestCallback<List<UserInfo>>() {
            @Override
            public void gotResult(int status, String desc, List<UserInfo> users) {
                found.add(status + " " + names(users));
            }
        };
        // Both queries answer with status 0: B and C as inviting, A and ME as joined.
        session.getInvitingUserInfos(collect);
        session.getJoiendMembers(collect);
        assertEquals(Arrays.asList("0 [b, c]", "0 [a, me]"), found);
    }

    @Test
    public void remoteVideoMutesAreReportedWithTheUser() throws Exception {
        connectedWith(555, A);
        // Both mute changes for uid 555 are reported with A's user, in order.
        engine().getEventHandler().onUserMuteVideo(555, true);
        engine().getEventHandler().onUserMuteVideo(555, false);
        assertEquals(Arrays.asList("muted a true", "muted a false"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void aLoginStateChangeEndsTheCall() throws Exception {
        connectedWith(555, A);
        // A logout event from the IM side hangs up, leaves the channel and returns to idle.
        JMessageClient.postEvent(new LoginStateChangeEvent(ME, "user_logout"));
        settle();
        assertEquals("disconnected hangup", last(events));
        assertNull(engine().getChannelName());
        assertEquals("idle", state());
    }

    @Test
    public void aLostConnectionEndsTheCall() throws Exception {
        connectedWith(555, A);
        // A lost engine connection ends the call and sends a HANGUP that lists A as joined.
        engine().getEventHandler().onConnectionLost();
        settle();
        assertEquals("disconnected hangup", last(events));
        assertEquals("HANGUP [] [2]", last(sentSignaling()));
        assertEquals("idle", state());
    }

    @Test
    public void framesAreReportedEveryTenSecondsByTheirSummedArea() throws Exception {
        connectedWith(555, A);
        long channelId = session.getChannelId();
        SyncChannelUidRequest sync = null;
        // The envelope with cmd 3 ties ME's uid to the channel; the last one found is kept.
        for (RtcEnvelope envelope : sent()) {
            if (3 == envelope.getCmd()) {
                sync = envelope.getPayload().getSyncChannelUid();
            }
        }
        assertEquals(channelId, sync.getChannelId());
        assertEquals(ME.getUserID(), sync.getUid());
        // Before any video frame, the first report counts 10 seconds of audio with no video type.
        assertEquals("AUDIO 10 null", lastReport(channelId));

        // The video type follows the summed area of each remote uid's latest size. 320×240 =
        // 76,800 gives SD, and 640×360 = 230,400 gives HD.
        engine().getEventHandler().onFirstRemoteVideoDecoded(555, 320, 240, 0);
        advance(10);
        assertEquals("VIDEO 10 SD", lastReport(channelId));
        engine().getEventHandler().onVideoSizeChanged(555, 640, 360, 0);
        advance(10);
        assertEquals("VIDEO 10 HD", lastReport(channelId));
        // 720×1280 = 921,600 still gives HD.
        engine().getEventHandler().onVideoSizeChanged(555, 720, 1280, 0);
        advance(10);
        assertEquals("VIDEO 10 HD", lastReport(channelId));
        // Adding uid 556 at 1×1 brings the sum to 921,601, one past the last HD case, and gives
        // HDP.
        engine().getEventHandler().onVideoSizeChanged(556, 1, 1, 0);
        advance(10);
        assertEquals("VIDEO 10 HDP", lastReport(channelId));
    }

    /**
     * Scans every sent envelope and asserts that each report (cmd 2) is for channelId. It returns
     * the last report as media type, use time and video type, with null for an unset video type,
     * or null when no report was sent.
     */
    private static String lastReport(long channelId) throws Exception {
        String report = null;
        for (RtcEnvelope envelope : sent()) {
            if (2 == envelope.getCmd()) {
                ReportRequest request = envelope.getPayload().getReport();
                assertEquals(channelId, request.getChannelId());
                report = request.getMediaType() + " " + request.getUseTime() + " " + (request.hasVideoType() ? request.getVideoType() : null);
            }
        }
        return report;
    }

    /**
     * Throws an index error on an empty list.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
