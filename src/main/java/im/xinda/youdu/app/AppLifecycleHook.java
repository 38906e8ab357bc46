package im.xinda.youdu.app;

/**
 * Runs once per foreground period after sign-in, when the HTTP token is valid (push setup).
 */
public interface AppLifecycleHook {
    void init();
}
