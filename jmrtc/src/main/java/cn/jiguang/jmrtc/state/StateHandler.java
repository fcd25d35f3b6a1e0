package cn.jiguang.jmrtc.state;

import android.os.Message;

import cn.jiguang.jmrtc.statemachine.IState;

/**
 * A state that does nothing on enter and exit and handles no message. Subclasses override what
 * they need, and give their own name.
 */
public class StateHandler implements IState {

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean processMessage(Message msg) {
        return false;
    }

    @Override
    public String getStateName() {
        return getClass().getSimpleName();
    }
}
