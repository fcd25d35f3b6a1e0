// Stand-in for the IM SDK, which the app brings; see README.md.
package cn.jpush.im.android.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IM SDK's client: keeps the event receivers and delivers posted events to them.
 */
public class JMessageClient {
    private static final List<Object> receivers = new CopyOnWriteArrayList<Object>();

    public static void registerEventReceiver(Object receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public static void unRegisterEventReceiver(Object receiver) {
        receivers.remove(receiver);
    }

    /**
     * Delivers the event, as the IM SDK would, to the public onEvent method for its type of every
     * registered receiver.
     */
    public static void postEvent(Object event) {
        for (Object receiver : receivers) {
            for (Method method : receiver.getClass().getMethods()) {
                if ("onEvent".equals(method.getName()) && 1 == method.getParameterTypes().length
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(receiver, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
