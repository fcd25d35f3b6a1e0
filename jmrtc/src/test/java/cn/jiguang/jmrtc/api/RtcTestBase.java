/*
 * Gives JMRtcClient tests a shared world: each test starts with a fresh signed-in user ME, four
 * known peers, a new app key registered on a local engine-info HTTP server whose URL goes into a
 * system property, and granted audio and camera permissions. Tests drive the client through init,
 * call and accept, inject peer signaling and channel-uid envelopes as IM notification events, then
 * check the listener's event log and the requests the client sent. Work runs on Android loopers
 * under Robolectric, so each helper settles the loopers before results are read.
 */
package cn.jiguang.jmrtc.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.jmrtc.network.request.engine.EngineInfoRequest;
import cn.jiguang.jmrtc.proto.RtcMessages.ChannelMemberInfo;
import cn.jiguang.jmrtc.proto.RtcMessages.ChannelUidInfo;
import cn.jiguang.jmrtc.proto.envelope.Payload;
import cn.jiguang.jmrtc.proto.envelope.RtcEnvelope;
import cn.jiguang.jmrtc.proto.signaling.RtcMediaType;
import cn.jiguang.jmrtc.proto.signaling.RtcSignalingType;
import cn.jiguang.jmrtc.proto.signaling.SignalingInfo;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.jmrtc.EngineInfoServer;
import cn.jpush.im.android.api.jmrtc.JMRTCInternalUse;
import cn.jpush.im.android.api.jmrtc.JMRtcNotificationEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import io.agora.rtc.RtcEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Drives JMRtcClient as an app does, with the stand-ins playing the IM server and the far end.
 * Listener callbacks are recorded as short lines such as "offline a refuse".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RtcTestBase {
    /**
     * User ids 1 to 5 become the uids in signaling envelopes and in the lists that uids() builds.
     */
    static final UserInfo ME = new UserInfo(1, "me");
    static final UserInfo A = new UserInfo(2, "a");
    static final UserInfo B = new UserInfo(3, "b");
    static final UserInfo C = new UserInfo(4, "c");
    static final UserInfo D = new UserInfo(5, "d");
    static final String APP_ID = "engine-app";
    static final String[] PERMISSIONS = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};

    final JMRtcClient client = JMRtcClient.getInstance();
    /**
     * Synchronized because listener callbacks may arrive from the library's looper threads;
     * awaitEvent holds this list's lock while iterating, as a synchronized list requires.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set by onCallOutgoing or onCallInviteReceived; signal() reads the channel id and key from
     * it, so one of those callbacks must have fired first.
     */
    volatile JMRtcSession session;
    volatile SurfaceView localView;
    volatile SurfaceView remoteView;
    EngineInfoServer server;
    String appKey;

    final JMRtcListener listener = new JMRtcListener() {
        public void onEngineInitComplete(int errCode, String desc) {
            events.add("init " + errCode + " " + desc);
        }

        public void onCallOutgoing(JMRtcSession jmRtcSession) {
            session = jmRtcSession;
            events.add("outgoing");
        }

        public void onCallInviteReceived(JMRtcSession jmRtcSession) {
            session = jmRtcSession;
            events.add("invited");
        }

        public void onCallOtherUserInvited(UserInfo inviter, List<UserInfo> invitees, JMRtcSession rtcSession) {
            events.add("otherInvited " + inviter.getUserName() + " " + names(invitees));
        }

        public void onCallConnected(JMRtcSession jmRtcSession, SurfaceView localSurfaceView) {
            localView = localSurfaceView;
            events.add("connected");
        }

        public void onCallMemberJoin(UserInfo userInfo, SurfaceView remoteSurfaceView) {
            remoteView = remoteSurfaceView;
            events.add("join " + userInfo.getUserName());
        }

        public void onCallMemberOffline(UserInfo userInfo, JMRtcClient.DisconnectReason reason) {
            events.add("offline " + userInfo.getUserName() + " " + reason);
        }

        public void onCallDisconnected(JMRtcClient.DisconnectReason reason) {
            events.add("disconnected " + reason);
        }

        public void onCallError(int errCode, String desc) {
            events.add("error " + errCode);
        }

        public void onPermissionNotGranted(String[] permissionNotGranted) {
            events.add("permissions " + Arrays.toString(permissionNotGranted));
        }

        public void onRemoteVideoMuted(UserInfo userInfo, boolean isVideoMuted) {
            events.add("muted " + userInfo.getUserName() + " " + isVideoMuted);
        }
    };

    /** A BasicCallback that keeps what it got. */
    static class Result extends BasicCallback {
        /**
         * -1 means no answer yet, since 0 is the success status.
         */
        volatile int code = -1;
        volatile String desc;

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            code = responseCode;
            desc = responseMessage;
        }
    }

    @Before
    public void setUpWorld() throws Exception {
        // Must come before signIn and addUser, because reset clears the users and the sign-in.
        JMRTCInternalUse.reset();
        JMRTCInternalUse.setApplicationContext(RuntimeEnvironment.getApplication());
        JMRTCInternalUse.signIn(ME);
        for (UserInfo user : Arrays.asList(A, B, C, D)) {
            JMRTCInternalUse.addUser(user);
        }
        // A new app key each test, so that no test reads an app id that another one cached.
        appKey = "app-key-" + UUID.randomUUID();
        // Only this key is registered below, so a request carrying any other key gets 403 from the
        // server.
        JCoreInterface.setAppKey(appKey);
        server = new EngineInfoServer();
        server.register(appKey, APP_ID);
        // Points the engine-info request at this test's server on its free loopback port.
        System.setProperty(EngineInfoRequest.URL_PROPERTY, server.getUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @After
    public void tearDownWorld() {
        // Hangs up only a live session, and settles so the hangup's requests and callbacks finish
        // before the engine is released.
        if (null != client.getSession()) {
            client.hangup(null);
            settle();
        }
        client.releaseEngine();
        // A stop delay of 0 closes the server at once.
        server.stop();
    }

    /** Runs what is due on the main looper and on the library's own looper threads. */
    static void settle() {
        // Four rounds because work run on one looper can post to another, e.g. a request sent from
        // a library looper is answered on the main looper, whose callback may post back.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper was already idled above in this round.
                if (looper != Looper.getMainLooper()) {
                    idle(looper);
                }
            }
        }
    }

    private static void idle(Looper looper) {
        // Up to 200 tries about 1 ms apart; idle throws while the looper is not yet looping or is
        // quitting, and the loop gives up early once the thread has died.
        for (int tries = 0; tries < 200 && looper.getThread().isAlive(); tries++) {
            try {
                shadowOf(looper).idle();
                return;
            } catch (RuntimeException startingOrEnding) {
                // Not looping yet, or quitting: wait for either.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * idleFor moves the main looper's clock forward and runs its tasks that fall due, such as
     * delayed timeouts; the other loopers are only settled afterwards.
     */
    static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    void awaitEvent(String prefix) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep, so about 10 seconds plus settle time before
        // failing; matching is by prefix, so "init " matches any error code and description.
        for (int i = 0; i < 1000; i++) {
            settle();
            boolean found = false;
            synchronized (events) {
                for (String event : events) {
                    found |= event.startsWith(prefix);
                }
            }
            if (found) {
                // Settles once more so work posted by the matching callback finishes before the
                // test goes on.
                settle();
                return;
            }
            Thread.sleep(10);
        }
        fail("no event " + prefix + " in " + events);
    }

    void init() throws InterruptedException {
        client.initEngine(listener);
        awaitEvent("init ");
    }

    Result call(JMSignalingMessage.MediaType mediaType, UserInfo... callees) {
        Result result = new Result();
        client.call(Arrays.asList(callees), mediaType, result);
        // The request's answer is posted to the main looper, so without settling the Result would
        // still hold code -1.
        settle();
        return result;
    }

    /** The current state's name, read from the error that accept gives outside incoming. */
    String state() {
        Result result = new Result();
        client.accept(result);
        // Reads desc right after accept returns and keeps the word before the final period, e.g.
        // "... cur state is idle." gives "idle"; a desc that does not match comes back whole.
        return result.desc.replaceAll(".*cur state is (\\w+)\\.$", "$1");
    }

    static RtcEngine engine() {
        return RtcEngine.getCurrent();
    }

    static String names(List<UserInfo> users) {
        List<String> names = new ArrayList<String>();
        for (UserInfo user : users) {
            names.add(user.getUserName());
        }
        // Sorted so the event line does not depend on the order in which invitees are listed.
        Collections.sort(names);
        return names.toString();
    }

    static List<Long> uids(UserInfo... users) {
        List<Long> uids = new ArrayList<Long>();
        for (UserInfo user : users) {
            uids.add(user.getUserID());
        }
        return uids;
    }

    static void post(RtcEnvelope envelope) {
        JMessageClient.postEvent(new JMRtcNotificationEvent(envelope.toByteString()));
        settle();
    }

    /** Posts a signaling message from a peer in the session's channel. */
    void signal(JMSignalingMessage.SignalingType type, UserInfo from, List<Long> inviting, List<Long> joined) {
        // The channel id and key are those the server answer gave the session.
        post(signaling(type, from, session.getChannelId(), session.getChannelKey(), inviting, joined));
    }

    static RtcEnvelope signaling(JMSignalingMessage.SignalingType type, UserInfo from, long channelId, String key,
                                 List<Long> inviting, List<Long> joined) {
        // The media type is always VIDEO, whatever the call was; the signaling type is looked up
        // by its code, so a code with no matching RtcSignalingType gives null and the protobuf
        // setter throws.
        SignalingInfo info = SignalingInfo.newBuilder().setFromUid(from.getUserID())
                .setMediaType(RtcMediaType.VIDEO).setSignalingType(RtcSignalingType.forNumber(type.getCode()))
                .addAllInvitingUids(inviting).addAllJoinedUids(joined)
                .setChannelKey(ByteString.copyFromUtf8(key)).setChannelId(channelId).build();
        // cmd 1 marks a signaling envelope, the same value sentSignaling filters on.
        return RtcEnvelope.newBuilder().setCmd(1).setPayload(Payload.newBuilder().setSignaling(info)).build();
    }

    /**
     * Tells the client which channel uid one IM user has in the given channel, posted as a cmd 4
     * envelope.
     */
    static void channelUid(long channelId, UserInfo user, int channelUid) {
        ChannelUidInfo info = ChannelUidInfo.newBuilder().setChannelId(channelId).addMemberInfos(
                ChannelMemberInfo.newBuilder().setImUid(user.getUserID()).setChannelUid(channelUid)).build();
        post(RtcEnvelope.newBuilder().setCmd(4).setPayload(Payload.newBuilder().setChannelUidInfo(info)).build());
    }

    static List<RtcEnvelope> sent() throws InvalidProtocolBufferException {
        List<RtcEnvelope> envelopes = new ArrayList<RtcEnvelope>();
        // Every request recorded since reset, oldest first; parseFrom throws if one is not an
        // RtcEnvelope.
        for (ByteString request : JMRTCInternalUse.getSentRequests()) {
            envelopes.add(RtcEnvelope.parseFrom(request));
        }
        return envelopes;
    }

    /** The signaling messages sent so far, each as "TYPE [inviting] [joined]". */
    static List<String> sentSignaling() throws InvalidProtocolBufferException {
        List<String> messages = new ArrayList<String>();
        for (RtcEnvelope envelope : sent()) {
            if (1 == envelope.getCmd()) {
                SignalingInfo info = envelope.getPayload().getSignaling();
                List<Long> inviting = new ArrayList<Long>(info.getInvitingUidsList());
                List<Long> joined = new ArrayList<Long>(info.getJoinedUidsList());
                // Sorted so expected strings are fixed, e.g. inviting uids 3 and 2 print as [2,
                // 3].
                Collections.sort(inviting);
                Collections.sort(joined);
                messages.add(info.getSignalingType() + " " + inviting + " " + joined);
            }
        }
        return messages;
    }

    /** A video call from ME to the callees, accepted by the first, who joins the channel as uid. */
    void connectedWith(int channelUid, UserInfo... callees) throws InterruptedException {
        init();
        call(JMSignalingMessage.MediaType.VIDEO, callees);
        // A copy, so removing the accepter leaves the session's own list unchanged; the user id is
        // boxed to Long, so remove takes the object overload and not an index.
        List<Long> inviting = new ArrayList<Long>(session.getInvitingUids());
        inviting.remove(callees[0].getUserID());
        // The accept names ME and the first callee as joined and the other callees as still
        // invited.
        signal(JMSignalingMessage.SignalingType.TYPE_ACCEPT, callees[0], inviting, uids(ME, callees[0]));
        // Fires the engine handler as if the first callee joined the media channel under
        // channelUid; the cmd 4 envelope after it links that channel uid to the IM user.
        engine().getEventHandler().onUserJoined(channelUid, 0);
        settle();
        channelUid(session.getChannelId(), callees[0], channelUid);
    }
}
