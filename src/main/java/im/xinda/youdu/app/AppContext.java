/*
 * Holds one process-wide AppContext whose fields the core may read from any thread, so each is
 * volatile and a write on one thread is seen by the others. init wires in the Application and the
 * activity host and boots the SDK and models. Every other field is a plain setter and getter pair,
 * and each getter returns null until its setter has run. Account-bound lookups (model manager,
 * data manager, wipe) go through AppModelManager on each call, so they follow the account
 * currently signed in.
 */
package im.xinda.youdu.app;

import android.app.Application;
import android.content.Context;

import java.util.List;

import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.ModelManagerImpl;
import im.xinda.youdu.storage.DataManager;
import im.xinda.youdu.utils.ResultCallback;

/**
 * The one place the core finds the application: its context, the models of the signed-in account
 * and the callbacks the UI registers. The application calls {@link #init} first in onCreate, then
 * sets its callbacks.
 */
public final class AppContext {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    public static final AppContext instance = new AppContext();

    private volatile Application application;
    private volatile ActivityHost activityHost;
    private volatile ClientCallback clientCallback;
    private volatile ServiceCallback serviceCallback;
    private volatile EventNotifier eventNotifier;
    private volatile UiCallback uiCallback;
    private volatile SpanClickListener spanClickListener;
    private volatile AppSession appSession;
    private volatile AppLifecycle lifecycle;
    private volatile AppLifecycleHook lifecycleHook;

    private AppContext() {
    }

    /**
     * Stores the application, loads the IM SDK library and creates the SDK client and the models
     * (which start the background service and the network callback).
     */
    public void init(Application application, ActivityHost host) {
        // The application and host are stored before the native library loads and the models are
        // created, so both can already be read during those steps. If the library is not found,
        // System.loadLibrary throws UnsatisfiedLinkError and the models are not created.
        this.application = application;
        this.activityHost = host;
        System.loadLibrary("jgapi_android");
        AppModelManager.getInstance().onAppCreate(application);
    }

    public Context getContext() {
        return application;
    }

    public Application getApplication() {
        return application;
    }

    public String getAppName() {
        // Needs init to have run first: before it, activityHost is null and this call throws
        // NullPointerException.
        return activityHost.getAppName();
    }

    public ActivityHost getActivityTracker() {
        return activityHost;
    }

    /**
     * The models of the current account.
     */
    public ModelManagerImpl getModelManager() {
        // Looked up again on each call rather than cached, so after an account switch it returns
        // the new account's models.
        return AppModelManager.getAppModel();
    }

    public DataManager getDataManager() {
        // Uses the same lookup as getModelManager, so the data manager also belongs to the current
        // account.
        return getModelManager().getDataManager();
    }

    public void wipeData(List<WipeInfo> wipeInfos, ResultCallback<Boolean> callback) {
        AppModelManager.getInstance().wipeUserData(wipeInfos, callback);
    }

    /**
     * Returns the value given to setClientCallback, or null until that has been called.
     */
    public ClientCallback getCallback() {
        return clientCallback;
    }

    public void setClientCallback(ClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    public ServiceCallback getServiceCallback() {
        return serviceCallback;
    }

    public void setServiceCallback(ServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    public EventNotifier getEventNotifier() {
        return eventNotifier;
    }

    public void setEventNotifier(EventNotifier eventNotifier) {
        this.eventNotifier = eventNotifier;
    }

    public UiCallback getUiCallback() {
        return uiCallback;
    }

    public void setUiCallback(UiCallback uiCallback) {
        this.uiCallback = uiCallback;
    }

    public SpanClickListener getSpanClickListener() {
        return spanClickListener;
    }

    public void setSpanClickListener(SpanClickListener spanClickListener) {
        this.spanClickListener = spanClickListener;
    }

    public AppSession getSession() {
        return appSession;
    }

    public void setAppSession(AppSession appSession) {
        this.appSession = appSession;
    }

    public AppLifecycle getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(AppLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public AppLifecycleHook getLifecycleHook() {
        return lifecycleHook;
    }

    public void setLifecycleHook(AppLifecycleHook lifecycleHook) {
        this.lifecycleHook = lifecycleHook;
    }
}
