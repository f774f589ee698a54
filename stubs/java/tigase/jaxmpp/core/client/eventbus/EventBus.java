// Stand-in for the jaxmpp event bus: handlers are kept per event class and called on the firing thread.
package tigase.jaxmpp.core.client.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    /** An event type; H is the handler interface it is dispatched to. */
    public abstract static class Event<H> {
    }

    public interface Dispatch<H> {
        void to(H handler) throws Exception;
    }

    private final Map<Class<?>, List<Object>> handlers = new ConcurrentHashMap<Class<?>, List<Object>>();

    public <H> void addHandler(Class<? extends Event<H>> type, H handler) {
        List<Object> list = handlers.get(type);
        if (list == null) {
            list = new CopyOnWriteArrayList<Object>();
            handlers.put(type, list);
        }
        list.add(handler);
    }

    /** A failing handler is logged and does not stop the others. */
    @SuppressWarnings("unchecked")
    public <H> void fire(Class<? extends Event<H>> type, Dispatch<H> dispatch) {
        List<Object> list = handlers.get(type);
        if (list == null) {
            return;
        }
        for (Object handler : list) {
            try {
                dispatch.to((H) handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
