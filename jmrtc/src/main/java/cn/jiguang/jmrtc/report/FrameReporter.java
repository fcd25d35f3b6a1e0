/*
 * Tracks the frame size of each remote video stream in a call and periodically sends a report
 * signal whose media type and video class come from the streams' combined area. reportFrame starts
 * a ReportTask on the main-looper Handler the first time it is called. The task runs at once, then
 * reposts itself every 10 seconds while it is still the current task. removeUser drops a stream,
 * and stop cancels the pending run and clears the singleton. The public methods lock the reporter,
 * and run takes the same lock before rescheduling.
 */
package cn.jiguang.jmrtc.report;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.jiguang.jmrtc.api.JMSignalingMessage;
import cn.jiguang.jmrtc.proto.signaling.VideoType;
import cn.jiguang.jmrtc.log.Logger;
import cn.jiguang.jmrtc.signaling.SignalingSender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 上报视频画面帧大小
 */

public class FrameReporter {

    private static final String TAG = FrameReporter.class.getSimpleName();
    private static FrameReporter instance;
    private boolean reporting = false;
    private Handler handler;
    private ReportTask reportTask;

    private FrameReporter() {
    }

    private class ReportTask implements Runnable {
        long callId;
        /**
         * A concurrent map because run iterates it without the reporter lock while the
         * synchronized methods may add or remove entries.
         */
        private Map<String, FrameUnit> frameUnits = new ConcurrentHashMap<>();
        //上次上报时间，本地时间
        long lastReportTime = SystemClock.elapsedRealtime();

        ReportTask(long callId) {
            this.callId = callId;
        }

        @Override
        public void run() {
            VideoType videoType = calcVideoType();
            JMSignalingMessage.MediaType mediaType;
            if (null == videoType) {
                mediaType = JMSignalingMessage.MediaType.AUDIO;
            } else {
                mediaType = JMSignalingMessage.MediaType.VIDEO;
            }
            long now = SystemClock.elapsedRealtime();
            long gap = now - lastReportTime;
            // Seconds since the previous report, floored at 10: a 23500 ms gap gives 23, and the
            // first run right after construction gives 10.
            int interval = (int) (gap / 1000) < 10 ? 10 : (int) (gap / 1000);
            SignalingSender.sendReportRequest(mediaType, callId, interval, videoType, null);
            lastReportTime = now;
            // Reschedules itself until stop drops this task.
            synchronized (FrameReporter.this) {
                // After stop clears reportTask, a run already in progress does not repost, so the
                // loop ends.
                if (reportTask == this) {
                    handler.postDelayed(this, 10_000);
                }
            }
        }

        /**
         * 根据各路视频占用的总面积判定类型:
         *
         * 面积和 < 640 * 360的SD
         *        <= 720 * 1280的HD
         * others 为HD+
         */
        private VideoType calcVideoType() {
            long total = 0;

            for (Map.Entry<String, FrameUnit> entry : frameUnits.entrySet()) {
                FrameUnit v = entry.getValue();
                total += v.area();
                Logger.debugDetail(TAG, "[calcVideoType] engine uid = " + entry.getKey() + " frameUnit = " + entry.getValue() + " totalFrame = " + total);
            }

            VideoType type;
            // With no video entries the type is null, which run reports as AUDIO.
            if (0 == total) {
                type = null;
            } else if (640 * 360 > total) {
                type = VideoType.SD;
            } else if (total <= 720 * 1280) {
                type = VideoType.HD;
            } else {
                type = VideoType.HDP;
            }
            Logger.debugDetail(TAG, "[calcVideoType] final type = " + type);
            return type;
        }

        //接收到某engine的视频帧
        private void onFrameReceived(String engineUid, FrameUnit frameUnit) {
            if (null != engineUid && null != frameUnit) {
                // A later frame from the same engine replaces its earlier size, so only the latest
                // size per engine counts.
                frameUnits.put(engineUid, frameUnit);
            }
            Logger.debug(TAG, "[onFrameReceived] engine uid = " + engineUid + " frame unit = " + frameUnit + " \n map = " + frameUnits);
        }

        //某个engine不再想看到视频
        private void onUserVideoDisabled(String engineUid) {
            if (null != engineUid) {
                frameUnits.remove(engineUid);
            }
            Logger.debug(TAG, "[onUserVideoDisabled] engine uid = " + engineUid + " \n map = " + frameUnits);
        }
    }

    public static synchronized FrameReporter getInstance() {
        if (null == instance) {
            instance = new FrameReporter();
        }
        return instance;
    }

    //开始上报
    public synchronized void start(long callId) {
        if (!reporting) {
            Logger.debugDetail(TAG, "[startReport]. report thread started");
            reporting = true;
            reportTask = new ReportTask(callId);
            handler = new Handler(Looper.getMainLooper());
            handler.post(reportTask);
        }
    }

    //结束上报
    public synchronized void stop() {
        reporting = false;
        if (null != handler) {
            handler.removeCallbacks(reportTask);
            reportTask = null;
            handler = null;
            // The next getInstance builds a fresh reporter, but callers holding this object can
            // still call start on it.
            instance = null;
        }
    }

    public synchronized void reportFrame(long callId, String engineUid, int width, int height) {
        if (!reporting) {
            // The callId is only used when reporting starts, so later calls with another callId
            // keep the original task's id.
            start(callId);
        }
        // Frames for engine uid "0" are not recorded.
        if (!"0".equals(engineUid)) {
            reportTask.onFrameReceived(engineUid, new FrameUnit(width, height));
        }
    }

    public synchronized void removeUser(String engineUid) {
        if (null != reportTask) {
            reportTask.onUserVideoDisabled(engineUid);
        }
    }


    private static class FrameUnit {
        int frameWidth;
        int frameHeight;

        private FrameUnit(int frameWidth, int frameHeight) {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
        }

        private int area() {
            return frameWidth * frameHeight;
        }

        @Override
        public String toString() {
            return "FrameUnit{" +
                    "frameWidth=" + frameWidth +
                    ", frameHeight=" + frameHeight +
                    '}';
        }
    }
}
