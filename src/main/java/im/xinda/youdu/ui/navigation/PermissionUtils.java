/*
 * Runs Android runtime permission requests for a screen and routes the results back to a
 * PermissionCallback. A request first registers a PermissionRequest as the activity's listener. It
 * then reports success at once if everything is granted, asks the callback when a rationale is
 * due, or shows the system dialog unless that request code was marked denied. The result handler
 * either reports a grant, marks the code denied, or shows a dialog that leads to the app's
 * settings page. Each callback keeps its own set of denied request codes to suppress repeat
 * prompts, and only force clears an entry from that set. Separately, the class checks overlay
 * permission and fades views out, keeping shared static state that RemoveViewTask reads.
 */
package im.xinda.youdu.ui.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.utils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class for runtime permissions.
 */
public class PermissionUtils {

    /**
     * 请求读写SD卡的权限
     */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /***
     * 请求指定手机号的权限
     */
    public static final String[] PHONE_STATE_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE
    };

    /***
     * 请求打开相机的权限
     */
    public static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    /***
     * 请求读取短信的权限
     */
    public static String[] SMS_PERMISSIONS = {
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
    };

    /***
     * 请求录音的权限
     */
    public static final String[] AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };

    /***
     * 请求获取定位的权限
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Microphone and camera, requested together as one group.
     */
    public static final String[] AUDIO_CAMERA_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
    };

    /***
     * 请求获取定位和手机信息的权限
     */
    public static final String[] PHONE_LOCATION_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Phone state plus outgoing-call processing. getPermissionMessage maps both to the same phone
     * message.
     */
    public static final String[] PHONE_CALL_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
    };


    /**
     * Read by RemoveViewTask, which skips removal while less than 1500 ms have passed since this
     * time.
     */
    static long lastAnimationTime;
    /**
     * Checked when a fade-out ends. Only views are removed while this is true, and every
     * fadeOutAndRemove call sets it back to true.
     */
    private static boolean removeOnAnimationEnd = true;

    /**
     * Package-level entry point that RemoveViewTask uses to fade out and detach a view.
     */
    static void dismissView(final View inflatingView) {
        fadeOutAndRemove(inflatingView);
    }

    /**
     * Maps a permission to its localized group message. Related permissions share one message, for
     * example read and write storage, which lets getDeniedPermissions collapse them. Any
     * permission not listed gives an empty string.
     */
    public static String getPermissionMessage(String permission) {
        String message = "";

        switch (permission) {
            case Manifest.permission.CAMERA:
                message = ResourceUtils.getString(R.string.permission_camera);
                break;
            case Manifest.permission.RECORD_AUDIO:
                message = ResourceUtils.getString(R.string.permission_audio);
                break;
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                message = ResourceUtils.getString(R.string.permission_phone);
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                message = ResourceUtils.getString(R.string.permission_storage);
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                message = ResourceUtils.getString(R.string.permission_location);
                break;
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
                message = ResourceUtils.getString(R.string.permission_sms);
                break;
        }

        return message;
    }

    /**
     * Normal request: a request code that was marked denied stays suppressed.
     */
    public static void requestPermissions(final PermissionCallback callback, final
                                          String[] permissions, final int requestCode) {
        requestPermissionsInternal(callback, permissions, requestCode, false);
    }

    /**
     * With force set to true, any earlier denial of this request code is cleared before requesting
     * again.
     */
    public static void requestPermissions(final PermissionCallback callback, final
                                          String[] permissions, final int requestCode, final boolean force) {
        requestPermissionsInternal(callback, permissions, requestCode, force);
    }

    /**
     * The request is registered as the activity's permission listener before anything is asked.
     * That way the activity can hand the system's answer back through onRequestPermissionsResult.
     * A null or finishing activity ends the call with no callback at all.
     */
    public static void requestPermissionsInternal(final PermissionCallback callback, final
                                          String[] permissions, final int requestCode, boolean force) {
        if (force) {
            callback.deniedRequests.remove(requestCode);
        }
        BaseActivity activity = callback.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        PermissionRequest request = new PermissionRequest(callback, permissions, requestCode);
        activity.setPermissionListener(request);
        if (im.xinda.youdu.ui.navigation.PermissionUtils.hasSelfPermissions(activity, permissions)) {
            // Already granted reports true without showing the system dialog.
            callback.onRequestResult(requestCode, true);
        } else {
            // When any permission needs a rationale, the callback decides through dispatchRequest.
            // By default it proceeds, or it cancels if the code is marked denied.
            if (im.xinda.youdu.ui.navigation.PermissionUtils.shouldShowRequestPermissionRationale(callback.getActivity(), permissions)) {
                callback.dispatchRequest(request, requestCode);
            } else {
                // A code already marked denied ends here silently, with no dialog and no callback.
                if (!callback.isMarkedDenied(requestCode)) {
                    // Otherwise, we should request the permission.
                    ActivityCompat.requestPermissions(callback.getActivity(), permissions, requestCode);
                }
            }
        }
    }

    /**
     * True when every permission is granted; a permission the platform does not know counts as
     * granted.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // An empty permission list also counts as granted.
        for (String permission : permissions) {
            try {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } catch (RuntimeException e) {
                // unknown permission
            }
        }
        return true;
    }

    /**
     * True as soon as any one permission needs a rationale; an empty list gives false.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target SDK level declared by the app, used to tell apps running under the older
     * install-time model apart.
     */
    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * True when there are results and all of them are grants.
     */
    public static boolean verifyPermissions(int... grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same check as hasSelfPermissions, taking an array instead of varargs.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        return im.xinda.youdu.ui.navigation.PermissionUtils.hasSelfPermissions(context, permissions);
    }

    /**
     * Holds the callback so it stays alive until the pending request's result is delivered.
     */
    public static final class PermissionRequest implements permissions.dispatcher.PermissionRequest {

        /**
         * Because callbackHolder is a strong reference to the same object, this weak reference
         * cannot be cleared while the request is reachable.
         */
        private final WeakReference<PermissionCallback> callbackRef;
        private final PermissionCallback callbackHolder;
        private String[] requestedPermissions;
        private int requestCode;

        private PermissionRequest(PermissionCallback callback, String[] requestedPermissions, int
                requestCode) {
            this.callbackRef = new WeakReference<>(callback);
            this.callbackHolder = callback;
            this.requestedPermissions = requestedPermissions;
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public PermissionCallback getCallback() {
            return callbackRef.get();
        }

        public String[] getPermissions() {
            return requestedPermissions;
        }

        /**
         * Shows the system permission dialog for the stored permissions and code. The result comes
         * back through onRequestPermissionsResult.
         */
        @Override
        public void proceed() {
            PermissionCallback callback = callbackRef.get();
            if (callback != null) {
                ActivityCompat.requestPermissions(callback.getActivity(), requestedPermissions, requestCode);
            }
        }

        /**
         * Declining marks the code denied, so later non-forced requests with it are suppressed.
         */
        @Override
        public void cancel() {
            PermissionCallback callback = callbackRef.get();
            if (callback != null) {
                callback.markDenied(requestCode);
            }
        }
    }


    /**
     * Returns user-facing group messages, not permission names, and one entry per distinct
     * message. For example, if read and write storage are both denied, the result is a single
     * storage message. If the two arrays differ in length, the result is null, and
     * showPermissionDialog then skips its dialog.
     */
    public static String[] getDeniedPermissions(String[] permissions, int[] grantResults) {
        String[] deniedPermissions = null;
        if (permissions.length == grantResults.length) {
            List<String> deniedList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    String msg = getPermissionMessage(permissions[i]);
                    if (deniedList.contains(msg)) {
                        continue;
                    }
                    deniedList.add(msg);
                }
            }
            deniedPermissions = new String[deniedList.size()];
            deniedPermissions = deniedList.toArray(deniedPermissions);
        }
        return deniedPermissions;
    }


    /**
     * Per-screen receiver of permission outcomes. Within this class onRequestResult is only ever
     * called with true; denials are recorded through markDenied instead.
     */
    public abstract static class PermissionCallback {
        /**
         * Request codes the user has declined. These block further prompts until a forced request
         * removes them.
         */
        private Set<Integer> deniedRequests = new HashSet<>();

        /**
         * May return null; requestPermissionsInternal then does nothing.
         */
        public abstract BaseActivity getActivity();

        /**
         * 授权请求结果
         *
         * @param requestCode 授权请求码
         * @param authorized  授权请求结果
         */
        public void onRequestResult(int requestCode, boolean authorized) {

        }

        /**
         * Subclasses can override this to show their own rationale before calling proceed or
         * cancel on the request. The default skips any rationale UI.
         */
        public void dispatchRequest(permissions.dispatcher.PermissionRequest request, int requestCode) {
            routeRequest(request, requestCode);
        }

        public void markDenied(int requestCode) {
            deniedRequests.add(requestCode);
        }

        /**
         * Fills the denial template with the permission group description, the app name, the
         * joined permission messages and the reason, in that order.
         */
        private static String buildDeniedMessage(String permissionGroup, String permission, String
                reason) {
            return ResourceUtils.getString(
                    R.string.fs4_permission_denied,
                    permissionGroup,
                    ResourceUtils.getAppName(),
                    permission,
                    reason);
        }

        /**
         * Only request code 2 has a description; every other code gives an empty string.
         */
        private static String getPermissionDescription(int requestCode) {
            String description = "";
            switch (requestCode) {
                case 2:
                    description = ResourceUtils.getString(R.string.permission_phone_description);
                    break;
            }
            return description;
        }

        /**
         * Joins the messages with "/" and adds no separator at either end. For example, camera and
         * storage give "camera/storage", and an empty array gives "".
         */
        private static String joinPermissionNames(String[] deniedPermissions) {
            StringBuilder permission = new StringBuilder();

            for (String s : deniedPermissions) {
                if (permission.length() > 0) {
                    permission.append("/");
                }
                permission.append(s);
            }
            return permission.toString();
        }

        /**
         * Chooses the reason text by request code. Codes 3 and 7 share the camera text, and codes
         * 6 and 8 share the location text. Code 1 and any unlisted code use the storage text with
         * the app name.
         */
        private static String getApplyMessage(int requestCode) {
            String name = "";
            switch (requestCode) {
                case 5:
                    name = ResourceUtils.getString(R.string.permission_audio_apply);
                    break;
                case 3:
                    name = ResourceUtils.getString(R.string.permission_camera_apply);
                    break;
                case 6:
                    name = ResourceUtils.getString(R.string.permission_location_apply);
                    break;
                case 4:
                    name = ResourceUtils.getString(R.string.permission_sms_apply);
                    break;
                case 1:
                    name = ResourceUtils.getString(R.string.fs_permission_storage_apply, ResourceUtils.getAppName());
                    break;
                case 2:
                    name = ResourceUtils.getString(R.string.fs_permission_phone_apply, ResourceUtils.getAppName());
                    break;
                case 9:
                    name = ResourceUtils.getString(R.string.permission_phone_identify_apply);
                    break;
                case 7:
                    name = ResourceUtils.getString(R.string.permission_camera_apply);
                    break;
                case 8:
                    name = ResourceUtils.getString(R.string.permission_location_apply);
                    break;
                default:
                    name = ResourceUtils.getString(R.string.fs_permission_storage_apply, ResourceUtils.getAppName());
                    break;
            }
            return name;
        }

        /**
         * The dialog's choice is matched by its button label. Only the go-to-settings label opens
         * the app details screen; cancel does nothing. The code is marked denied even when
         * deniedPermissions is null and no dialog is shown.
         */
        public void showPermissionDialog(final BaseActivity baseActivity, final int requestCode,
                                         String[] deniedPermissions) {
            if (deniedPermissions != null) {
                String title = ResourceUtils.getString(R.string.permission_apply);
                String permission = joinPermissionNames(deniedPermissions);
                String permissionDesc = getPermissionDescription(requestCode);
                String applyMessage = getApplyMessage(requestCode);
                String content = buildDeniedMessage(permissionDesc, permission, applyMessage);
                baseActivity.showDialog(title, content, chosen -> {
                            if (ResourceUtils.getString(R.string.goto_setting).equals(chosen)) {
                                ActivityLauncher.openAppDetailsSettings(baseActivity);
                            }
                        }, ResourceUtils.getString(R.string.goto_setting),
                        ResourceUtils.getString(R.string.cancel)
                );
            }
            markDenied(requestCode);
        }

        /**
         * Proceeds only for codes not yet marked denied; otherwise it cancels, which marks the
         * code denied again.
         */
        private void routeRequest(permissions.dispatcher.PermissionRequest request, int requestCode) {
            if (!deniedRequests.contains(requestCode)) {
                request.proceed();
            } else {
                request.cancel();
            }
        }

        /**
         * Takes an Integer so the lookup matches the boxed values stored in the set.
         */
        private boolean isMarkedDenied(Integer requestCode) {
            return deniedRequests.contains(requestCode);
        }
    }

    /**
     * Fades the view out over 300 ms and then removes it from its parent. The parent check skips
     * removal for a view that is already detached, and the cast assumes the parent is a ViewGroup.
     */
    private static void fadeOutAndRemove(final View view) {
        removeOnAnimationEnd = true;
        ViewAnimations.fadeOutWithListener(view,
                300,
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (removeOnAnimationEnd) {
                            if (view.getParent() != null) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
    }

    /**
     * From API 23 on, the platform's overlay check is used. On API 19 to 22, only devices from the
     * manufacturer named in the check query AppOpsManager.checkOp through reflection. A missing
     * service, a reflection failure and every other device all count as allowed.
     */
    public static boolean canDrawOverlays() {
        Context context = YouduApp.getAppContext();
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        } else if (Build.VERSION.SDK_INT >= 19
                && "xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsMgr == null) {
                return true;
            }
            try {
                Class<?> tempClass = appOpsMgr.getClass();
                Method checkOp = tempClass.getDeclaredMethod("checkOp",
                        int.class, int.class, String.class);
                // 24 is the hidden op code for drawing system alert windows
                int mode = (Integer) checkOp.invoke(appOpsMgr, 24,
                        Binder.getCallingUid(), context.getPackageName());
                return AppOpsManager.MODE_ALLOWED == mode;
            } catch (Exception e) {
                return true;
            }
        } else {
            return true;
        }
    }

    /***
     * 授权回调
     */
    public static void onRequestPermissionsResult(BaseActivity activity, PermissionRequest request,
                                                  int[] grantResults) {
        // A null request or empty results ends the handling early with nothing recorded; this is
        // the case when the request was interrupted.
        if (request == null || grantResults == null || grantResults.length == 0) {
            return;
        }

        PermissionCallback callback = request.getCallback();
        if (callback != null) {

            if (activity == null || activity.isFinishing()) {
                return;
            }
            int requestCode = request.getRequestCode();
            // An app targeting below M that still lacks the permissions has the code marked
            // denied, with no dialog.
            boolean needRequestBeforePermission = im.xinda.youdu.ui.navigation.PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M &&
                    !im.xinda.youdu.ui.navigation.PermissionUtils.hasSelfPermissions(activity, request.getPermissions());
            if (needRequestBeforePermission) {
                callback.markDenied(requestCode);
            } else if (im.xinda.youdu.ui.navigation.PermissionUtils.verifyPermissions(grantResults)) {
                callback.onRequestResult(requestCode, true);
            } else {
                // A rationale is still due, so the user declined without choosing never to be
                // asked again; the code is only marked denied. When no rationale is due, the
                // denial is treated as final and the settings dialog is shown.
                boolean shouldShouldRequest = im.xinda.youdu.ui.navigation.PermissionUtils.shouldShowRequestPermissionRationale(activity, request
                        .getPermissions());
                if (shouldShouldRequest) {
                    callback.markDenied(requestCode);
                    LogUtils.info("permission denied " + requestCode);
                } else {
                    String[] deniedPermissions = getDeniedPermissions(request.getPermissions(), grantResults);
                    callback.showPermissionDialog(activity, requestCode, deniedPermissions);
                }
            }
        }
    }
}
