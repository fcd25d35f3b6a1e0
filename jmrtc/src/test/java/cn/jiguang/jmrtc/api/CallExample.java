/*
 * Walks one video call from init to release, printing each listener callback and each operation's
 * result rather than asserting anything. The IM-side user, the engine-info server and the granted
 * permissions are set up before initEngine, because init reads the app key, fetches the engine app
 * id and checks permissions. The far end's answers are then fed in by hand through post, the
 * engine's event handler and channelUid.
 */
package cn.jiguang.jmrtc.api;

import static cn.jiguang.jmrtc.api.RtcTestBase.channelUid;
import static cn.jiguang.jmrtc.api.RtcTestBase.post;
import static cn.jiguang.jmrtc.api.RtcTestBase.settle;
import static cn.jiguang.jmrtc.api.RtcTestBase.signaling;

import android.view.SurfaceView;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.jmrtc.network.request.engine.EngineInfoRequest;
import cn.jpush.im.android.api.jmrtc.EngineInfoServer;
import cn.jpush.im.android.api.jmrtc.JMRTCInternalUse;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;
import io.agora.rtc.RtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One short video call as an app makes it, with the stand-ins as the IM SDK, its servers and the
 * far end. Run it with the README's example command; it prints each step and every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    /**
     * Counted down by onEngineInitComplete, because init reports on another thread. The wait gives
     * up after 10 seconds whether or not init has finished.
     */
    private final CountDownLatch initDone = new CountDownLatch(1);

    private final JMRtcListener listener = new JMRtcListener() {
        public void onEngineInitComplete(int errCode, String desc) {
            System.out.println("onEngineInitComplete(" + errCode + ", " + desc + ")");
            initDone.countDown();
        }

        public void onCallOutgoing(JMRtcSession session) {
            System.out.println("onCallOutgoing(" + session + ")");
        }

        public void onCallInviteReceived(JMRtcSession session) {
            System.out.println("onCallInviteReceived(" + session + ")");
        }

        public void onCallOtherUserInvited(UserInfo inviter, List<UserInfo> invitees, JMRtcSession session) {
            System.out.println("onCallOtherUserInvited(" + inviter + ", " + invitees + ")");
        }

        public void onCallConnected(JMRtcSession session, SurfaceView localView) {
            System.out.println("onCallConnected(" + session + ", local view " + localView + ")");
        }

        public void onCallMemberJoin(UserInfo user, SurfaceView remoteView) {
            System.out.println("onCallMemberJoin(" + user + ", view " + remoteView + ")");
        }

        public void onCallMemberOffline(UserInfo user, JMRtcClient.DisconnectReason reason) {
            System.out.println("onCallMemberOffline(" + user + ", " + reason + ")");
        }

        public void onCallDisconnected(JMRtcClient.DisconnectReason reason) {
            System.out.println("onCallDisconnected(" + reason + ")");
        }

        public void onCallError(int errCode, String desc) {
            System.out.println("onCallError(" + errCode + ", " + desc + ")");
        }

        public void onPermissionNotGranted(String[] permissions) {
            System.out.println("onPermissionNotGranted(" + Arrays.toString(permissions) + ")");
        }

        public void onRemoteVideoMuted(UserInfo user, boolean muted) {
            System.out.println("onRemoteVideoMuted(" + user + ", " + muted + ")");
        }
    };

    /**
     * Makes a callback that prints the operation's name with its code and description, so results
     * appear in order among the listener's lines.
     */
    private static BasicCallback printing(final String what) {
        return new BasicCallback() {
            @Override
            public void gotResult(int code, String desc) {
                System.out.println(what + " result: " + code + " " + desc);
            }
        };
    }

    @Test
    public void videoCall() throws Exception {
        // 1. The IM SDK: a signed-in user, two more users, the context and the app key.
        UserInfo me = new UserInfo(1, "alice");
        UserInfo bob = new UserInfo(2, "bob");
        UserInfo carol = new UserInfo(3, "carol");
        JMRTCInternalUse.signIn(me);
        JMRTCInternalUse.addUser(bob);
        JMRTCInternalUse.addUser(carol);
        JMRTCInternalUse.setApplicationContext(RuntimeEnvironment.getApplication());
        // Must match the key registered on the server below, or the app id fetch fails.
        JCoreInterface.setAppKey("example-app-key");

        // 2. The engine-info server, and the setting that points the library at it.
        EngineInfoServer server = new EngineInfoServer();
        server.register("example-app-key", "example-engine-app-id");
        // EngineInfoRequest reads this property on each fetch; left unset, init fails as a network
        // error.
        System.setProperty(EngineInfoRequest.URL_PROPERTY, server.getUrl());

        // 3. The user grants the permissions.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.RECORD_AUDIO", "android.permission.CAMERA");

        // 4. Init.
        JMRtcClient client = JMRtcClient.getInstance();
        // The listener receives every callback for the rest of the run.
        client.initEngine(listener);
        initDone.await(10, TimeUnit.SECONDS);
        settle();

        // 5. Call bob.
        client.call(Arrays.asList(bob), JMSignalingMessage.MediaType.VIDEO, printing("call"));
        settle();
        // Read after settle, so the session already holds the channel id and key that the far
        // end's accept must carry.
        JMRtcSession session = client.getSession();
        System.out.println("session: " + session);

        // 6. The far end: bob accepts, joins the media channel, and the server maps his channel uid.
        post(signaling(JMSignalingMessage.SignalingType.TYPE_ACCEPT, bob, session.getChannelId(),
                session.getChannelKey(), Arrays.<Long>asList(), Arrays.asList(1L, 2L)));
        // The accept lists no one still invited, and uids 1 and 2 (alice and bob) as joined. The
        // engine then sees uid 4242 join the channel, and channelUid ties that uid to bob so his
        // join can be reported with his user info.
        RtcEngine.getCurrent().getEventHandler().onUserJoined(4242, 0);
        settle();
        channelUid(session.getChannelId(), bob, 4242);

        // 7. Media controls.
        System.out.println("enableVideo(false): " + client.enableVideo(false));
        // Each control returns false while no engine exists; here init has made one.
        System.out.println("enableAudio(true): " + client.enableAudio(true));
        System.out.println("enableSpeakerphone(true): " + client.enableSpeakerphone(true));
        System.out.println("switchCamera(): " + client.switchCamera());
        // getVideoProfile below reads back what this sets.
        client.setVideoProfile(JMRtcClient.VideoProfile.Profile_480P);
        System.out.println("getVideoProfile(): " + client.getVideoProfile());

        // 8. Invite carol into the call.
        client.invite(Arrays.asList(carol), printing("invite"));
        settle();

        // 9. Hang up and release.
        client.hangup(printing("hangup"));
        settle();
        // After the hangup has settled, releaseEngine drops the engine; from then on the client
        // answers operations as not initialised.
        client.releaseEngine();
        server.stop();
    }
}
