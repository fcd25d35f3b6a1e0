/*
 * Acts as a state that logs its entry and exit and reacts to one message kind. A message whose
 * what is -1 calls onTimeout and is reported as handled. Every other message returns false.
 * onTimeout only logs here and is protected, so subclasses can override it to act on a timeout.
 */
package cn.jiguang.jmrtc.state.handler;

import android.os.Message;

import cn.jiguang.jmrtc.log.Logger;
import cn.jiguang.jmrtc.state.StateHandler;

/**
 * 超时状态
 */
public class TimeoutStateHandler extends StateHandler {

    private static final String TAG = TimeoutStateHandler.class.getSimpleName();

    @Override
    public boolean processMessage(Message msg) {
        boolean handled = false;
        Logger.debugDetail(TAG, "processMessage invoked . cur state = " + getStateName() + " msg.what = "
                + msg.what + " msg.obj = " + msg.obj);
        // Only -1 is matched. For example, a message with what 3 falls to default, leaving handled
        // false.
        switch (msg.what) {
            // 超时消息
            case -1:
                onTimeout();
                handled = true;
                break;
            default:
                break;
        }
        // false tells the caller that this state did not consume the message.
        return handled;
    }

    @Override
    public void enter() {
        // The base class's enter runs before the log line, and exit follows the same order.
        super.enter();
        Logger.debugDetail(TAG, "enter invoked . cur state = " + getStateName());
    }

    @Override
    public void exit() {
        super.exit();
        Logger.debugDetail(TAG, "exit invoked . cur state = " + getStateName());
    }

    /**
     * 状态机超时回调
     */
    protected void onTimeout() {
        Logger.debugDetail(TAG, "onTimeout invoked . cur state = " + getStateName());
    }

}
