package cn.jiguang.jmrtc.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.jiguang.jmrtc.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its states on a HandlerThread of its own. Messages go one at a time to the current state's
 * processMessage. A transitionTo made while a state handles a message or enters takes effect when
 * that call returns: the old state exits, then the new one enters.
 */
public class StateMachine {
    private final String name;
    private final HandlerThread thread;
    private final Handler handler;
    private final List<IState> states = new ArrayList<IState>();
    private IState initialState;
    private IState destState;
    private volatile IState currentState;
    private volatile Message currentMessage;
    private boolean debug = false;

    protected StateMachine(String name) {
        this.name = name;
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void addState(IState state) {
        states.add(state);
    }

    public void setInitialState(IState state) {
        initialState = state;
    }

    /**
     * Enters the initial state on the machine's thread.
     */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentState = initialState;
                if (debug) {
                    Logger.debug(name, "start in " + initialState.getStateName());
                }
                initialState.enter();
                performTransitions();
            }
        });
    }

    /**
     * Ends the machine's thread; messages still queued are dropped.
     */
    public void quit() {
        thread.quit();
    }

    public void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what));
    }

    public void sendMessage(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public void sendMessageDelayed(int what, long delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what), delayMillis);
    }

    public void sendMessageDelayed(int what, Object obj, long delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis);
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    /**
     * Asks for a move to state once the current processMessage or enter returns.
     */
    public void transitionTo(IState state) {
        destState = state;
    }

    public IState getCurrentState() {
        return currentState;
    }

    public String getCurrentStateName() {
        IState state = currentState;
        return null == state ? null : state.getStateName();
    }

    /**
     * The message being handled, or the last one handled. It is a copy, so it outlives the
     * looper's recycling of the original.
     */
    public Message getCurrentMessage() {
        return currentMessage;
    }

    private void dispatch(Message msg) {
        currentMessage = Message.obtain(msg);
        IState state = currentState;
        if (debug) {
            Logger.debug(name, "[" + state.getStateName() + "] process message what = " + msg.what + " obj = " + msg.obj);
        }
        if (!state.processMessage(currentMessage)) {
            Logger.warn(name, "unhandled message in " + state.getStateName() + ". what = " + msg.what + " obj = " + msg.obj);
        }
        performTransitions();
    }

    private void performTransitions() {
        while (null != destState) {
            IState dest = destState;
            destState = null;
            if (debug) {
                Logger.debug(name, "transition " + currentState.getStateName() + " -> " + dest.getStateName());
            }
            currentState.exit();
            currentState = dest;
            dest.enter();
        }
    }
}
