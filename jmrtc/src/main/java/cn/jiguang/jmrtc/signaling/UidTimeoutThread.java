/*
 * Expires uids that are not refreshed within a timeout, 90 seconds by default. Each tracked uid
 * has one delayed message (what 4, obj the stored Long) on a handler bound to this thread's
 * looper. addUid restarts a countdown, and removeUid, setUids and release cancel countdowns. When
 * a message fires, the uid is dropped, and unless it is the local user, the JMRtcListener is told
 * that the member went offline with reason cancel. The constructor starts the thread and the
 * handler exists only once onLooperPrepared runs, so uids recorded earlier are scheduled there.
 */
package cn.jiguang.jmrtc.signaling;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.jiguang.jmrtc.api.JMRtcClient;
import cn.jiguang.jmrtc.api.JMRtcListener;
import cn.jiguang.jmrtc.log.Logger;
import cn.jpush.im.android.api.jmrtc.JMRTCInternalUse;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class UidTimeoutThread extends HandlerThread {
    private static final String TAG = UidTimeoutThread.class.getSimpleName();
    /**
     * Countdown length in milliseconds.
     */
    private long timeout;
    private JMRtcListener listener;
    /**
     * Assigned on the looper thread and read from caller threads; null until the looper is
     * prepared.
     */
    private volatile TimeoutHandler handler;

    /**
     * uid 到期监听
     */
    interface UidExpiredListener {

        /**
         * uid到期处理
         *
         * @param uid uid
         */
        void onUidExpired(Long uid);
    }

    /**
     * uid映射，值为与键相同的 Long 实例。
     * Handler 按对象引用匹配消息，因此超时消息始终使用这里保存的实例。
     */
    private HashMap<Long, Long> uids = new HashMap<Long, Long>();

    /**
     * uid 到期监听
     */
    private UidExpiredListener expiredListener = null;

    public UidTimeoutThread(Set<Long> uids, JMRtcListener listener)
    {
        this(uids, listener, 1000 * 90);
    }

    UidTimeoutThread(Set<Long> uids, JMRtcListener listener, long timeout) {
        super(UidTimeoutThread.class.getSimpleName());
        if (null != uids) {
            for (Long uid : uids) {
                this.uids.put(uid, uid);
            }
        }
        this.listener = listener;
        this.timeout = timeout;
        // Until the looper is ready, handler stays null and timers are scheduled only in
        // onLooperPrepared.
        this.start();
    }

    @Override
    protected synchronized void onLooperPrepared() {
        this.handler = new TimeoutHandler();
        for (Long uid : this.uids.values()) {
            this.handler.removeMessages(4, uid);
            this.handler.sendMessageDelayed(this.handler.obtainMessage(4, uid), this.timeout);
        }
    }

    /**
     * 添加uid
     *
     * @param uid uid
     * @return 是否成功
     */
    public synchronized boolean addUid(Long uid) {
        // Returns false only for null; any other uid is tracked and its countdown restarted from
        // the full timeout.
        if (null == uid) {
            return false;
        }
        // Swaps in the stored instance so that removeMessages finds the pending message by
        // reference.
        uid = this.ensureUid(uid);
        if (null != this.handler) {
            this.handler.removeMessages(4, uid);
            this.handler.sendMessageDelayed(this.handler.obtainMessage(4, uid), this.timeout);
        }
        System.out.println("[addUid], uid = " + uid);
        return true;
    }

    /**
     * 设置uid
     *
     * @param uids 要设置的uids
     */
    public synchronized void setUids(Set<Long> uids) {
        // Null changes nothing, and an empty set cancels every countdown and forgets all uids.
        if (null == uids) {
            return;
        }
        if (uids.isEmpty()) {
            if (null != this.handler) {
                this.handler.removeMessages(4);
            }
            this.uids.clear();
            return;
        }
        // Uids already tracked keep their running countdown rather than restarting. Example: while
        // tracking {1, 2}, setUids({2, 3}) schedules 3, cancels and drops 1 without notifying the
        // listener, and leaves the timer of 2 as it was.
        for (Long uid : uids) {
            if (!this.uids.containsKey(uid)) {
                if (null != this.handler) {
                    this.handler.sendMessageDelayed(this.handler.obtainMessage(4, uid), this.timeout);
                }
                this.uids.put(uid, uid);
            }
        }

        // Works on a copy so that entries can be removed from uids during the loop.
        HashMap<Long, Long> copy = new HashMap<Long, Long>(this.uids);
        copy.keySet().removeAll(uids);
        for (Long uid : copy.values()) {
            if (null != this.handler) {
                this.handler.removeMessages(4, this.ensureUid(uid));
            }
            this.pollUid(uid);
        }
    }

    /**
     * 移除uid
     *
     * @param uid uid
     * @return 是否移除成功
     */
    public synchronized boolean removeUid(Long uid) {
        if (null == uid) {
            return false;
        }
        // The removed value is the stored instance, which is the one the pending message refers
        // to.
        uid = this.uids.remove(uid);
        if (null != uid && null != this.handler) {
            this.handler.removeMessages(4, uid);
        }
        return null != uid;
    }

    /**
     * 释放资源
     */
    public synchronized void release() {
        this.uids.clear();
        if (null != this.handler) {
            this.handler.removeMessages(4);
        }
        this.listener = null;
        // After quit the looper stops, so no further expiry callbacks run.
        this.quit();
    }

    /**
     * 获取uid
     * @return 只读的 uid 集合
     */
    public Set<Long> getUids() {
        // A live read-only view that reflects later changes and is read without the lock.
        return Collections.unmodifiableSet(this.uids.keySet());
    }

    private Long ensureUid(Long uid) {
        Long localUid = this.uids.get(uid);
        if (null == localUid) {
            this.uids.put(uid, uid);
            localUid = uid;
        }
        return localUid;
    }

    private Long pollUid(Long uid) {
        return this.uids.remove(uid);
    }

    class TimeoutHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    Logger.debugDetail(TAG, "uid time out message received . uid = " + msg.obj + " hashcode = " + msg.obj.hashCode());
                    // Holding the lock keeps expiry from interleaving with add, set or remove. If
                    // the uid was removed after this message was dequeued, pollUid returns null
                    // and nothing is reported.
                    synchronized (UidTimeoutThread.this) {
                        Long uid = pollUid((Long) msg.obj);
                        if (null != uid && null != expiredListener) {
                            expiredListener.onUidExpired(uid);
                        }
                        long myUID = JMRTCInternalUse.getMyUID();
                        // The local user's own uid expires silently, and a member is reported only
                        // when its UserInfo is in the cache.
                        if (null != uid && myUID != uid && null != listener) {
                            List<UserInfo> userInfos = JMRTCInternalUse.getUserInfosFromCache(Collections.singleton(uid));
                            if (null != userInfos && !userInfos.isEmpty()) {
                                listener.onCallMemberOffline(userInfos.get(0), JMRtcClient.DisconnectReason.cancel);
                            }
                        }
                    }
                    break;
            }
        }
    }
}
