package im.xinda.youdu.app;

/**
 * UI reactions to call events the core reports.
 */
public interface ServiceCallback {
    void onGotoConference(String callId, long statusTime, boolean rtc);

    void onAppForeground();

    void onCallHidden();

    void onCallReset();
}
