package im.xinda.youdu.model;

import java.util.List;

/**
 * Abstract contract for sending requests and uploads. Callers get an instance from create().
 */
public abstract class RequestModel {
    protected RequestModel() {
    }

    /**
     * Every call builds a new FeedbackManager, so two calls never share an instance.
     */
    public static RequestModel create() {
        return new FeedbackManager();
    }

    public abstract void submitRequest(String url, String data);

    /**
     * The images list holds strings, not decoded bitmaps.
     */
    public abstract void submitUpload(String email, String phone, String content, List<String> images, String url, String token);
}
