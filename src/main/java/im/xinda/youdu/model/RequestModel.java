/*
 * Abstract sender of crash reports and user feedback; create() is the only factory here and
 * returns a new FeedbackManager on each call.
 */
package im.xinda.youdu.model;

import java.util.List;

public abstract class RequestModel {
    protected RequestModel() {
    }

    public static RequestModel create() {
        return new FeedbackManager();
    }

    public abstract void submitCrashReport(String content, String file);

    /**
     * The paths list holds strings, not decoded bitmaps.
     */
    public abstract void submitFeedback(String buin, String gid, String file, List<String> paths, String content, String sender);
}
