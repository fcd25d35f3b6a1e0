package cn.jiguang.jmrtc.api;

import static cn.jiguang.jmrtc.api.JMSignalingMessage.MediaType.VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.jmrtc.prefs.ConfigStore;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/**
 * One test a job that JMRtcClient offers.
 */
public class JMRtcClientTest extends RtcTestBase {

    @Test
    public void initFetchesTheAppIdCachesItAndCreatesTheEngine() throws Exception {
        init();
        assertEquals(Arrays.asList("init 0 ok"), events);
        assertEquals(APP_ID, engine().getAppId());
        assertEquals(APP_ID, ConfigStore.getAgoraAppId());
        assertEquals("idle", state());

        // With the server gone, a second init for the same app key runs on the cached app id.
        client.releaseEngine();
        server.stop();
        events.clear();
        init();
        assertEquals(Arrays.asList("init 0 ok"), events);
        assertEquals("idle", state());
    }

    @Test
    public void callSendsTheInviteAndGoesOutgoingInTheServersChannel() throws Exception {
        init();
        Result result = call(VIDEO, A, B);
        assertEquals(0, result.code);
        assertEquals(Arrays.asList("init 0 ok", "outgoing"), events);
        assertEquals(JMRtcSession.SessionRole.inviter, session.getSessionRole());
        assertEquals(new HashSet<Long>(uids(A, B)), session.getInvitingUids());
        assertEquals(new HashSet<Long>(uids(ME)), session.getJoinedMembers().keySet());
        assertEquals(VIDEO, session.getMediaType());
        assertNotEquals(0, session.getChannelId());
        assertNotNull(session.getChannelKey());
        assertEquals(Arrays.asList("INVITE [2, 3] [1]"), sentSignaling());
        assertEquals("outgoing", state());
    }
}
