/*
 * Builds thread factories that name each new thread prefix-N, counting from 1 for each create
 * call, and route uncaught exceptions to CrashHandler.
 */
package im.xinda.youdu.lib.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import im.xinda.youdu.utils.CrashHandler;

public class NamedThreadFactory {

    private final String prefix;
    private final AtomicLong counter = new AtomicLong(0);

    public static ThreadFactory create(String prefix) {
        return new NamedThreadFactory(prefix).factory();
    }

    private NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    public ThreadFactory factory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                // The counter belongs to this factory, so pool threads are named
                // GlobalConcurrent-1, GlobalConcurrent-2 and so on. AtomicLong keeps the numbers
                // unique when threads are created concurrently.
                thread.setName(prefix + "-" + counter.incrementAndGet());
                thread.setUncaughtExceptionHandler(CrashHandler.getInstance());
                return thread;
            }
        };
    }
}
