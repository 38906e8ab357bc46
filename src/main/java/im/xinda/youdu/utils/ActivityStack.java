/*
 * Tags (simple class names, see MessageUtils.getSimpleClassName) of the screens now open, in the
 * order they opened. BaseActivity puts its tag in onCreate and pops it in onDestroy; the launcher
 * asks it whether a screen is already open before opening another copy.
 */
package im.xinda.youdu.utils;

import java.util.ArrayList;
import java.util.List;

import im.xinda.youdu.model.MessageUtils;

public class ActivityStack {

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final List<String> tags = new ArrayList<>();
    /**
     * Tags the launcher listed before their screen was created; the screen's own put then finds
     * its entry already there.
     */
    private final List<String> pending = new ArrayList<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String tag) {
        if (tag != null && !pending.remove(tag)) {
            tags.add(tag);
        }
    }

    /**
     * Lists a screen that is being started, so a second start is refused before it is created.
     */
    public synchronized void addActivity(String tag) {
        if (tag != null) {
            tags.add(tag);
            pending.add(tag);
        }
    }

    /**
     * Removes the latest entry with this tag; a screen open twice stays listed once.
     */
    public synchronized void pop(String tag) {
        int index = tags.lastIndexOf(tag);
        if (index >= 0) {
            tags.remove(index);
        }
    }

    public synchronized boolean hasActivities() {
        return !tags.isEmpty();
    }

    public synchronized boolean isActivityOpen(Class<?> cls) {
        return tags.contains(MessageUtils.getSimpleClassName(cls));
    }

    public boolean contains(Class<?> cls) {
        return isActivityOpen(cls);
    }

    public boolean hasActivity(Class<?> cls) {
        return isActivityOpen(cls);
    }

    /**
     * Takes a class name, qualified or not; only its simple part is compared.
     */
    public synchronized boolean isActivityOpenByName(String className) {
        if (className == null) {
            return false;
        }
        return tags.contains(className.substring(className.lastIndexOf('.') + 1));
    }

    public synchronized boolean isTopActivity(Class<?> cls) {
        return !tags.isEmpty() && tags.get(tags.size() - 1).equals(MessageUtils.getSimpleClassName(cls));
    }
}
