/*
 * Base for background jobs that carry a SimpleKey, which KeyedFuture exposes through getKey so
 * that queued work can be found by its key.
 */
package im.xinda.youdu.datastructure.cache;

import im.xinda.youdu.utils.task.BackgroundJob;

public abstract class KeyedTask<Boolean> implements BackgroundJob<Boolean> {
    SimpleKey key ;
    public KeyedTask(SimpleKey key) {
        this.key = key ;
    }

    public SimpleKey getKey() {
        return key ;
    }
}
