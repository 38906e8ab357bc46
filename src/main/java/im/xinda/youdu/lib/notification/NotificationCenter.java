/*
 * Routes named notifications to annotated methods of registered objects. register scans an
 * object's own declared methods for NotificationHandler with a non-empty name and files each one
 * under that name in a concurrent map of handler lists. post looks up the list and queues
 * invokeAll on the executor from TaskExecutors.mainThread(), so handlers run there rather than on
 * the posting thread. Targets are held weakly; collected ones are pruned from a name's list when
 * that name is next dispatched. Arguments are checked against each method's parameter count and
 * types, allowing boxing, and mismatches are logged and skipped.
 */
package im.xinda.youdu.lib.notification;

import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationCenter {
    /**
     * The inverse of boxedToPrimitive, built from it in the static block so the eight pairs are
     * listed only once.
     */
    private static final Map<Class<?>, Class<?>> primitiveToBoxed;
    private static final Map<Class<?>, Class<?>> boxedToPrimitive;
    static {
        boxedToPrimitive = new HashMap<Class<?>, Class<?>>(8);
        boxedToPrimitive.put(Boolean.class, boolean.class);
        boxedToPrimitive.put(Byte.class, byte.class);
        boxedToPrimitive.put(Character.class, char.class);
        boxedToPrimitive.put(Double.class, double.class);
        boxedToPrimitive.put(Float.class, float.class);
        boxedToPrimitive.put(Integer.class, int.class);
        boxedToPrimitive.put(Long.class, long.class);
        boxedToPrimitive.put(Short.class, short.class);
        primitiveToBoxed = new HashMap<Class<?>, Class<?>>(8);
        for (Map.Entry<Class<?>, Class<?>> entry : boxedToPrimitive.entrySet()) {
            primitiveToBoxed.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Checks whether a value of valueType fits a parameter of paramType, taking boxing into account:
     * Integer fits an int parameter, and int fits an Object parameter.
     */
    private static boolean isAssignable(Class<?> paramType, Class<?> valueType) {
        if (paramType.isAssignableFrom(valueType)) {
            return true;
        }

        if (paramType.isPrimitive()) {
            // Example: paramType int with valueType Integer maps to int here and matches; Long
            // maps to long and does not match.
            Class<?> primitive = boxedToPrimitive.get(valueType);
            if (primitive == null) {
                return false;
            }

            if (paramType.equals(primitive)) {
                return true;
            }
        } else {
            // Example: paramType Object with valueType int maps to Integer, which Object accepts.
            Class<?> boxed = primitiveToBoxed.get(valueType);
            if (boxed == null) {
                return false;
            }

            if (paramType.isAssignableFrom(boxed)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isInstanceOf(Class<?> type, Object value) {
        if (value != null) {
            return isAssignable(type, value.getClass());
        } else {
            // null can be passed to any reference parameter but to no primitive one.
            return !type.isPrimitive();
        }
    }

    /**
     * Keyed by notification name; every handler registered under a name shares that name's list.
     */
    private ConcurrentHashMap<String, HandlerList> handlers = new ConcurrentHashMap<String, HandlerList>();

    private final static NotificationCenter INSTANCE = new NotificationCenter();

    private static NotificationCenter getInstance() {
        return INSTANCE;
    }

    public static void register(Object m) {
        getInstance().registerHandlers(m);
    }

    public static void unregister(Object m) {
        getInstance().unregisterHandlers(m);
    }

    public static void post(String name, Object... args) {
        getInstance().dispatch(name, args);
    }

    private NotificationCenter() {
    }

    public void registerHandlers(Object object) {
        // getDeclaredMethods includes private methods of the object's own class but not inherited
        // ones, so handlers declared in a superclass are not registered.
        Method[] allMethods = object.getClass().getDeclaredMethods();
        for (Method method : allMethods) {
            if (!method.isAnnotationPresent(NotificationHandler.class)) {
                continue;
            }

            NotificationHandler annotation = method.getAnnotation(NotificationHandler.class);
            // Methods whose annotation name is empty (the default) are ignored.
            if (annotation == null || annotation.name().length() <= 0) {
                continue;
            }

            if (handlers.contains(annotation.name())) {
                // Registering the same object twice adds its methods twice, so each post then
                // calls them twice.
                handlers.get(annotation.name()).add(object, method);
            } else {
                HandlerList list = new HandlerList();
                // putIfAbsent returns the list another thread stored first, if any, so concurrent
                // registrations under one name share a single list.
                HandlerList added = handlers.putIfAbsent(annotation.name(), list);
                if (added != null) {
                    added.add(object, method);
                } else {
                    list.add(object, method);
                }
            }
        }
    }

    public void unregisterHandlers(Object object) {
        // Walks every name's list and removes the object's entries; lists left empty stay in the
        // map.
        for (HandlerList list : handlers.values()) {
            list.removeTarget(object);
        }
    }

    public void dispatch(String name, final Object[] args) {
        // Posting a name with no registered handlers does nothing.
        final HandlerList list = handlers.get(name);
        if (list != null) {
            TaskExecutors.mainThread().post(new Task() {
                @Override
                public void run() throws Exception {
                    list.invokeAll(args);
                }
            });
        }
    }

    private static class WeakHandler {
        /**
         * Held weakly so a registered object can still be garbage collected; its entry is dropped
         * at the next invokeAll.
         */
        private final WeakReference<Object> target;
        private final Method method;

        public WeakHandler(Object obj, Method method) {
            this.target = new WeakReference<Object>(obj);
            this.method = method;
        }

        public Object getTarget() {
            return target.get();
        }

        public Method getMethod() {
            return method;
        }
    }

    private static class HandlerList {
        private final List<WeakHandler> handlers = new ArrayList<WeakHandler>();

        public void add(Object object, Method method) {
            synchronized (handlers) {
                handlers.add(new WeakHandler(object, method));
            }
        }

        public void removeTarget(Object target) {
            synchronized (handlers) {
                List<WeakHandler> removed = new ArrayList<WeakHandler>();
                for (WeakHandler handler : handlers) {
                    // Compares by identity, not by equals.
                    if (handler.getTarget() == target) {
                        removed.add(handler);
                    }
                }

                handlers.removeAll(removed);
            }
        }

        public void invokeAll(Object[] args) {
            if (args == null) {
                // Example: post(name, (Object[]) null) arrives here as null, so a handler taking
                // one reference parameter is called with null.
                args = new Object[] { null };
            }
            // Handlers are copied out under the lock and called after it is released. A handler
            // can therefore register or unregister, changing this list, without disturbing the
            // iteration.
            List<WeakHandler> handlersToInvoke = new ArrayList<WeakHandler>();
            synchronized (handlers) {
                List<WeakHandler> removed = new ArrayList<WeakHandler>();
                for (WeakHandler handler : handlers) {
                    // target has been garbage collected.
                    if (handler.getTarget() == null) {
                        removed.add(handler);
                    } else {
                        handlersToInvoke.add(handler);
                    }
                }

                handlers.removeAll(removed);
            }

            for (WeakHandler handler : handlersToInvoke) {
                try {
                    // Lets private handler methods be invoked through reflection.
                    if (!handler.getMethod().isAccessible()) {
                        handler.getMethod().setAccessible(true);
                    }

                    // Read again because the target may have been collected after the snapshot;
                    // holding it in a local keeps it alive for the call.
                    Object target = handler.getTarget();
                    if (target == null) {
                        continue;
                    }

                    // Example: a handler taking (String, int) and posted with ("a", 5) passes both
                    // checks, because the boxed Integer fits int.
                    Class<?>[] policies = handler.getMethod().getParameterTypes();
                    // A null args array was already turned into a single null argument above.
                    if (policies.length != args.length) {
                        LogUtils.error("parameter count is " + args.length + ", but method specified count is :"
                                + policies.length + ", method name:" + handler.getMethod().getName());
                        continue;
                    }

                    // check args whether fit method parameters.
                    boolean canInvoke = true;
                    // Stops at the first argument that does not fit; that handler is skipped, but
                    // the others still run.
                    for (int index = 0; index < policies.length; index++) {
                        if (!isInstanceOf(policies[index], args[index])) {
                            LogUtils.error("parameter " + index + " is "
                                    + (args[index] == null ? null : args[index].getClass())
                                    + ", but method specified name is :" + policies[index].getCanonicalName()
                                    + ", method name:" + handler.getMethod().getName());
                            canInvoke = false;
                            break;
                        }
                    }

                    if (canInvoke) {
                        // An exception thrown inside the handler arrives wrapped in
                        // InvocationTargetException, is logged, and the loop moves on to the next
                        // handler.
                        handler.getMethod().invoke(target, args);
                    }
                } catch (IllegalAccessException ex) {
                    LogUtils.error(ex);
                } catch (InvocationTargetException ex) {
                    LogUtils.error(ex);
                }
            }
        }
    }
}
