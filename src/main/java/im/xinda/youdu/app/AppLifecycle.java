package im.xinda.youdu.app;

/**
 * The running state of the signed-in session, as the core sees it.
 */
public interface AppLifecycle {
    /**
     * Puts the current user into the signed-out state.
     */
    void handleLogout();

    boolean isStarted();

    boolean isRunning();
}
