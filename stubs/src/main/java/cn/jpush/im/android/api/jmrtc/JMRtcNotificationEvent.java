// Stand-in for the IM SDK, which the app brings; see README.md.
package cn.jpush.im.android.api.jmrtc;

import com.google.protobuf.ByteString;

/**
 * Stand-in for the IM SDK's event that carries an rtc push from the server.
 */
public class JMRtcNotificationEvent {
    private final ByteString rtcData;

    public JMRtcNotificationEvent(ByteString rtcData) {
        this.rtcData = rtcData;
    }

    public ByteString getRtcData() {
        return rtcData;
    }
}
