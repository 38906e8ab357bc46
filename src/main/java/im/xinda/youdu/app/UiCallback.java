package im.xinda.youdu.app;

/**
 * UI reactions to upgrade events the core reports.
 */
public interface UiCallback {
    void onUpgradeCheck();

    void onDownloadUpdate(String version, String url);
}
