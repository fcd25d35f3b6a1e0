package cn.jiguang.jmrtc.statemachine;

import android.os.Message;

/**
 * A state of a StateMachine. enter and exit run when the machine moves into and out of it, and
 * processMessage handles each message while it is current, returning whether it did.
 */
public interface IState {
    void enter();

    void exit();

    boolean processMessage(Message msg);

    String getStateName();
}
