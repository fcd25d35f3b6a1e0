// Stand-in for the IM SDK, which the app brings; see README.md.
package cn.jpush.im.android.api.jmrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the IM SDK's internal entry that the rtc library uses: the signed-in user, the
 * users it knows, the application context, and the IM server that rtc requests go to.
 *
 * The server part keeps every request for the app (or a test) to read and answers status 0 on the
 * main thread. A signaling request (envelope cmd 1) is answered with its envelope carrying the
 * call's channel: an invite without a channel id gets a new channel id and key, any other keeps
 * its own.
 */
public class JMRTCInternalUse {
    /** Status of a user lookup in which none of the uids is known. */
    public static final int USER_NOT_EXIST = 404;

    // Field numbers of the rtc envelope, its payload and the signaling info.
    private static final int ENVELOPE_CMD = 1;
    private static final int ENVELOPE_PAYLOAD = 2;
    private static final int PAYLOAD_SIGNALING = 1;
    private static final int SIGNALING_TYPE = 3;
    private static final int SIGNALING_CHANNEL_KEY = 6;
    private static final int SIGNALING_CHANNEL_ID = 7;
    private static final long CMD_SIGNALING = 1;
    private static final long TYPE_INVITE = 1;

    private static volatile Context applicationContext;
    private static volatile UserInfo myInfo;
    private static final Map<Long, UserInfo> users = new ConcurrentHashMap<Long, UserInfo>();
    private static final List<ByteString> sentRequests = new CopyOnWriteArrayList<ByteString>();
    private static final AtomicLong lastChannelId = new AtomicLong(System.currentTimeMillis());

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /**
     * Signs the user in; the user becomes known too.
     */
    public static void signIn(UserInfo user) {
        addUser(user);
        myInfo = user;
    }

    public static void signOut() {
        myInfo = null;
    }

    /**
     * Makes a user known to lookups.
     */
    public static void addUser(UserInfo user) {
        users.put(user.getUserID(), user);
    }

    /**
     * The rtc requests sent so far, oldest first.
     */
    public static List<ByteString> getSentRequests() {
        return sentRequests;
    }

    /**
     * Forgets the users, the sign-in and the requests sent.
     */
    public static void reset() {
        users.clear();
        sentRequests.clear();
        myInfo = null;
    }

    /**
     * The signed-in user's id, 0 while nobody is signed in.
     */
    public static long getMyUID() {
        UserInfo me = myInfo;
        return null == me ? 0 : me.getUserID();
    }

    public static List<UserInfo> getUserInfosFromCache(Collection<Long> uids) {
        List<UserInfo> found = new ArrayList<UserInfo>();
        for (Long uid : uids) {
            UserInfo user = users.get(uid);
            if (null != user) {
                found.add(user);
            }
        }
        return found;
    }

    /**
     * Answers status 0 with the known users among the uids, or an error when none is known.
     */
    public static void getUserInfos(Collection<Long> uids, GetUserInfoListCallback callback) {
        List<UserInfo> found = getUserInfosFromCache(uids);
        if (found.isEmpty()) {
            callback.gotResult(USER_NOT_EXIST, "user not exist", null);
        } else {
            callback.gotResult(0, "ok", found);
        }
    }

    public static void doCompleteCallBackToUser(Object callback, int status, String desc) {
        doCompleteCallBackToUser(callback, status, desc, null);
    }

    @SuppressWarnings("unchecked")
    public static void doCompleteCallBackToUser(Object callback, int status, String desc, Object value) {
        if (callback instanceof BasicCallback) {
            ((BasicCallback) callback).gotResult(status, desc);
        } else if (callback instanceof RequestCallback) {
            ((RequestCallback<Object>) callback).gotResult(status, desc, value);
        }
    }

    public static void sendRtcRequest(ByteString data, boolean needResponse, final RequestCallback<ByteString> callback) {
        sentRequests.add(data);
        ByteString answer = ByteString.EMPTY;
        try {
            answer = answer(data);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        if (null != callback) {
            // Answered later, on the main thread, as a server's answer arrives.
            final ByteString response = answer;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, "ok", response);
                }
            });
        }
    }

    private static ByteString answer(ByteString data) throws InvalidProtocolBufferException {
        UnknownFieldSet envelope = UnknownFieldSet.parseFrom(data);
        if (!envelope.hasField(ENVELOPE_CMD) || CMD_SIGNALING != envelope.getField(ENVELOPE_CMD).getVarintList().get(0)
                || !envelope.hasField(ENVELOPE_PAYLOAD)) {
            return ByteString.EMPTY;
        }
        UnknownFieldSet payload = UnknownFieldSet.parseFrom(envelope.getField(ENVELOPE_PAYLOAD).getLengthDelimitedList().get(0));
        UnknownFieldSet signaling = UnknownFieldSet.parseFrom(payload.getField(PAYLOAD_SIGNALING).getLengthDelimitedList().get(0));
        boolean isInvite = signaling.hasField(SIGNALING_TYPE)
                && TYPE_INVITE == signaling.getField(SIGNALING_TYPE).getVarintList().get(0);
        if (!isInvite || signaling.hasField(SIGNALING_CHANNEL_ID)) {
            return data;
        }
        signaling = signaling.toBuilder()
                .addField(SIGNALING_CHANNEL_ID, UnknownFieldSet.Field.newBuilder().addVarint(lastChannelId.incrementAndGet()).build())
                .addField(SIGNALING_CHANNEL_KEY, UnknownFieldSet.Field.newBuilder()
                        .addLengthDelimited(ByteString.copyFromUtf8(UUID.randomUUID().toString())).build())
                .build();
        payload = payload.toBuilder().addField(PAYLOAD_SIGNALING,
                UnknownFieldSet.Field.newBuilder().addLengthDelimited(signaling.toByteString()).build()).build();
        return envelope.toBuilder().addField(ENVELOPE_PAYLOAD,
                UnknownFieldSet.Field.newBuilder().addLengthDelimited(payload.toByteString()).build()).build().toByteString();
    }
}
