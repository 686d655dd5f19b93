/*
 * Maps each registered object to the handler methods found on its class at registration time, and
 * post walks that map. The search climbs the class and its superclasses and stops at java., javax.
 * and android. classes, so only app classes contribute handlers. Events are matched by runtime
 * type, so a handler whose parameter is a supertype or interface of the event receives it too. A
 * lock on the map guards it, and post works from a snapshot.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's event bus (one instance). A registered object receives each posted event in its
 * one-argument methods that are named onEvent or marked {@link Subscribe} and whose parameter
 * type the event is an instance of. Delivery is synchronous, on the posting thread.
 */
public class EventBus {
    private static final EventBus defaultInstance = new EventBus();

    /**
     * Keyed by the subscriber through equals and hashCode, in registration order, which is also
     * the delivery order. Each handler list is computed once and never modified afterwards.
     */
    private final Map<Object, List<Method>> subscribers = new LinkedHashMap<>();

    public static EventBus getDefault() {
        return defaultInstance;
    }

    public static EventBus getInstance() {
        return defaultInstance;
    }

    /**
     * Registering an object again changes nothing; an object without handlers is kept too.
     */
    public void register(Object subscriber) {
        synchronized (subscribers) {
            if (!subscribers.containsKey(subscriber)) {
                subscribers.put(subscriber, findHandlers(subscriber.getClass()));
            }
        }
    }

    public void unregister(Object subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    public void post(Object event) {
        List<Map.Entry<Object, List<Method>>> targets;
        synchronized (subscribers) {
            // Entries are copied under the lock and invoked outside it, so a handler may register,
            // unregister or post without a ConcurrentModificationException; an object unregistered
            // mid-post still gets the current event.
            targets = new ArrayList<>(subscribers.entrySet());
        }
        for (Map.Entry<Object, List<Method>> target : targets) {
            for (Method method : target.getValue()) {
                // Because this is an isInstance test, a handler taking Object receives every
                // event, and one event can reach several handlers of the same subscriber.
                if (method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(target.getKey(), event);
                    } catch (InvocationTargetException e) {
                        // Like the usual buses, a failing handler is logged and the others still run.
                        Logger.logError("EventBus", "Could not dispatch event " + event.getClass() + " to " + method, e.getCause());
                    } catch (IllegalAccessException e) {
                        // Thrown when reflection refuses the call; it is logged with the exception
                        // itself and dispatch continues.
                        Logger.logError("EventBus", "Could not dispatch event " + event.getClass() + " to " + method, e);
                    }
                }
            }
        }
    }

    private static List<Method> findHandlers(Class<?> type) {
        List<Method> handlers = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Subclasses are visited before their superclasses, which lets the seen set below keep the
        // subclass version of an overridden handler.
        for (Class<?> c = type; c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Only instance methods with exactly one parameter qualify; bridge and synthetic
                // methods are skipped so a generic override is not registered twice.
                if (method.getParameterTypes().length != 1 || method.isBridge() || method.isSynthetic()
                        || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                // Either the annotation or the exact name onEvent is enough, whatever the method's
                // visibility.
                if (!method.isAnnotationPresent(Subscribe.class) && !"onEvent".equals(method.getName())) {
                    continue;
                }
                // An override in a subclass hides the superclass method of the same signature.
                if (seen.add(method.getName() + "(" + method.getParameterTypes()[0].getName() + ")")) {
                    // This lets post invoke private and package-private handlers.
                    method.setAccessible(true);
                    handlers.add(method);
                }
            }
        }
        return handlers;
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
    }
}
