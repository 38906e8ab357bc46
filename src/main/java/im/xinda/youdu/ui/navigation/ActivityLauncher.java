/*
 * Central launcher for the app's screens and for outside apps. Each static method builds an
 * Intent, fills extras under the string keys the target screen reads, and starts it, either
 * plainly or for a result under the caller's request code. Most launchers first ask ActivityStack
 * whether the target is already open and do nothing if so, which keeps repeated taps from stacking
 * copies. Objects that do not travel in an Intent are handed over through static fields on the
 * target or a holder, set just before the start. Asynchronous paths (votes, outside apps,
 * attachments, app URLs, conferences) continue in model callbacks or on TaskExecutors, and two
 * static flags, voteLoading and appLaunching, block re-entry while such a path is in flight.
 */
package im.xinda.youdu.ui.navigation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.ClientItem;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.item.SessionInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.MapPoint;
import im.xinda.youdu.item.MessageExtraInfo;
import im.xinda.youdu.graphics.DefaultActivityLauncher;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.activities.AboutActivity;
import im.xinda.youdu.ui.activities.AccountSafetyActivity;
import im.xinda.youdu.ui.activities.AlbumActivity;
import im.xinda.youdu.ui.activities.AllSessionsActivity;
import im.xinda.youdu.ui.activities.AnnouncementModifyActivity;
import im.xinda.youdu.ui.activities.AppSessionActivity;
import im.xinda.youdu.ui.activities.ApplicationDetailsActivity;
import im.xinda.youdu.ui.activities.AvatarCameraCaptureActivity;
import im.xinda.youdu.ui.activities.AvatarEditActivity;
import im.xinda.youdu.ui.activities.AvatarPreviewActivity;
import im.xinda.youdu.ui.activities.BackgroundActivity;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.BroadcastMsgActivity;
import im.xinda.youdu.ui.activities.CaptureQrcodeActivity;
import im.xinda.youdu.ui.activities.CallActivity;
import im.xinda.youdu.ui.activities.ChatActivity2;
import im.xinda.youdu.ui.activities.ChatDetailActivity;
import im.xinda.youdu.ui.activities.ChatFileActivity;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.activities.ChatRecordActivity;
import im.xinda.youdu.ui.activities.ClientManagerActivity;
import im.xinda.youdu.ui.activities.CodeReceiverActivity;
import im.xinda.youdu.ui.activities.CollectDetailActivity;
import im.xinda.youdu.ui.activities.CollectionsActivity;
import im.xinda.youdu.ui.activities.ConfirmLoginActivity;
import im.xinda.youdu.ui.activities.CreatePswActivity;
import im.xinda.youdu.ui.activities.DBMigrationActivity;
import im.xinda.youdu.ui.activities.DefaultBackgroundActivity;
import im.xinda.youdu.ui.activities.DeptActivity;
import im.xinda.youdu.ui.activities.DeptPreviewActivity;
import im.xinda.youdu.ui.activities.DevicesActivity;
import im.xinda.youdu.ui.activities.DoubleMeetingActivity;
import im.xinda.youdu.ui.activities.DownloadOrUpdateActivity;
import im.xinda.youdu.ui.activities.EnterPswActivity;
import im.xinda.youdu.ui.activities.EnterpriseAppActivity;
import im.xinda.youdu.ui.activities.EnterpriseServerInfoSearchActivity;
import im.xinda.youdu.ui.activities.FavoriteDepartmentActivity;
import im.xinda.youdu.ui.activities.FeedBackActivity;
import im.xinda.youdu.ui.activities.FileBrowserActivity;
import im.xinda.youdu.ui.activities.FileCacheClearActivity;
import im.xinda.youdu.ui.activities.FontSettingActivity;
import im.xinda.youdu.ui.activities.GalleryActivity;
import im.xinda.youdu.ui.activities.InvitationEditActivity;
import im.xinda.youdu.ui.activities.InvitationShowActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.ManageStickerActivity;
import im.xinda.youdu.ui.activities.MapLocationActivity;
import im.xinda.youdu.ui.activities.MapViewActivity;
import im.xinda.youdu.ui.activities.MessageAlertSettingActivity;
import im.xinda.youdu.ui.activities.ModifyPasswordActivity;
import im.xinda.youdu.ui.activities.OfflinePasswordSettingActivity;
import im.xinda.youdu.ui.activities.PhoneIdentifyActivity;
import im.xinda.youdu.ui.activities.ProfileActivity;
import im.xinda.youdu.ui.activities.QrcodeDisplayActivity;
import im.xinda.youdu.ui.activities.RadioListActivity;
import im.xinda.youdu.ui.activities.ReceiptStatusActivity;
import im.xinda.youdu.ui.activities.SDCardActivity;
import im.xinda.youdu.ui.activities.SDCardFileActivity;
import im.xinda.youdu.ui.activities.SMSResultActivity;
import im.xinda.youdu.ui.activities.SMSSendActivity;
import im.xinda.youdu.ui.activities.SearchActivity;
import im.xinda.youdu.ui.activities.SearchIndexDownloadActivity;
import im.xinda.youdu.ui.activities.ServerQrcodeActivity;
import im.xinda.youdu.ui.activities.ServerSettingActivity;
import im.xinda.youdu.ui.activities.SessionCreatorActivity;
import im.xinda.youdu.ui.activities.SessionManageActivity;
import im.xinda.youdu.ui.activities.SessionMemberSelectorActivity;
import im.xinda.youdu.ui.activities.SessionMessageActivity;
import im.xinda.youdu.ui.activities.SessionSearchActivity;
import im.xinda.youdu.ui.activities.SessionSettingActivity;
import im.xinda.youdu.ui.activities.SettingActivity;
import im.xinda.youdu.ui.activities.ShareActivity;
import im.xinda.youdu.ui.activities.SignatureModifyActivity;
import im.xinda.youdu.ui.activities.SilentActivity;
import im.xinda.youdu.ui.activities.SingleMessagePreviewActivity;
import im.xinda.youdu.ui.activities.SingleModifyActivity;
import im.xinda.youdu.ui.activities.SinglePhotoActivity;
import im.xinda.youdu.ui.activities.SystemAndBroadcastActivity;
import im.xinda.youdu.ui.activities.SystemMsgActivity;
import im.xinda.youdu.ui.activities.UserActivity;
import im.xinda.youdu.ui.activities.VerifyPasswordActivity;
import im.xinda.youdu.ui.activities.VideoCaptureActivity;
import im.xinda.youdu.ui.activities.VideoConferenceActivity;
import im.xinda.youdu.ui.activities.VideoViewActivity;
import im.xinda.youdu.ui.activities.WebActivity;
import im.xinda.youdu.ui.activities.WebFileActivity;
import im.xinda.youdu.ui.activities.WipeDataActivity;
import im.xinda.youdu.ui.adapter.ChatAdapter2;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ActivityStack;
import im.xinda.youdu.utils.BitmapHolder;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.MediaList;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.segment.FileSegment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityLauncher {

    /**
     * Set while openVote waits for the chat-extension entrance URL and cleared only inside that
     * callback, so a second tap during the wait returns at once instead of opening a second
     * loading dialog and a second fetch.
     */
    private static boolean voteLoading = false;

    /**
     * Starts the intent and, on any exception such as no activity matching it, logs the error and
     * shows the caller's tip as a short toast instead of letting the exception reach the caller.
     */
    public static void startActivityOrToast(Context context, Intent intent, String appUnknowTip) {
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
            Toast.makeText(context, appUnknowTip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as startActivityOrToast but always with the no_application_for_this_type tip; used here
     * for the view, share, map, settings and browser intents that go to other apps.
     */
    private static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
            String appUnknowTip = ResourceUtils.getString(R.string.no_application_for_this_type);
            Toast.makeText(context, appUnknowTip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forwards an incoming intent to MainActivity and then finishes the caller, so the context
     * must be an Activity or the cast after the start throws.
     */
    public static void startMainWithIntent(Context context, Intent intent) {
        // With no activity on ActivityStack there is nothing to forward into, so the intent is
        // dropped without starting anything.
        if (!ActivityStack.getInstance().hasActivities()) {
            return;
        }
        Intent in = new Intent(context, MainActivity.class);
        // A fresh explicit intent is built for MainActivity, so action and extras are copied over
        // one by one; a null action or null extras are simply left out.
        if (intent.getAction() != null) {
            in.setAction(intent.getAction());
        }
        if (intent.getExtras() != null) {
            in.putExtras(intent.getExtras());
        }
        // The shared text and stream lists are put again under the standard EXTRA_TEXT and
        // EXTRA_STREAM keys when the original holds them as char-sequence lists; when either is
        // absent the bulk-copied extras stay as they are.
        if (intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT) != null) {
            in.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT));
        }
        if (intent.getCharSequenceArrayListExtra(Intent.EXTRA_STREAM) != null) {
            in.putCharSequenceArrayListExtra(Intent.EXTRA_STREAM, intent.getCharSequenceArrayListExtra(
                    Intent.EXTRA_STREAM));
        }
        context.startActivity(in);
        ((Activity) context).finish();
    }

    /**
     * Opens the session creator with no type extra. Without group-creation permission the caller,
     * which must be a BaseActivity, shows a tip and nothing starts; the start is for a result, so
     * the context must be an Activity.
     */
    static public void openSessionCreator(Context context, int reqCode) {

        if (!AppCommonUtils.canCreateGroup()) {
            ((BaseActivity) context).showTip(ResourceUtils.getString(R.string.has_not_permission_to_create_group));
            return;
        }
        // This isActivityOpen guard, repeated in most launchers below, turns a second call while
        // the screen is open anywhere in the stack into a no-op.
        if (!ActivityStack.getInstance().isActivityOpen(SessionCreatorActivity.class)) {
            Intent intent = new Intent(context, SessionCreatorActivity.class);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Same screen and checks as openSessionCreator, but sends type 3.
     */
    static public void openGroupCreator(Context context, int reqCode) {
        if (!AppCommonUtils.canCreateGroup()) {
            ((BaseActivity) context).showTip(ResourceUtils.getString(R.string.has_not_permission_to_create_group));
            return;
        }

        if (!ActivityStack.getInstance().isActivityOpen(SessionCreatorActivity.class)) {
            Intent intent = new Intent(context, SessionCreatorActivity.class);
            intent.putExtra("type", 3);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Reuses the session creator with type 1 and the invite_friends title, behind the same
     * group-creation permission check.
     */
    static public void openInviteFriends(Context context, int reqCode) {

        if (!AppCommonUtils.canCreateGroup()) {
            ((BaseActivity) context).showTip(ResourceUtils.getString(R.string.has_not_permission_to_create_group));
            return;
        }

        if (!ActivityStack.getInstance().isActivityOpen(SessionCreatorActivity.class)) {
            Intent intent = new Intent(context, SessionCreatorActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("title", ResourceUtils.getString(R.string.invite_friends));
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Reuses the session creator with type 2 and the add_members title; fixed goes under FIX_GIDS.
     * The permission tested is the group-creation one, but the tip shown on refusal is the
     * add-member one.
     */
    static public void openAddMembers(Context context, ArrayList<Long> fixed, int reqCode) {

        if (!AppCommonUtils.canCreateGroup()) {
            ((BaseActivity) context).showTip(ResourceUtils.getString(R.string.has_not_permission_to_add_member));
            return;
        }

        if (!ActivityStack.getInstance().isActivityOpen(SessionCreatorActivity.class)) {
            Intent intent = new Intent(context, SessionCreatorActivity.class);
            intent.putExtra("title", ResourceUtils.getString(R.string.add_members));
            intent.putExtra("type", 2);
            intent.putExtra("FIX_GIDS", fixed);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }


    /**
     * Routes a session id to the screen for its kind. The checks run in order and the first match
     * wins: temp group, discussion or multi-chat goes to the system-and-broadcast screen, a custom
     * type to the problem report, a service session to the app-session screen, and anything else
     * to the chat screen.
     */
    public static void gotoSession(Context context, String sid) {

        // The session is read synchronously from the local session DAO; an id with no stored
        // session is logged and ignored, so nothing opens.
        Session session = AppContext.instance.getDataManager().getSessionDao().getSession(sid, false);

        if (session == null) {
            LogUtils.error("goto session " + sid + ", but info is null");
            return;
        }

        if (session.isTempGroup() || session.isDiscussion() || session.isMultiChat()) {
            openSystemBroadcast(context, sid);
            return;
        }

        if (session.isCustomType()) {
            openProblemReport(context, sid);
            return;
        }

        if (session.isServiceSession()) {
            openAppSession(context, sid);
            return;
        }

        openChatSession(context, sid);
    }


    /**
     * Re-reads the session only to reject unknown ids; the chat screen itself receives just the
     * id. When a chat screen is already open anywhere in the stack nothing happens, even if it
     * shows a different session.
     */
    public static void openChatSession(Context context, String sid) {
        if (!ActivityStack.getInstance().isActivityOpen(ChatActivity2.class)) {
            Session session = AppContext.instance.getDataManager().getSessionDao().getSession(sid, false);

            if (session == null) {
                LogUtils.error("goto session " + sid + ", but info is null");
                return;
            }

            Intent intent = new Intent(context, ChatActivity2.class);
            intent.putExtra("sessionId", sid);
            context.startActivity(intent);
        }
    }

    /**
     * Unlike openChatSession this skips the session lookup, so an unknown id still starts the chat
     * screen, and it passes msgId alongside sessionId.
     */
    public static void openChatMessage(Context context, String sid, long mid) {
        if (!ActivityStack.getInstance().isActivityOpen(ChatActivity2.class)) {
            Intent intent = new Intent(context, ChatActivity2.class);
            intent.putExtra("sessionId", sid);
            intent.putExtra("msgId", mid);
            context.startActivity(intent);
        }
    }

    /**
     * Without a stored session the feedback screen opens instead; otherwise the app-session screen
     * opens with the please_descript_your_problem tip and showCustom false.
     */
    public static void openProblemReport(Context context, String sid) {
        Session session = AppContext.instance.getDataManager().getSessionDao().getSession(sid, false);

        if (session == null) {
            openFeedback(context);
            return;
        }

        startAppSession(context, sid, ResourceUtils.getString(R.string.please_descript_your_problem), false);
    }

    /**
     * Service sessions open with an empty tip and showCustom true, the opposite setting from
     * openProblemReport.
     */
    public static void openAppSession(Context context, String sid) {
        startAppSession(context, sid, "", true);
    }

    /**
     * Shared by openProblemReport and openAppSession; the tip and showCustom flag are the only
     * differences between the two, and nothing starts while an AppSessionActivity is open.
     */
    private static void startAppSession(Context context, String sid, String tip, boolean showCustom) {
        if (!ActivityStack.getInstance().isActivityOpen(AppSessionActivity.class)) {
            Intent intent = new Intent(context, AppSessionActivity.class);
            intent.putExtra("sessionId", sid);
            intent.putExtra("tip", tip);
            intent.putExtra("showCustom", showCustom);
            context.startActivity(intent);
        }
    }

    /**
     * Started for a result, so the caller must be an Activity and receives the detail screen's
     * result under reqCode.
     */
    public static void openChatDetail(Context context, String sid, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(ChatDetailActivity.class)) {
            Intent intent = new Intent(context, ChatDetailActivity.class);
            intent.putExtra("sessionId", sid);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Share of one message as type 0; the single id is still wrapped in a one-element list, so
     * msgId holds a list of ids in both type 0 and type 1.
     */
    public static void shareMessage(Context context, String sid, long mid, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(ShareActivity.class)) {
            Intent intent = new Intent(context, ShareActivity.class);
            ArrayList<Long> list = new ArrayList<>(1);
            list.add(mid);
            intent.putExtra("type", 0);
            intent.putExtra("msgId", list);
            intent.putExtra("sessionId", sid);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Share of several messages from one session as type 1, with the same msgId and sessionId keys
     * as shareMessage.
     */
    public static void shareMessages(Context context, String sid, ArrayList<Long> mids, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(ShareActivity.class)) {
            Intent intent = new Intent(context, ShareActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("msgId", mids);
            intent.putExtra("sessionId", sid);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Forwards an outside share intent to ShareActivity, copying its action, its extras when
     * present and its data URI when present; no type extra is set here.
     */
    public static void shareIntent(Context context, Intent intent, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(ShareActivity.class)) {
            Intent in = new Intent(context, ShareActivity.class);
            in.setAction(intent.getAction());
            if (intent.getExtras() != null) {
                in.putExtras(intent.getExtras());
            }
            if (intent.getData() != null) {
                in.setData(intent.getData());
            }
            ((Activity) context).startActivityForResult(in, reqCode);
        }
    }

    /**
     * Type 2 combines session ids and message ids under the plural keys sessionIds and msgIds,
     * unlike the singular keys of types 0 and 1.
     */
    public static void shareSessionsAndMessages(Context context, ArrayList<String> sids, ArrayList<Long> mids, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(ShareActivity.class)) {
            Intent intent = new Intent(context, ShareActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("sessionIds", sids);
            intent.putExtra("msgIds", mids);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Type 3 shares plain text under the text key, with no session id.
     */
    public static void shareText(Context context, String text, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(ShareActivity.class)) {
            Intent intent = new Intent(context, ShareActivity.class);
            intent.putExtra("type", 3);
            intent.putExtra("text", text);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Asks a camera app to write the photo to cameraDir/pathName; on the result for reqCode the
     * caller must read that same path, because the picture goes to the EXTRA_OUTPUT location.
     */
    public static void takePhoto(Context context, String pathName, int reqCode) {
        try {
            String path = FileUtils.cameraDir;

            File dir = new File(path);
            // Creates the camera directory when it is missing; the mkdirs result is not checked.
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            String filePathName = path + "/" + pathName;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The read and write grants let the camera app use the content URI that getFileUri
            // returns on API 24 and later.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // For example pathName a.jpg gives cameraDir + "/a.jpg", which getFileUri turns into a
            // FileProvider URI or a file URI depending on the API level.
            Uri uri = getFileUri(context, filePathName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            ((Activity) context).startActivityForResult(intent, reqCode);
        } catch (Exception e) {
            LogUtils.printException(e);
        }
    }

    /**
     * Chain of defaults: openAlbum adds a null confirm text, openAlbumWithText adds origin false,
     * and openAlbumFull builds and starts the intent.
     */
    public static void openAlbum(Context context, boolean signle, int size, boolean showVideo, int reqCode) {
        openAlbumWithText(context, signle, size, showVideo, null, reqCode);
    }

    public static void openAlbumWithText(Context context, boolean signle, int size, boolean showVideo, String text, int reqCode) {
        openAlbumFull(context, signle, size, showVideo, false, text, reqCode);
    }

    public static void openAlbumFull(Context context, boolean signle, int size, boolean showVideo, boolean origin, String text, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(AlbumActivity.class)) {
            // Single mode forces the limit to 1 whatever size was passed; for example signle true
            // with size 9 sends mode true and size 1.
            size = signle ? 1 : size;
            Intent intent = new Intent(context, AlbumActivity.class);
            intent.putExtra("mode", signle);
            intent.putExtra("size", size);
            intent.putExtra("showVideo", showVideo);
            intent.putExtra("defaultOriginal", origin);
            if (text != null) {
                intent.putExtra("confirmText", text);
            }
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Opens the file browser for a result with a storage-label title, at most 9 selected files,
     * images hidden, mode 1 and type 2.
     */
    public static void openStoragePicker(Context context, int reqCode) {
        String text = ResourceUtils.getString(R.string.storage);
        openFileBrowserFull(context, ResourceUtils.getStorageLabel(text), 9, false, 1, 2, reqCode);
    }

    /**
     * Passes reqCode -1, which openFileBrowserFull reads as a start without a result, so any
     * Context works here.
     */
    public static void openFileBrowser(Context context, String title, int maxCount, boolean showImage, int mode, int type) {
        openFileBrowserFull(context, title, maxCount, showImage, mode, type, -1);
    }

    public static void openFileBrowserFull(Context context, String title, int maxCount, boolean showImage, int mode, int type, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(FileBrowserActivity.class)) {
            Intent intent = new Intent(context, FileBrowserActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("maxSelectedSize", maxCount);
            intent.putExtra("showImage", showImage);
            intent.putExtra("mode", mode);
            intent.putExtra("type", type);
            // Only -1 means a plain start; any other value, including other negatives, goes to
            // startActivityForResult and needs an Activity context.
            if (reqCode == -1) {
                context.startActivity(intent);
            } else {
                ((Activity) context).startActivityForResult(intent, reqCode);
            }
        }
    }

    /**
     * A null context falls back to the application context; starting from it works because the
     * intent carries NEW_TASK.
     */
    public static void openLoginAsLogout(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(LoginActivity.class)) {
            if (context == null) {
                context = YouduApp.getAppContext();
            }
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("logout", true);
            // NEW_TASK with CLEAR_TASK ends every activity of the task, so the login screen is
            // left alone with the logout flag set and back cannot return to a signed-in screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Same as openLoginAsLogout, with checkWipeList true added to the logout flag.
     */
    public static void openLoginWithWipeCheck(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(LoginActivity.class)) {
            if (context == null) {
                context = YouduApp.getAppContext();
            }
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("logout", true);
            intent.putExtra("checkWipeList", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Plain start with no flags and no extras, so the caller's back stack stays below the login
     * screen.
     */
    static public void openLogin(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(LoginActivity.class)) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Like startMainWithIntent but aimed at LoginActivity, without the empty-stack check or the
     * share-list copies; the caller is finished afterwards, so it must be an Activity.
     */
    static public void openLoginWithIntent(Context context, Intent intent) {
        if (!ActivityStack.getInstance().isActivityOpen(LoginActivity.class)) {
            Intent in = new Intent(context, LoginActivity.class);
            if (intent.getAction() != null) {
                in.setAction(intent.getAction());
            }
            if (intent.getExtras() != null) {
                in.putExtras(intent.getExtras());
            }
            context.startActivity(in);
            ((Activity) context).finish();
        }
    }

    static public void openAbout(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(AboutActivity.class)) {
            Intent intent = new Intent(context, AboutActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * The department screen reads the enterprise and node under kEntId and kDeptId;
     * openDeptPreview uses entId and deptId for its own screen, so the keys are not
     * interchangeable.
     */
    public static void openDept(Context context, int tnum, long node) {
        if (!ActivityStack.getInstance().isActivityOpen(DeptActivity.class)) {
            Intent intent = new Intent(context, DeptActivity.class);
            intent.putExtra("kEntId", tnum);
            intent.putExtra("kDeptId", node);
            context.startActivity(intent);
        }
    }

    /**
     * Opens UserActivity for a result with gid and deptId; openApp calls this with request code 3
     * and deptId 0.
     */
    public static void openUserPicker(Context context, long gid, int reqCode, long deptId) {
        if (!ActivityStack.getInstance().isActivityOpen(UserActivity.class)) {
            Intent intent = new Intent(context, UserActivity.class);
            intent.putExtra("gid", gid);
            intent.putExtra("deptId", deptId);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Guarded by isTopActivity instead of isActivityOpen, so a user screen can open over an older
     * user screen as long as the top activity is not a UserActivity.
     */
    public static void openUserPreview(Context context, long gid, int reqCode) {
        if (!ActivityStack.getInstance().isTopActivity(UserActivity.class)) {
            Intent intent = new Intent(context, UserActivity.class);
            intent.putExtra("gid", gid);
            intent.putExtra("fromPreview", true);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Opens favorite departments in selection mode: selected true, invite false, with the chosen
     * gids, the fixed gids and the selection limit.
     */
    public static void openFavoriteDepartments(Context context, ArrayList<Long> select, ArrayList<Long> fixed, int max, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(FavoriteDepartmentActivity.class)) {
            Intent intent = new Intent(context, FavoriteDepartmentActivity.class);
            intent.putExtra("selected", true);
            intent.putExtra("invite", false);
            intent.putExtra("selectedGids", select);
            intent.putExtra("fixedGids", fixed);
            intent.putExtra("maxSelect", max);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * The photo location goes under path and the save name under text; the result comes back under
     * reqCode.
     */
    public static void openSinglePhoto(Context context, String url, String saveName, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(SinglePhotoActivity.class)) {
            Intent intent = new Intent(context, SinglePhotoActivity.class);
            intent.putExtra("path", url);
            intent.putExtra("text", saveName);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Adds a type, and a sessionId when sid is not null, to what openSinglePhoto sends.
     */
    public static void openSinglePhotoWithType(Context context, String url, String saveName, int mode, String sid, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(SinglePhotoActivity.class)) {
            Intent intent = new Intent(context, SinglePhotoActivity.class);
            intent.putExtra("path", url);
            intent.putExtra("text", saveName);
            intent.putExtra("type", mode);
            if (sid != null) {
                intent.putExtra("sessionId", sid);
            }
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Delegates with backFixed false, so fixed ids are not asked back from the selector.
     */
    public static void openDeptSelector(Context context, ArrayList<Long> select, ArrayList<Long> fixed, String title, int max, int reqCode) {
        openDeptSelectorFull(context, select, fixed, title, max, false, reqCode);
    }

    /**
     * Selection mode of DeptActivity: selected true with selectedIds, fixedIds, title, maxSelect
     * and backFixedIds.
     */
    public static void openDeptSelectorFull(Context context, ArrayList<Long> select, ArrayList<Long> fixed, String title, int max, boolean backFixed, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(DeptActivity.class)) {
            Intent intent = new Intent(context, DeptActivity.class);
            intent.putExtra("selected", true);
            intent.putExtra("selectedIds", select);
            intent.putExtra("fixedIds", fixed);
            intent.putExtra("title", title);
            intent.putExtra("maxSelect", max);
            intent.putExtra("backFixedIds", backFixed);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Has no open-screen guard, so it starts even when a DeptActivity is open; it sends an empty
     * title and the kEntId and kDeptId starting point along with the selection extras.
     */
    public static void openDeptSelectorWithEnt(Context context, ArrayList<Long> select, ArrayList<Long> fixed, int reqCode, int max, int tnum, long node) {
        Intent intent = new Intent(context, DeptActivity.class);
        intent.putExtra("selected", true);
        intent.putExtra("selectedIds", select);
        intent.putExtra("fixedIds", fixed);
        intent.putExtra("maxSelect", max);
        intent.putExtra("title", "");
        intent.putExtra("kEntId", tnum);
        intent.putExtra("kDeptId", node);
        ((Activity) context).startActivityForResult(intent, reqCode);
    }


    /**
     * The media list does not travel in the intent; it is stored in the static
     * GalleryActivity.mediaList just before the start, and each call that passes the guard
     * replaces it.
     */
    public static void openGallery(Context context, MediaList mediaData, int maxCount, int max, int position, ArrayList<String> lastSelected, String title, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(GalleryActivity.class)) {
            Bundle bundle = new Bundle();
            bundle.putInt("size", maxCount);
            bundle.putInt("showSize", max);
            bundle.putInt("index", position);
            bundle.putStringArrayList("list", lastSelected);
            bundle.putString("confirmText", title);
            GalleryActivity.mediaList = mediaData;
            Intent intent = new Intent(context, GalleryActivity.class);
            intent.putExtras(bundle);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    public static void openSystemBroadcast(Context context, String sid) {
        if (!ActivityStack.getInstance().isActivityOpen(SystemAndBroadcastActivity.class)) {
            Intent intent = new Intent(context, SystemAndBroadcastActivity.class);
            intent.putExtra("sessionId", sid);
            context.startActivity(intent);
        }
    }

    /**
     * The JSON content is sent as its toString form and left out when null; title, time and type
     * are always sent.
     */
    public static void openSystemMsg(Context context, int type, String title, JSONArray content, String time) {
        if (!ActivityStack.getInstance().isActivityOpen(SystemMsgActivity.class)) {
            Intent intent = new Intent(context, SystemMsgActivity.class);
            intent.putExtra("title", title);
            if (content != null) {
                intent.putExtra("content", content.toString());
            }
            intent.putExtra("time", time);
            intent.putExtra("type", type);
            context.startActivity(intent);
        }
    }

    /**
     * Type 0 of BroadcastMsgActivity shows a received broadcast for a result; the sender goes
     * under gid and media under receiver.
     */
    public static void openBroadcastMsg(Context context, long sender, String title, JSONArray content, String time, String media, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(BroadcastMsgActivity.class)) {
            Intent intent = new Intent(context, BroadcastMsgActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("title", title);
            if (content != null) {
                intent.putExtra("content", content.toString());
            }
            intent.putExtra("time", time);
            intent.putExtra("gid", sender);
            intent.putExtra("receiver", media);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Type 1 of the same screen, keyed by session id, with own sent under edit; started without a
     * result.
     */
    public static void openBroadcastEdit(Context context, String sessionId, boolean own) {
        if (!ActivityStack.getInstance().isActivityOpen(BroadcastMsgActivity.class)) {
            Intent intent = new Intent(context, BroadcastMsgActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("edit", own);
            context.startActivity(intent);
        }
    }

    /**
     * Passes the current title and content so the edit screen starts from them.
     */
    public static void openAnnouncementModify(Context context, String sessionId, String title, String content) {
        if (!ActivityStack.getInstance().isActivityOpen(AnnouncementModifyActivity.class)) {
            Intent intent = new Intent(context, AnnouncementModifyActivity.class);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            context.startActivity(intent);
        }
    }

    public static void openCollections(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(CollectionsActivity.class)) {
            Intent intent = new Intent(context, CollectionsActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openSettings(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(SettingActivity.class)) {
            Intent intent = new Intent(context, SettingActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openAccountSafety(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(AccountSafetyActivity.class)) {
            Intent intent = new Intent(context, AccountSafetyActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openSilent(Context context, String sid) {
        if (!ActivityStack.getInstance().isActivityOpen(SilentActivity.class)) {
            Intent intent = new Intent(context, SilentActivity.class);
            intent.putExtra("sessionId", sid);
            context.startActivity(intent);
        }
    }

    public static void openSearch(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(SearchActivity.class)) {
            Intent intent = new Intent(context, SearchActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Has no open-screen guard, so it starts a new SearchActivity even when one is open, with
     * searchType and key.
     */
    public static void openSearchWithType(Context context, String target, String key) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("searchType", target);
        intent.putExtra("key", key);
        context.startActivity(intent);
    }

    /**
     * Hands a local attachment straight to the listener or downloads it first. If the stored file
     * already exists onOpenAttachment fires at once on the calling thread; otherwise the fetch
     * runs on the global executor and its outcome goes to one listener method on the main thread.
     */
    public static void downloadAttachment(String fid, final String sid, final boolean progress, final AttachmentActionListener listener) {
        // An attachment must be stored for fid, since its file path is read right away.
        Attachment attachment = AppContext.instance.getDataManager().getOrgInfoDao().getAttachment(fid);
        if (FileUtils.fileExists(attachment.getFilePath())) {
            listener.onOpenAttachment(attachment);
            return;
        }
        // done posts back to the main thread, so every listener call after a fetch happens there.
        // Checks run in order: a ready attachment whose file exists goes to onSaveAttachment, a
        // NOT_EXIST_IN_SVR state goes to onDeleteAttachment, and anything else goes to
        // onShareAttachment.
        final ResultCallback<Attachment> done = downloaded -> TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() {
                if ((downloaded.isReady() && downloaded.getFilePath() != null)
                        && new File(downloaded.getFilePath()).exists()) {
                    listener.onSaveAttachment(downloaded);
                    return;
                }

                if (downloaded.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                    listener.onDeleteAttachment(downloaded);
                    return;
                }

                listener.onShareAttachment(downloaded);
            }
        });
        // sid carries the file name here (ChatFileActivity passes fileId, fileName).
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() {
                FileSegment segment = new FileSegment();
                segment.setId(fid);
                segment.setName(sid);
                Attachment downloaded = AppContext.instance.getModelManager().getAttachmentImpl().fetchAttachment(segment, false);
                // When the fetch returns null the attachment read from the DAO is passed on
                // instead, so done always receives a non-null value and runs the checks above.
                done.onResult(downloaded != null ? downloaded : attachment);
            }
        });
    }

    /**
     * The MIME type is derived from the file name and decides which outside app can open it; with
     * no matching viewer the start ends in a toast.
     */
    public static void openFile(Context context, String filePathName) {
        String mimeType = FileUtils.getMimeType(filePathName);
        Intent intent = buildViewFileIntent(context, filePathName, mimeType);

        startActivitySafely(context, intent);
    }


    public static void openFeedback(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(FeedBackActivity.class)) {
            Intent intent = new Intent(context, FeedBackActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Type 8 items open as a chat record, passing the location title, file name and
     * downloaded-bytes value as the record's title, session id and message id, with fromCollect
     * true; every other type opens CollectDetailActivity for a result.
     */
    public static void openCollectDetail(Context context, MessageItem item, int reqCode) {

        if (item.getType() == 8) {
            openChatRecord(context, item.getLocationInfo().getTitle(), item.getFileName(), item.getDownloadedBytes(), true);
        } else {
            if (!ActivityStack.getInstance().isActivityOpen(CollectDetailActivity.class)) {
                Intent intent = new Intent(context, CollectDetailActivity.class);
                // The item is handed over through a static field set before the start, since it is
                // not put in the intent.
                CollectDetailActivity.collectMessage = item;
                ((Activity) context).startActivityForResult(intent, reqCode);
            }
        }
    }


    /**
     * Shows the service agreement page in WebActivity with the menu hidden; the URL is used as
     * given, with no token handling.
     */
    public static void openCopyright(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(WebActivity.class)) {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", YDURL.Html.CopyRight.getUrl());
            intent.putExtra("title", ResourceUtils.getString(R.string.service_agreement));
            intent.putExtra("showMenu", false);
            context.startActivity(intent);
        }
    }

    /**
     * Returns null when context or path is null. On API 24 and later a content URI comes from
     * FileProvider with the authority package name + .provider, which must match the provider
     * declared for the app; earlier levels get a file URI, because from API 24 handing file URIs
     * to other apps can throw.
     */
    public static Uri getFileUri(Context context, String filePath) {

        Uri uri = null;
        if (context == null || filePath == null) {
            return uri;
        }

        File file = new File(filePath);

        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, PackageUtils.getPackageName(context) + ".provider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * NEW_TASK allows a non-Activity context, and the grants let the receiving app read and write
     * a content URI; setDataAndType keeps both the URI and the MIME type, which separate setData
     * and setType calls would not.
     */
    private static Intent buildViewFileIntent(Context context, String filePathName, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri uri = getFileUri(context, filePathName);
        intent.setDataAndType(uri, mimeType);
        return intent;
    }


    static public void openSessionSetting(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(SessionSettingActivity.class)) {
            Intent intent = new Intent(context, SessionSettingActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openMessageAlertSetting(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(MessageAlertSettingActivity.class)) {
            Intent intent = new Intent(context, MessageAlertSettingActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openProfile(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(ProfileActivity.class)) {
            Intent intent = new Intent(context, ProfileActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Uses the fixed request code 4097, the same one openAvatarPreview uses; the caller's
     * onActivityResult has to check that code.
     */
    static public void openFontSetting(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(FontSettingActivity.class)) {
            Intent intent = new Intent(context, FontSettingActivity.class);
            ((Activity) context).startActivityForResult(intent, 4097);
        }
    }

    /**
     * Opens the vote list, or one vote when id is above 0, in WebActivity. The entrance URL is
     * fetched first behind a loading dialog that cannot be cancelled, and voteLoading blocks a
     * second fetch until the callback runs.
     */
    public static void openVote(final Activity context, final String sid, final long id) {
        if (voteLoading) {
            return;
        }
        voteLoading = true;
        final LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.show(ResourceUtils.getString(R.string.loading));
        loadingDialog.setCancelable(false);
        AppContext.instance.getModelManager().getDeviceModel().getChatExtEntrance(result -> {
            // Cleared before any other check, so a screen that finished during the fetch does not
            // leave later votes blocked.
            voteLoading = false;
            loadingDialog.dismissIfShowing();

            // The activity may have finished while the URL was fetched; the dialog is already
            // dismissed, so nothing more is shown.
            if (context == null || context.isFinishing()) {
                return;
            }

            if (result != null) {
                // Query parameters are added in the order client=mobile, token, sessId, lang and,
                // for a single vote, voteId; sessId is concatenated directly onto the URL.
                String url = AppCommonUtils.appendQueryParam(result, "client", "mobile");
                url = AppCommonUtils.appendQueryParam(url, "token", AppContext.instance.getModelManager().getAccountInfo().getToken());
                url += "&sessId=" + sid;
                url = AppCommonUtils.appendQueryParam(url, "lang", ResourceUtils.getLanguageCode());
                if (id > 0) {
                    url = AppCommonUtils.appendQueryParam(url, "voteId", String.valueOf(id));
                }
                // The list gets the vote title and a single vote gets no title extra; both open
                // with type 0 and the menu hidden.
                openWebUrlFull(context, url, 0, id > 0 ? null : ResourceUtils.getString(R.string.vote), false);
            } else {
                ((BaseActivity) context).showTip(
                        ResourceUtils.getString(
                                id > 0 ? R.string.unable_to_access_vote_detail : R.string.failed_to_open_vote_list
                        )
                );
            }
        });

    }

    /**
     * id 0 selects the vote list rather than a single vote.
     */
    public static void openVoteBySession(Activity context, String sid) {
        openVote(context, sid, 0L);
    }

    /**
     * Opens the page for a new vote. Unlike openVote there is no loading dialog and no re-entry
     * flag; a null sid returns before any fetch.
     */
    public static void publishVote(final Activity context, final String sid) {
        if (sid == null) {
            return;
        }

        AppContext.instance.getModelManager().getDeviceModel().getChatExtEntrance(result -> {
            if (context == null || context.isFinishing()) {
                return;
            }

            if (result != null) {
                String url = AppCommonUtils.appendQueryParam(result, "client", "mobile");
                url = AppCommonUtils.appendQueryParam(url, "token", AppContext.instance.getModelManager().getAccountInfo().getToken());
                url = AppCommonUtils.appendQueryParam(url, "sessId", sid);
                url = AppCommonUtils.appendQueryParam(url, "lang", ResourceUtils.getLanguageCode());
                // The #/add fragment goes after every query parameter, so it is not part of the
                // query itself.
                url += "#/add";
                openWebUrlFull(context, url, 0, null, false);
            } else {
                ((BaseActivity) context).showTip(ResourceUtils.getString(R.string.failed_to_publish_vote));
            }
        });
    }

    /**
     * Chain of defaults ending in openWebUrlFull: type 0, no title, menu shown.
     */
    static public void openWebUrl(Context context, String url) {
        openWebUrlForResult(context, url, 0);
    }

    static public void openWebUrlForResult(Context context, String url, int type) {
        openWebUrlWithTitle(context, url, type, null);
    }

    static public void openWebUrlWithTitle(Context context, String url, int type, String title) {
        openWebUrlFull(context, url, type, title, true);
    }

    /**
     * Opens a URL in WebActivity, preparing token URLs. A placeholder found by
     * findTokenPlaceholder turns type 0 into type 1. For type 1 the placeholder span from
     * res.first up to res.second is replaced with the URL-encoded $token$ marker, or token=$token$
     * is appended when there is no placeholder; then a device type and the language are added.
     */
    static public void openWebUrlFull(Context context, String url, int type, String title, boolean showMenu) {
        if (!ActivityStack.getInstance().isActivityOpen(WebActivity.class)) {
            Pair res = AppCommonUtils.findTokenPlaceholder(url);
            if (type == 0 && res != null) {
                type = 1;
            }
            if (type == 1) {
                if (res != null) {
                    // For example with res (20, 27) the URL keeps chars 0 to 19, gets the encoded
                    // marker, then continues from char 27 to the end.
                    url = url.substring(0, (Integer) res.first) + AppCommonUtils.urlEncodeUtf8("$token$") +
                            url.substring((Integer) res.second, url.length());
                } else {
                    url = AppCommonUtils.appendQueryParam(url, "token", "$token$");
                }
                url = AppCommonUtils.addDevTypeIfAbsent(url);
                url = AppCommonUtils.appendQueryParam(url, "lang", ResourceUtils.getLanguageCode());
            }
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("url", url);
            if (title != null) {
                intent.putExtra("title", title);
            }
            // showMenu is sent only when false, so the screen's own default applies when the menu
            // should show.
            if (!showMenu) {
                intent.putExtra("showMenu", showMenu);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Like openWebUrlFull, but type 1 is chosen only when a placeholder exists, no token parameter
     * is appended otherwise, data travels with the URL and the menu is always hidden.
     */
    public static void openWebWithData(Context context, String url, String data) {
        if (!ActivityStack.getInstance().isActivityOpen(WebActivity.class)) {
            int type = 0;
            Pair res = AppCommonUtils.findTokenPlaceholder(url);
            if (res != null) {
                type = 1;
                url = AppCommonUtils.addDevTypeIfAbsent(url);
                url = url.substring(0, (Integer) res.first) + AppCommonUtils.urlEncodeUtf8("$token$") +
                        url.substring((Integer) res.second, url.length());
                url = AppCommonUtils.appendQueryParam(url, "lang", ResourceUtils.getLanguageCode());
            }
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("url", url);
            intent.putExtra("data", data);
            intent.putExtra("showMenu", false);
            context.startActivity(intent);
        }
    }

    public static void openSessionSearch(Context context, String sid, int reqCode) {

        if (!ActivityStack.getInstance().isActivityOpen(SessionSearchActivity.class)) {
            Intent intent = new Intent(context, SessionSearchActivity.class);
            intent.putExtra("sessionId", sid);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Passes the login fields on to the code screen: buin, user name, password, phone and login
     * mode, each under its own key.
     */
    public static void openCodeReceiver(Context context, int buin, String userName, String password, String phone, int mode) {
        if (!ActivityStack.getInstance().isActivityOpen(CodeReceiverActivity.class)) {
            Intent intent = new Intent(context, CodeReceiverActivity.class);
            intent.putExtra("phone", phone);
            intent.putExtra("buin", buin);
            intent.putExtra("userName", userName);
            intent.putExtra("passWord", password);
            intent.putExtra("loginMode", mode);
            context.startActivity(intent);
        }
    }

    public static void openSessionMemberSelector(Context context, String id, String selector, boolean showAll, int reqCode) {
        openSessionMemberSelectorFull(context, id, selector, null, showAll, reqCode);
    }

    /**
     * mode is 0 when name is null or empty and 1 otherwise; a null name is sent as an empty
     * menuName, and selector goes under title.
     */
    public static void openSessionMemberSelectorFull(Context context, String id, String selector, String name, boolean showAll, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(SessionMemberSelectorActivity.class)) {
            Intent intent = new Intent(context, SessionMemberSelectorActivity.class);
            intent.putExtra("sessionId", id);
            intent.putExtra("mode", StringUtils.isEmpty(name) ? 0 : 1);
            intent.putExtra("menuName", name == null ? "" : name);
            intent.putExtra("title", selector);
            intent.putExtra("showAll", showAll);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * Always mode 1, with the maxSize limit and the preselected ids under select; showAll is not
     * sent here.
     */
    public static void openSessionMemberSelectorWithSize(Context context, String sid, String selector,
                                                         String name, ArrayList<Long> ids, int size, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(SessionMemberSelectorActivity.class)) {
            Intent intent = new Intent(context, SessionMemberSelectorActivity.class);
            intent.putExtra("sessionId", sid);
            intent.putExtra("mode", 1);
            intent.putExtra("menuName", name == null ? "" : name);
            intent.putExtra("title", selector);
            intent.putExtra("maxSize", size);
            intent.putExtra("select", ids);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    public static void startQrScan(Activity activity) {
        startQrScanWithType(activity, 0, false);
    }

    /**
     * Starts the scanner through the zxing IntentIntegrator with CaptureQrcodeActivity as the
     * capture screen and orientation unlocked; type and needResult go along as boxed extras, and
     * the result returns to the activity under the integrator's own request code.
     */
    public static void startQrScanWithType(Activity activity, int type, boolean result) {

        if (!ActivityStack.getInstance().isActivityOpen(CaptureQrcodeActivity.class)) {
            new com.google.zxing.integration.android.IntentIntegrator(activity)
                    .addExtra("type", Integer.valueOf(type))
                    .addExtra("needResult", Boolean.valueOf(result))
                    .setOrientationLocked(false)
                    .setCaptureActivity(CaptureQrcodeActivity.class)
                    .initiateScan();
        }
    }

    public static void openQrcodeDisplay(Context context, String content) {
        if (!ActivityStack.getInstance().isActivityOpen(QrcodeDisplayActivity.class)) {
            Intent intent = new Intent(context, QrcodeDisplayActivity.class);
            intent.putExtra("content", content);
            context.startActivity(intent);
        }
    }


    public static void openConfirmLogin(Context context, int ctype, String uuid) {
        if (!ActivityStack.getInstance().isActivityOpen(ConfirmLoginActivity.class)) {
            Intent intent = new Intent(context, ConfirmLoginActivity.class);
            intent.putExtra("ctype", ctype);
            intent.putExtra("uuid", uuid);
            context.startActivity(intent);
        }
    }

    public static void openFileCacheClear(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(FileCacheClearActivity.class)) {
            Intent intent = new Intent(context, FileCacheClearActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Only the start position is sent; the result comes back under reqCode.
     */
    public static void openChatPhotoPreview(Context context, int position, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(ChatPhotoPreviewActivity.class)) {
            Intent intent = new Intent(context, ChatPhotoPreviewActivity.class);
            intent.putExtra("position", position);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    public static void openServerSetting(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(ServerSettingActivity.class)) {
            Intent intent = new Intent(context, ServerSettingActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openServerQrcode(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(ServerQrcodeActivity.class)) {
            Intent intent = new Intent(context, ServerQrcodeActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * The bitmap is handed over through the static BitmapHolder.bitmap, set before the start, and
     * the fixed request code 4097 is used, as in openFontSetting.
     */
    public static void openAvatarPreview(Context context, Bitmap bitmap) {
        if (!ActivityStack.getInstance().isActivityOpen(AvatarPreviewActivity.class)) {
            Intent intent = new Intent(context, AvatarPreviewActivity.class);
            BitmapHolder.bitmap = bitmap;
            ((Activity) context).startActivityForResult(intent, 4097);
        }
    }

    public static void openAvatarCamera(Context context) {
        // Checks the open screen by its full class name string, so the guard depends on that
        // string matching AvatarCameraCaptureActivity's real name.
        if (!ActivityStack.getInstance().isActivityOpenByName("im.xinda.youdu.ui.activities.AvatarCameraCaptureActivity")) {
            Intent intent = new Intent(context, AvatarCameraCaptureActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openAvatarEdit(Context context, String path) {
        if (!ActivityStack.getInstance().isActivityOpen(AvatarEditActivity.class)) {
            Intent intent = new Intent(context, AvatarEditActivity.class);
            intent.putExtra("path", path);
            context.startActivity(intent);
        }
    }

    static public void openSelfStartGuide(Context context) {
        openSelfStartGuideForResult(context, -1);
    }

    /**
     * Custom builds get their own guide page with the app name added as a name parameter, other
     * builds the launch-permission page. A reqCode below 0 means a plain start without a result.
     */
    static public void openSelfStartGuideForResult(Context context, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(WebActivity.class)) {

            String url;

            if (AppCommonUtils.isCustomBuild(context)) {
                url = YDURL.Html.LaunchCustomPermission.getUrl();
                url = AppCommonUtils.appendQueryParam(url, "name", ResourceUtils.getAppName());
            } else {
                url = YDURL.Html.LaunchPermission.getUrl();
            }

            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", ResourceUtils.getString(R.string.self_start_up_guide));
            intent.putExtra("showMenu", false);

            if (reqCode >= 0) {
                ((Activity) context).startActivityForResult(intent, reqCode);
            } else {
                context.startActivity(intent);
            }
        }
    }


    /**
     * A null info sends an empty url rather than skipping the start.
     */
    public static void openUpgrade(Context context, UpgradeInfo info) {
        if (!ActivityStack.getInstance().isActivityOpen(DownloadOrUpdateActivity.class)) {
            Intent intent = new Intent(context, DownloadOrUpdateActivity.class);
            intent.putExtra("url", info == null ? "" : info.getUpgradeUrl());
            context.startActivity(intent);
        }
    }

    public static void openVerifyPassword(Context context, String enterprise, String user, String account) {
        if (!ActivityStack.getInstance().isActivityOpen(VerifyPasswordActivity.class)) {
            Intent intent = new Intent(context, VerifyPasswordActivity.class);
            intent.putExtra("enterprise", enterprise);
            intent.putExtra("user", user);
            intent.putExtra("account", account);
            context.startActivity(intent);
        }
    }

    public static void openDBMigration(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(DBMigrationActivity.class)) {
            Intent intent = new Intent(context, DBMigrationActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openEnterpriseApp(Context context, boolean editing) {
        if (!ActivityStack.getInstance().isActivityOpen(EnterpriseAppActivity.class)) {
            Intent intent = new Intent(context, EnterpriseAppActivity.class);
            intent.putExtra("editCommon", editing);
            context.startActivity(intent);
        }
    }

    /**
     * The browser application id extra carries this app's package, which lets a browser reuse one
     * window for links from this app; a missing browser ends in the toast.
     */
    public static void openBrowserUrl(Context context, String url) {
        Uri content_url = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                content_url);
        intent.putExtra("com.android.browser.application_id", context.getPackageName());
        startActivitySafely(context, intent);
    }

    /**
     * Set while launchExternalApp is busy and cleared on each path out of it, so taps during a
     * launch are ignored.
     */
    public static boolean appLaunching = false;

    /**
     * Starts another installed app by action and/or class. A missing or empty package leads to a
     * message or a download prompt; with both class and action empty it shows could_not_open_app.
     * Otherwise the intent is built on the global executor and started from the main thread.
     */
    public static void launchExternalApp(final Context context, final String action, final String packageName, final String className, final String downloadUrl, final boolean showProgress) {

        if (appLaunching) {
            return;
        }

        appLaunching = true;

        // isEmpty short-circuits, so an empty package never reaches the install check and goes
        // straight to the download branch.
        if (StringUtils.isEmpty(packageName) || !AppCommonUtils.isAppAvailable(context, packageName)) {
            if (StringUtils.isEmpty(downloadUrl)) {
                appLaunching = false;
                ((BaseActivity) context).showMessage(ResourceUtils.getString(R.string.application_not_installed), false);
                return;
            }

            // The flag stays set until a dialog button is pressed; only the determine button opens
            // the download URL in the browser.
            TextDialog dialog = new TextDialog(context);
            dialog.setText(ResourceUtils.getString(R.string.no_application_go_to_download))
                    .setPositiveText(ResourceUtils.getString(R.string.determine))
                    .setNegativeText(ResourceUtils.getString(R.string.cancel))
                    .setListener(text -> {
                        appLaunching = false;
                        if (text.equals(ResourceUtils.getString(R.string.determine))) {
                            openBrowserUrl(context, downloadUrl);
                        }
                    })
                    .show();

            return;
        }

        if (StringUtils.isEmpty(className) && StringUtils.isEmpty(action)) {
            ((BaseActivity) context).showMessage(ResourceUtils.getString(R.string.could_not_open_app), false);
            appLaunching = false;
            return;
        }


        // The loading dialog exists only when showProgress is true, and every use of it below is
        // guarded by the same flag.
        final LoadingDialog dialog = showProgress ? new LoadingDialog(context) : null;

        if (showProgress) {
            dialog.show(ResourceUtils.getString(R.string.processing));
        }

        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() {
                final Intent intent = new Intent();
                if (!StringUtils.isEmpty(action)) {
                    intent.setAction(action);
                }
                intent.setPackage(packageName);
                if (!StringUtils.isEmpty(className)) {
                    intent.setComponent(new ComponentName(packageName, className));
                }

                // The account token goes with the intent only when showProgress is set; openApp
                // passes the app's silent flag here.
                if (showProgress) {
                    intent.putExtra("token", AppContext.instance.getModelManager().getAccountInfo().getToken());
                }

                // NEW_TASK puts the other app's activity in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() {
                        if (showProgress) {
                            dialog.dismissIfShowing();
                        }
                        // The flag is cleared before the start, so a start that throws still frees
                        // later launches.
                        appLaunching = false;
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            LogUtils.error("call app failed at action:" + action
                                    + " packagename: " + packageName
                                    + " cls: " + className);
                            ((BaseActivity) context).showMessage(ResourceUtils.getString(R.string.could_not_open_app), false);
                        }
                    }
                });
            }
        });

    }

    public static void openInvitationShow(Context context) {

        if (!ActivityStack.getInstance().isActivityOpen(InvitationShowActivity.class)) {
            Intent intent = new Intent(context, InvitationShowActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * The gids go as a Serializable under SELECTED_GIDS inside a bundle.
     */
    public static void openInvitationEdit(Context context, ArrayList<Long> gids) {

        if (!ActivityStack.getInstance().isActivityOpen(InvitationEditActivity.class)) {
            Intent intent = new Intent(context, InvitationEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("SELECTED_GIDS", gids);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    public static void openInvitationEditForSession(Context context, String sid) {

        if (!ActivityStack.getInstance().isActivityOpen(InvitationEditActivity.class)) {
            Intent intent = new Intent(context, InvitationEditActivity.class);
            intent.putExtra("sessionId", sid);
            context.startActivity(intent);
        }
    }

    /**
     * The title is cut before being sent: the length of fs_chat_history minus 2 chars is dropped
     * from its end. For example a 20-char title and a 6-char string keep substring(0, 16); a title
     * shorter than that string's length minus 2 makes substring throw.
     */
    public static void openChatRecord(Context context, String title, String sessionId, long id, boolean fromCollect) {

        if (!ActivityStack.getInstance().isActivityOpen(ChatRecordActivity.class)) {
            Intent intent = new Intent(context, ChatRecordActivity.class);
            intent.putExtra("title", title.substring(0, title.length() - ResourceUtils.getString(R.string.fs_chat_history).length() + 2));
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("msgId", id);
            intent.putExtra("isFromCollection", fromCollect);
            context.startActivity(intent);
        }
    }

    public static void openSDCardFile(Context context, String path, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(SDCardFileActivity.class)) {
            Intent intent = new Intent(context, SDCardFileActivity.class);
            intent.putExtra("path", path);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    public static void openSDCard(Context context, int max, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(SDCardActivity.class)) {
            Intent intent = new Intent(context, SDCardActivity.class);
            intent.putExtra("maxSelectedSize", max);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * An empty list does nothing and a single path goes through shareImage's ACTION_SEND; two or
     * more go out as ACTION_SEND_MULTIPLE with one URI per path, in list order.
     */
    public static void shareImages(Context context, ArrayList<String> list) {

        if (list.size() == 0) {
            return;
        }

        if (list.size() == 1) {
            shareImage(context, list.get(0));
            return;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Uri uri = getFileUri(context, list.get(i));
            uris.add(uri);
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");

        startActivitySafely(context, intent);
    }


    /**
     * Shares one image file as a content or file URI under EXTRA_STREAM, with a read grant and
     * NEW_TASK so a non-Activity context works.
     */
    public static void shareImage(Context context, String filePathName) {
        Uri uri = getFileUri(context, filePathName);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("image/*");

        startActivitySafely(context, share);
    }

    public static void openClientManager(Context context, List<ClientItem> items) {
        if (!ActivityStack.getInstance().isActivityOpen(ClientManagerActivity.class)) {
            Intent intent = new Intent(context, ClientManagerActivity.class);
            context.startActivity(intent);
        }
    }


    public static void openVideoCapture(Context context, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(VideoCaptureActivity.class)) {
            Intent intent = new Intent(context, VideoCaptureActivity.class);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    /**
     * The outgoing flag is sent under the message key, next to the session, message, file id and
     * file name.
     */
    public static void openVideoView(Context context, String sid, long mid, String fid, String name, boolean outgoing) {
        if (!ActivityStack.getInstance().isActivityOpen(VideoViewActivity.class)) {
            Intent intent = new Intent(context, VideoViewActivity.class);
            intent.putExtra("sessionId", sid);
            intent.putExtra("msgId", mid);
            intent.putExtra("fileId", fid);
            intent.putExtra("fileName", name);
            intent.putExtra("message", outgoing);
            context.startActivity(intent);
        }
    }

    /**
     * Plays a local file given under videoPath instead of a message's video.
     */
    public static void openVideoPath(Context context, String path) {
        if (!ActivityStack.getInstance().isActivityOpen(VideoViewActivity.class)) {
            Intent intent = new Intent(context, VideoViewActivity.class);
            intent.putExtra("videoPath", path);
            context.startActivity(intent);
        }
    }

    public static void openEnterpriseServerSearch(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(EnterpriseServerInfoSearchActivity.class)) {
            Intent intent = new Intent(context, EnterpriseServerInfoSearchActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Fixed request code 4098 for the result; openSearchIndexDownload starts the same screen
     * without one.
     */
    public static void openSearchIndexDownloadForResult(Activity activity) {
        if (!ActivityStack.getInstance().isActivityOpen(SearchIndexDownloadActivity.class)) {
            Intent intent = new Intent(activity, SearchIndexDownloadActivity.class);
            activity.startActivityForResult(intent, 4098);
        }
    }

    public static void openSearchIndexDownload(Activity activity) {
        if (!ActivityStack.getInstance().isActivityOpen(SearchIndexDownloadActivity.class)) {
            Intent intent = new Intent(activity, SearchIndexDownloadActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Uses the Contacts.People content URI with company, name and phone extras; an empty company
     * or name is left out, and a missing contacts app ends in the no_contact_app toast.
     */
    public static void insertContact(Context context, String company, String name, String phone) {
        Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);

        if (!StringUtils.isEmpty(company)) {
            intent.putExtra("company", company);
        }

        if (!StringUtils.isEmpty(name)) {
            intent.putExtra("name", name);
        }

        intent.putExtra("phone", phone);

        startActivityOrToast(context, intent, ResourceUtils.getString(R.string.no_contact_app));
    }

    /**
     * Insert-or-edit picker; phone is sent with phone_type 3, an empty company or name is left
     * out, and a missing contacts app ends in the no_contact_app toast.
     */
    public static void editContact(Context context, String company, String name, String phone) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/person");
        intent.setType("vnd.android.cursor.item/contact");
        intent.setType("vnd.android.cursor.item/raw_contact");

        if (!StringUtils.isEmpty(company)) {
            intent.putExtra("company", company);
        }

        if (!StringUtils.isEmpty(name)) {
            intent.putExtra("name", name);
        }

        intent.putExtra("phone", phone);
        intent.putExtra("phone_type", 3);

        startActivityOrToast(context, intent, ResourceUtils.getString(R.string.no_contact_app));
    }

    public static void openApplicationDetails(Context context, String sid) {
        if (!ActivityStack.getInstance().isActivityOpen(ApplicationDetailsActivity.class)) {
            Intent intent = new Intent(context, ApplicationDetailsActivity.class);
            intent.putExtra("sessionId", sid);
            context.startActivity(intent);
        }
    }

    /**
     * Fetches the app's URL behind an uncancellable loading dialog. The result pairs a message
     * (first) with a URL (second): with a URL and a sid the page opens with sid as its data; with
     * a URL and no sid it opens with the display name and type 1 for silent apps; with no URL the
     * message is shown.
     */
    public static void openAppWithSession(Context context, AppInfo item, final String sid) {
        final LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.show(ResourceUtils.getString(R.string.loading));
        loadingDialog.setCancelable(false);
        AppContext.instance.getModelManager().getFileModel().fetchAppUrl(item.getAppId(), result -> {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismissIfShowing();
            }
            if (result.second != null) {
                if (sid != null) {
                    openWebWithData(context, result.second, sid);
                } else {
                    openWebUrlWithTitle(context, result.second, item.isSilent() ? 1 : 0, item.getDisplayName());
                }
            } else {
                ((BaseActivity) context).showMessage(result.first, false);
            }
        });

    }

    /**
     * Clears the app's new mark, then opens it by app type: 0 launches an outside app, 1 and 3
     * open its URL with a device type and record the open, 2 loads its app session, 4 goes to its
     * session, 6 opens the user picker for its gid, 11 fetches its URL first; other types show
     * app_not_support.
     */
    public static void openApp(final Context context, final AppInfo item) {
        AppContext.instance.getModelManager().getFileModel().removeNewAppId(item.getAppId());
        switch (item.getAppType()) {
            case 0: {
                launchExternalApp(context, item.getAction(), item.getPackageName(), item.getClassName(), item.getDownloadUrl(), item.isSilent());
                break;
            }
            case 1:
            case 3:
                openWebUrlWithTitle(context, AppCommonUtils.addDevTypeParam(item.getUrl()), item.isSilent() ? 1 : 0, item.getDisplayName());
                AppContext.instance.getModelManager().getFileModel().openApp(item.getAppId());
                break;
            case 2:
                // The app session is loaded asynchronously; a null session shows
                // failed_to_start_app_session.
                AppContext.instance.getModelManager().getSessionModel().loadAppSession(item.getAppId(), session -> {
                    if (session != null) {
                        openAppSession(context, session.getSessionId());
                    } else {
                        ((BaseActivity) context).showMessage(ResourceUtils.getString(R.string.failed_to_start_app_session), false);
                    }
                });
                break;
            case 4:
                gotoSession(context, item.getSessionId());
                break;
            case 6:
                openUserPicker(context, item.getGid(), 3, 0L);
                break;
            case 11: {
                openAppWithSession(context, item, null);
                AppContext.instance.getModelManager().getFileModel().openApp(item.getAppId());
                break;
            }
            default:
                ((BaseActivity) (context)).showMessage(ResourceUtils.getString(R.string.app_not_support), false);
                break;
        }
    }

    public static void openMapLocation(Context context, String sid) {

        if (!ActivityStack.getInstance().isActivityOpen(MapLocationActivity.class)) {
            Intent intent = new Intent(context, MapLocationActivity.class);
            intent.putExtra("sessionId", sid);
            context.startActivity(intent);
        }
    }

    /**
     * Returns null for an empty path or one not ending in .apk. filePath must not be null, since
     * the File is built before that check.
     */
    public static Intent buildInstallApkIntent(Context context, String filePath) {

        Intent install = null;

        File file = new File(filePath);

        if (!StringUtils.isEmpty(filePath) && filePath.endsWith(".apk")) {
            install = new Intent();
            install.putExtra("return-data", false);
            Uri uri;
            // From API 24 the package installer gets a content URI with a read grant; before that
            // ACTION_VIEW with a file URI and the package-archive MIME type is used.
            if (Build.VERSION.SDK_INT >= 24) { //android 7.0
                uri = FileProvider.getUriForFile(context, PackageUtils.getPackageName(context) + ".provider", file);
                install.setAction(Intent.ACTION_INSTALL_PACKAGE);
                install.setData(uri);
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                uri = Uri.fromFile(file);
                install.setAction(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        return install;
    }

    /**
     * Does nothing when no install intent can be built; a start that throws is only logged.
     */
    public static void installApk(Context context, String filePath) {

        Intent install = buildInstallApkIntent(context, filePath);

        if (install != null) {
            try {
                context.startActivity(install);
            } catch (Exception ex) {
                LogUtils.error(ex.toString());
            }
        }

    }

    /**
     * Returns true once the home-screen intent is started and false when starting it throws.
     */
    public static boolean goHome(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
        }
        return false;
    }

    public static void openWipeData(Context context, ArrayList<WipeInfo> wipeInfos) {
        if (!ActivityStack.getInstance().isActivityOpen(WipeDataActivity.class)) {
            Intent intent = new Intent(context, WipeDataActivity.class);
            // NEW_TASK lets this, and the password screens below, start from a non-Activity
            // context; CLEAR_TASK closes the login screen that asked for the wipe, so the wipe
            // can end on a fresh one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putParcelableArrayListExtra("wipeInfos", wipeInfos);
            context.startActivity(intent);
        }
    }

    public static void openDevices(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(DevicesActivity.class)) {
            Intent intent = new Intent(context, DevicesActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openEnterPsw(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(EnterPswActivity.class)) {
            Intent intent = new Intent(context, EnterPswActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Records CreatePswActivity's simple name on ActivityStack before starting it, and uses
     * NEW_TASK so a non-Activity context works.
     */
    public static void openCreatePsw(Context context, int createMode) {
        if (!ActivityStack.getInstance().isActivityOpen(CreatePswActivity.class)) {
            ActivityStack.getInstance().addActivity(MessageUtils.getSimpleClassName(CreatePswActivity.class));
            Intent intent = new Intent(context, CreatePswActivity.class);
            intent.putExtra("CreateMode", createMode);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openOfflinePasswordSetting(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(OfflinePasswordSettingActivity.class)) {
            Intent intent = new Intent(context, OfflinePasswordSettingActivity.class);
            context.startActivity(intent);
        }
    }


    /**
     * The file info travels as a whole object under file, with type 0 and the id under msgId.
     */
    public static void openChatFile(Context context, UIFileInfo info, String sid, long fid) {

        if (!ActivityStack.getInstance().isActivityOpen(ChatFileActivity.class)) {
            Intent intent = new Intent(context, ChatFileActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("file", info);
            intent.putExtra("sessionId", sid);
            intent.putExtra("msgId", fid);
            context.startActivity(intent);
        }
    }


    /**
     * A null value is sent as an empty lastValue.
     */
    public static void openSingleModify(Context context, int mode, String value) {
        if (!ActivityStack.getInstance().isActivityOpen(SingleModifyActivity.class)) {
            Intent intent = new Intent(context, SingleModifyActivity.class);
            intent.putExtra("type", mode);
            intent.putExtra("lastValue", value == null ? "" : value);
            context.startActivity(intent);
        }
    }

    /**
     * Type 4 is the key-based variant, with its own key and title.
     */
    public static void openSingleModifyWithKey(Context context, String key, String title, String value) {
        if (!ActivityStack.getInstance().isActivityOpen(SingleModifyActivity.class)) {
            Intent intent = new Intent(context, SingleModifyActivity.class);
            intent.putExtra("type", 4);
            intent.putExtra("key", key);
            intent.putExtra("title", title);
            intent.putExtra("lastValue", value == null ? "" : value);
            context.startActivity(intent);
        }
    }

    public static void openModifyPassword(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(ModifyPasswordActivity.class)) {
            Intent intent = new Intent(context, ModifyPasswordActivity.class);
            context.startActivity(intent);
        }
    }

    public static void openSessionMessage(Context context, String key, String sid) {
        if (!ActivityStack.getInstance().isActivityOpen(SessionMessageActivity.class)) {
            Intent intent = new Intent(context, SessionMessageActivity.class);
            intent.putExtra("key", key);
            intent.putExtra("sessionId", sid);
            context.startActivity(intent);
        }
    }

    /**
     * The list order is free server (0), then internal server (1). free selects index 0, so the
     * list order and the preselected index must stay in step.
     */
    public static void openLoginModeSelect(Context context, boolean free, int reqCode) {
        ArrayList<String> list = new ArrayList<>();
        list.add(ResourceUtils.getString(R.string.free_server));
        list.add(ResourceUtils.getString(R.string.internal_server));
        String title = ResourceUtils.getString(R.string.login_mode_select);
        openRadioList(context, title, list, free ? 0 : 1, reqCode);
    }

    public static void openFaq(Context context) {
        openWebUrl(context, YDURL.Html.FaqIndex.getUrl());
    }

    /**
     * Sends type 0 and starts for a result; openRadioListNoResult sends the caller's mode instead
     * and starts without one.
     */
    public static void openRadioList(Context context, String title, ArrayList<String> list, int position, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(RadioListActivity.class)) {
            Intent intent = new Intent(context, RadioListActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("list", list);
            intent.putExtra("position", position);
            intent.putExtra("type", 0);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    public static void openRadioListNoResult(Context context, String title, ArrayList<String> list, int position, int mode) {
        if (!ActivityStack.getInstance().isActivityOpen(RadioListActivity.class)) {
            Intent intent = new Intent(context, RadioListActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("list", list);
            intent.putExtra("position", position);
            intent.putExtra("type", mode);
            context.startActivity(intent);
        }
    }

    /**
     * Joins a running call for a session. The session is queried first; a null session, one with
     * company type, no call info, or call info that isConsistent stops with a log. The rest runs
     * on the main thread after checkVoipConfigured approves: a single chat opens the two-person
     * meeting and other sessions the video conference.
     */
    public static void gotoConferenceByJoin(final Context context, final String sid, final long sender) {

        AppContext.instance.getModelManager().getSessionModel().querySession(sid, true, session -> {
            if (LogUtils.debugEnabled)
                LogUtils.debug("gotoConferenceByJoin");

            if (session == null) {
                LogUtils.error("sessionId:" + sid + ", sessionInfo is null");
                return;
            }
            if (session.hasCompanyType()) {
                LogUtils.error("sessionInfo is inter");
                return;
            }

            final SessionInfo voipInfo = AppContext.instance.getModelManager().getMediaChatModel().getMember(sid);

            if (voipInfo == null || voipInfo.isConsistent()) {
                LogUtils.error("voipInfo can leave, null:" + (voipInfo == null));
                return;
            }

            TaskExecutors.mainThread().execute(new Task() {
                @Override
                protected void run() throws Exception {

                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("canGotoVideoConference " + (context == null));
                    }

                    CommonUiUtils.instance.checkVoipConfigured(context, configured -> {
                        if (configured) {
                            if (session.isSingleChat()) {
                                // sender -1 skips the membership check; otherwise the sender must
                                // be one of the session's members, and a null member list also
                                // rejects it.
                                if (sender == -1L
                                        || (session.getMemberIds() != null && session.getMemberIds().contains(sender))) {
                                    // Call type 1 starts with video on; any other type starts
                                    // without it.
                                    openDoubleMeeting(context, sid, sender, voipInfo.getType() == 1);
                                } else {
                                    LogUtils.error("sender not in sessionInfo member");
                                }
                            } else {
                                openVideoConference(context, sid, (ArrayList<Long>) voipInfo.getMemberIds(),
                                        voipInfo.getType() == 1, sender);
                            }
                        }
                    });
                }
            });
        });
    }

    /**
     * Finds an activity to show the call from. With none current the default activity is launched;
     * a current one that is not a CallActivity joins at once. Otherwise a callback registered on
     * YouduApp waits for the next activity passed to it that is not a CallActivity.
     */
    public static void gotoConference(final String sid, final long sender) {

        Activity activity = YouduApp.getCurrentActivity();

        if (activity == null) {
            DefaultActivityLauncher.instance.launchDefaultActivity(YouduApp.getAppContext());
        }

        if (activity != null && !(activity instanceof CallActivity)) {
            gotoConferenceByJoin(activity, sid, sender);
            return;
        }

        YouduApp.addCallback(new ResultCallback<Activity>() {
            @Override
            public void onResult(Activity result) {
                if (result instanceof CallActivity) {
                    return;
                }
                // Removing the callback before joining makes it act once; a CallActivity passed in
                // leaves it registered.
                YouduApp.removeCallback(this);
                gotoConferenceByJoin(result, sid, sender);
            }
        });
    }

    /**
     * Members come from the stored session; called is true when the sender is not this user's gid,
     * and the sender goes under inviter.
     */
    public static void openDoubleMeeting(Context context, String sid, long sender, boolean video) {

        if (!ActivityStack.getInstance().isActivityOpen(DoubleMeetingActivity.class)) {
            final Session session = AppContext.instance.getDataManager().getSessionDao().getSession(sid, false);

            if (session == null) {
                LogUtils.error("goto double meeting, but session info is null");
                return;
            }

            Intent intent = new Intent(context, DoubleMeetingActivity.class);
            intent.putExtra("sessionId", sid);
            intent.putExtra("members", (ArrayList<Long>) session.getMemberIds());
            intent.putExtra("defaultVideo", video);
            intent.putExtra("called", sender != SettingsModel.getGid());
            intent.putExtra("inviter", sender);
            context.startActivity(intent);
        }
    }

    /**
     * Members come from the caller here, not from the stored session; called and inviter follow
     * the same sender rule as openDoubleMeeting.
     */
    public static void openVideoConference(Context context, String sid, ArrayList<Long> members, boolean video, long sender) {
        if (!ActivityStack.getInstance().isActivityOpen(VideoConferenceActivity.class)) {
            Intent intent = new Intent(context, VideoConferenceActivity.class);
            intent.putExtra("sessionId", sid);
            intent.putExtra("members", members);
            intent.putExtra("defaultVideo", video);
            intent.putExtra("called", sender != SettingsModel.getGid());
            intent.putExtra("inviter", sender);
            context.startActivity(intent);
        }
    }

    /**
     * The list order, simplified then English, must stay in step with the preselected index, which
     * is 1 for English; it opens with mode 2 and no result.
     */
    public static void openLanguageSelect(Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(ResourceUtils.getString(R.string.simplified));
        list.add(ResourceUtils.getString(R.string.english));
        String title = ResourceUtils.getString(R.string.language);
        openRadioListNoResult(context, title, list, ResourceUtils.isEnglish() ? 1 : 0, 2);
    }

    public static void openSessionManage(Context context, String sid) {
        if (!ActivityStack.getInstance().isActivityOpen(SessionManageActivity.class)) {
            Intent intent = new Intent(context, SessionManageActivity.class);
            intent.putExtra("sessionId", sid);
            context.startActivity(intent);
        }
    }

    /**
     * Opens only when no preview is open, ChatAdapter2 selection is not locked, and the chat or
     * app-session screen is on top.
     */
    public static void openSingleMessagePreview(Context context, String sid, long mid) {
        if (!ActivityStack.getInstance().isActivityOpen(SingleMessagePreviewActivity.class)
                && !ChatAdapter2.selectionLocked
                && (ActivityStack.getInstance().isTopActivity(ChatActivity2.class)
                || ActivityStack.getInstance().isTopActivity(AppSessionActivity.class))) {
            Intent intent = new Intent(context, SingleMessagePreviewActivity.class);
            intent.putExtra("sessionId", sid);
            intent.putExtra("msgId", mid);
            context.startActivity(intent);
        }
    }

    public static void openManageSticker(Context context) {
        if (!ActivityStack.getInstance().isActivityOpen(ManageStickerActivity.class)) {
            Intent intent = new Intent(context, ManageStickerActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * For post the account is appended to the URL and type 1 is used; otherwise the URL opens as
     * given with type 0.
     */
    public static void openAccountChat(Context context, String url, boolean post) {
        openWebUrlForResult(context, post ? AppCommonUtils.appendQueryParam(url, "account",
                AppContext.instance.getModelManager().getAccountInfo().getAccount()) : url, post ? 1 : 0);
    }

    /**
     * The item's avatar URL is the page to open, and status 1 selects the post form.
     */
    public static void openSessionWithItem(Context context, MessageExtraInfo item) {
        openAccountChat(context, item.getAvatarUrl(), item.getStatus() == 1);
    }

    public static void openSMSSend(Context context, String sid) {
        if (!ActivityStack.getInstance().isActivityOpen(SMSSendActivity.class)) {
            Intent intent = new Intent(context, SMSSendActivity.class);
            intent.putExtra("sessionId", sid);
            context.startActivity(intent);
        }
    }

    public static void openSMSResult(Context context, ArrayList<String> success, ArrayList<String> fail) {
        if (!ActivityStack.getInstance().isActivityOpen(SMSResultActivity.class)) {
            Intent intent = new Intent(context, SMSResultActivity.class);
            intent.putExtra("success", success);
            intent.putExtra("fail", fail);
            context.startActivity(intent);
        }
    }

    public static void openDeptPreview(Context context, int tnum, long node) {
        if (!ActivityStack.getInstance().isActivityOpen(DeptPreviewActivity.class)) {
            Intent intent = new Intent(context, DeptPreviewActivity.class);
            intent.putExtra("entId", tnum);
            intent.putExtra("deptId", node);
            context.startActivity(intent);
        }
    }

    public static void openSignatureModify(Context context, String value) {
        if (!ActivityStack.getInstance().isActivityOpen(SignatureModifyActivity.class)) {
            Intent intent = new Intent(context, SignatureModifyActivity.class);
            intent.putExtra("lastValue", value == null ? "" : value);
            context.startActivity(intent);
        }
    }

    public static void openPhoneIdentify(Context context) {
        openPhoneIdentifyForResult(context, -1);
    }

    /**
     * A reqCode of 0 or above starts for a result and returns; below 0 it is a plain start.
     */
    public static void openPhoneIdentifyForResult(Context context, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(PhoneIdentifyActivity.class)) {
            Intent intent = new Intent(context, PhoneIdentifyActivity.class);
            if (reqCode >= 0) {
                ((Activity) context).startActivityForResult(intent, reqCode);
                return;
            }
            context.startActivity(intent);
        }
    }

    /**
     * Opens the overlay-permission settings page for this package; returns false when it cannot be
     * started, including when the context is not an Activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean openOverlayPermission(Context context, int reqCode) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, reqCode);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * The point's coordinates, zoom, title and subtitle go as separate extras, the subtitle under
     * content.
     */
    public static void openMapView(Context context, String sid, long fid, MapPoint mapPoint) {
        if (!ActivityStack.getInstance().isActivityOpen(MapViewActivity.class)) {
            Intent intent = new Intent(context, MapViewActivity.class);
            intent.putExtra("lat", mapPoint.getLatitude());
            intent.putExtra("lng", mapPoint.getLongitude());
            intent.putExtra("zoom", mapPoint.getZoom());
            intent.putExtra("title", mapPoint.getTitle());
            intent.putExtra("content", mapPoint.getSubtitle());
            intent.putExtra("sessionId", sid);
            intent.putExtra("msgId", fid);
            context.startActivity(intent);
        }
    }

    /**
     * Both points are first run through MapLinkHelper.convertToGcj02, each replaced by its
     * returned pair. The installed map app is tried with a navigation URI; when that fails the web
     * URI opens in a browser. The address is empty in both.
     */
    public static void openMap(Context context, double latitude, double longitude, String title, double latitude2, double longitude2, String title2) {

        double[] val = MapLinkHelper.instance.convertToGcj02(latitude, longitude);
        latitude = val[0];
        longitude = val[1];

        val = MapLinkHelper.instance.convertToGcj02(latitude2, longitude2);
        latitude2 = val[0];
        longitude2 = val[1];

        if (tryOpenNativeMap(context, latitude, longitude, title, latitude2, longitude2, title2, "")) {
            return;
        }

        openMapWeb(context, latitude, longitude, title, latitude2, longitude2, title2, "");
    }

    /**
     * Same conversion of both points, then the map app named by package; when that fails a fixed
     * mobile web page opens in the browser.
     */
    public static void openMapFallback(Context context, double latitude, double longitude, String title, double latitude2, double longitude2, String title2) {

        double[] val = MapLinkHelper.instance.convertToGcj02(latitude, longitude);
        latitude = val[0];
        longitude = val[1];

        val = MapLinkHelper.instance.convertToGcj02(latitude2, longitude2);
        latitude2 = val[0];
        longitude2 = val[1];

        if (tryOpenAmap(context, latitude, longitude, title, latitude2, longitude2, title2)) {
            return;
        }

        openBrowserUrl(context, "http://wap.amap.com/");
    }

    /**
     * Runs only when MapLinkHelper reports the map app installed; a URI that does not parse or an
     * activity that cannot be started returns false.
     */
    private static boolean tryOpenNativeMap(Context context, double sLat, double sLng, String sName, double dLat, double dLng, String dName, String address) {

        if (MapLinkHelper.instance.isAmapInstalled()) {
            try {
                Intent intent = Intent.parseUri(MapLinkHelper.instance.buildNavigationUri(
                        String.valueOf(sLat), String.valueOf(sLng), sName,
                        String.valueOf(dLat), String.valueOf(dLng), dName,
                        address, ""
                ), 0);
                context.startActivity(intent);
                return true;
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * The app name goes into the web URI as its last argument, and a missing browser ends in the
     * toast.
     */
    private static void openMapWeb(Context context, double sLat, double sLng, String sName, double dLat, double dLng, String dName, String address) {
        Uri uri = Uri.parse(MapLinkHelper.instance.buildWebUri(
                String.valueOf(sLat), String.valueOf(sLng), sName,
                String.valueOf(dLat), String.valueOf(dLng), dName,
                address, ResourceUtils.getAppName()
        ));
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Returns true only when the converter is available, both points convert and the intent
     * starts. The points pass through the location library's CoordinateConverter, and the intent
     * is pinned to one package, so a missing app throws and returns false.
     */
    private static boolean tryOpenAmap(Context context, double sLat, double sLng, String sName, double dLat, double dLng, String dName) {
        boolean converterAvailable = MapLinkHelper.instance.isConverterAvailable();
        try {
            if (converterAvailable) {
                CoordinateConverter converter = new CoordinateConverter(context);
                converter.from(CoordinateConverter.CoordType.BAIDU);

                DPoint fromPoint = null;
                DPoint endPoint = null;
                try {
                    converter.coord(new DPoint(sLat, sLng));
                    fromPoint = converter.convert();
                    converter.coord(new DPoint(dLat, dLng));
                    endPoint = converter.convert();
                } catch (Exception ex) {
                    // A failure here clears endPoint, so the null check below returns false even
                    // when fromPoint was already converted.
                    ex.printStackTrace();
                    endPoint = null;
                }

                if (fromPoint == null || endPoint == null) {
                    return false;
                }

                String uri = MapLinkHelper.instance.buildAmapUri(ResourceUtils.getAppName(), String.valueOf(fromPoint.getLatitude()),
                        String.valueOf(fromPoint.getLongitude()), sName,
                        String.valueOf(endPoint.getLatitude()), String.valueOf(endPoint.getLongitude()), dName);

                Intent intent = new Intent(Intent.ACTION_VIEW);


                intent.setPackage("com.autonavi.minimap");

                intent.setData(Uri.parse(uri));

                context.startActivity(intent);
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public static void openReceiptStatus(Context context, String sid, long fid) {
        if (!ActivityStack.getInstance().isActivityOpen(ReceiptStatusActivity.class)) {
            Intent intent = new Intent(context, ReceiptStatusActivity.class);
            intent.putExtra("sessionId", sid);
            intent.putExtra("msgId", fid);
            context.startActivity(intent);
        }
    }

    /**
     * Returns false when the location settings screen cannot be started.
     */
    public static boolean openLocationSettings(Activity activity, int reqCode) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, reqCode);
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    public static void openBackground(Context context, String sid) {
        if (!ActivityStack.getInstance().isActivityOpen(BackgroundActivity.class)) {
            Intent intent = new Intent(context, BackgroundActivity.class);
            if (sid != null) {
                intent.putExtra("sessionId", sid);
            }
            context.startActivity(intent);
        }
    }

    /**
     * The url is sent under the sessionId key.
     */
    public static void openDefaultBackground(Context context, String url) {
        if (!ActivityStack.getInstance().isActivityOpen(DefaultBackgroundActivity.class)) {
            Intent intent = new Intent(context, DefaultBackgroundActivity.class);
            intent.putExtra("sessionId", url);
            context.startActivity(intent);
        }
    }

    /**
     * Names the system settings component directly; on a device without it startActivitySafely
     * shows the toast.
     */
    public static void openAppDetailsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
        intent.setData(Uri.parse("package:" + PackageUtils.getPackageName(context)));
        startActivitySafely(context, intent);
    }

    public static void openAllSessions(Context context, int reqCode) {
        if (!ActivityStack.getInstance().isActivityOpen(AllSessionsActivity.class)) {
            Intent intent = new Intent(context, AllSessionsActivity.class);
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
    }

    public static void openWebFile(Context context, String url, String userAgent, String fileName) {
        if (!ActivityStack.getInstance().isActivityOpen(WebFileActivity.class)) {
            Intent intent = new Intent(context, WebFileActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("userAgent", userAgent);
            intent.putExtra("fileName", fileName);
            context.startActivity(intent);
        }
    }

    // Names the screens call these launches by; each one opens the screen through the launch
    // above that does the work.

    public static void openSession(Context context, String sid) {
        gotoSession(context, sid);
    }

    public static void openAnnouncement(Context context, String sessionId, boolean own) {
        openBroadcastEdit(context, sessionId, own);
    }

    public static void editAnnouncement(Context context, String sessionId, String title, String content) {
        openAnnouncementModify(context, sessionId, title, content);
    }

    public static void openGroupManagement(Context context, String sid) {
        openSessionManage(context, sid);
    }

    public static void openSessionBackground(Context context, String sid) {
        openBackground(context, sid);
    }

    public static void searchSessionContent(Context context, String sid, int reqCode) {
        openSessionSearch(context, sid, reqCode);
    }

    /**
     * Goes through openAddMembers, so its group-creation permission check and type 2 apply.
     */
    public static void selectContacts(Context context, ArrayList<Long> fixed, int reqCode) {
        openAddMembers(context, fixed, reqCode);
    }

    public static void selectSessionMember(Context context, String sid, String selector, boolean showAll, int reqCode) {
        openSessionMemberSelector(context, sid, selector, showAll, reqCode);
    }

    public static void selectSessionMembers(Context context, String sid, String selector, String name, boolean showAll, int reqCode) {
        openSessionMemberSelectorFull(context, sid, selector, name, showAll, reqCode);
    }

    public static void openAllSessionGroups(Context context, int reqCode) {
        openAllSessions(context, reqCode);
    }

    public static void openFavoriteDepartmentSelector(Context context, ArrayList<Long> select, ArrayList<Long> fixed, int max, int reqCode) {
        openFavoriteDepartments(context, select, fixed, max, reqCode);
    }

    public static void openOrganizationSelector(Context context, ArrayList<Long> select, ArrayList<Long> fixed, String title, int max, int reqCode) {
        openDeptSelector(context, select, fixed, title, max, reqCode);
    }

    public static void gotoChatPhotoPreview(Context context, int position, int reqCode) {
        openChatPhotoPreview(context, position, reqCode);
    }

    public static void gotoRepost(Context context, String sid, long mid, int reqCode) {
        shareMessage(context, sid, mid, reqCode);
    }

    /**
     * Opens the user picker for a result, with the given department id.
     */
    public static void startUserInfo(Context context, long gid, int reqCode, long deptId) {
        openUserPicker(context, gid, reqCode, deptId);
    }

    public static void startReceiptDetail(Context context, String sid, long mid) {
        openReceiptStatus(context, sid, mid);
    }

    public static void startTextPreview(Context context, String sid, long mid) {
        openSingleMessagePreview(context, sid, mid);
    }

    /**
     * Needs no context; gotoConference finds or waits for the activity to join from.
     */
    public static void startMediaChat(String sid, long sender) {
        gotoConference(sid, sender);
    }

    public static void openMeeting(Context context, String sid, long sender, ArrayList<Long> members, boolean video) {
        openVideoConference(context, sid, members, video, sender);
    }

    public static boolean openOverlaySettings(Context context, int reqCode) {
        return openOverlayPermission(context, reqCode);
    }

    /**
     * Help for a sign-in that is refused: the FAQ pages.
     */
    public static void openLoginHelp(Context context) {
        openFaq(context);
    }

    /**
     * The guide to the permissions phone identify needs: the launch-permission guide page.
     */
    public static void openPhoneIdentifyGuide(Context context) {
        openSelfStartGuide(context);
    }
}
