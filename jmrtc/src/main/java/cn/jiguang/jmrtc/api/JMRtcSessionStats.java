package cn.jiguang.jmrtc.api;

import com.google.gson.annotations.Expose;

public class JMRtcSessionStats {
    /**
     * 本次通话持续时长
     */
    @Expose
    public int totalDuration;

    /**
     * Total number of bytes transmitted.
     */
    @Expose
    public int txBytes;

    /**
     * Total number of bytes received.
     */
    @Expose
    public int rxBytes;

    /**
     * The outgoing bitrate (kbps).
     */
    @Expose
    public int txKBitRate;

    /**
     * The incoming bitrate (kbps).
     */
    @Expose
    public int rxKBitRate;

    /**
     *  The network quality of the last mile.
     */
    @Expose
    public int lastmileQuality;

    /**
     * The total CPU usage.
     */
    @Expose
    public int cpuTotalUsage;

    /**
     * The app's CPU usage.
     */
    @Expose
    public int cpuAppUsage;


    @Override
    public String toString() {
        return "JMRtcSessionStats{" +
                "totalDuration=" + totalDuration +
                ", txBytes=" + txBytes +
                ", rxBytes=" + rxBytes +
                ", txKBitRate=" + txKBitRate +
                ", rxKBitRate=" + rxKBitRate +
                ", lastmileQuality=" + lastmileQuality +
                ", cpuTotalUsage=" + cpuTotalUsage +
                ", cpuAppUsage=" + cpuAppUsage +
                '}';
    }
}
