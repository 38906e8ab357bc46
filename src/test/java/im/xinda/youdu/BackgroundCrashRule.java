package im.xinda.youdu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.rules.ExternalResource;

/**
 * The app's crash handler ends the process on an uncaught exception (as it should on a device),
 * which in a test run would end the whole test JVM. While a test runs, this rule takes the
 * uncaught exceptions of background threads instead and fails the test with the first of them.
 */
public class BackgroundCrashRule extends ExternalResource {
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler appHandler;

    @Override
    protected void before() {
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @Override
    protected void after() {
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        if (!crashes.isEmpty()) {
            throw new AssertionError("uncaught exception on a background thread: " + crashes.get(0), crashes.get(0));
        }
    }
}
