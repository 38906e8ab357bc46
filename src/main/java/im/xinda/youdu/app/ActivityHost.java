package im.xinda.youdu.app;

import android.app.Activity;
import android.app.Application;

import im.xinda.youdu.utils.ResultCallback;

/**
 * What the application tells the core about itself: its name, the Application object and the
 * activity in front. Each callback added gets the current activity on every activity change.
 */
public interface ActivityHost {
    String getAppName();

    Application getApplication();

    Activity getCurrentActivity();

    void addCallback(ResultCallback<Activity> cb);

    void removeCallback(ResultCallback<Activity> cb);
}
