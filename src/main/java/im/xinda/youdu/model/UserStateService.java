/*
 * Maps numeric user states to localized display texts and to a three-way offline, leave or online
 * class, and declares the state-tracking operations a concrete service supplies. The texts are
 * loaded from resources into static fields and an index-ordered array when the class initializes.
 * Both static lookups index that array, so its order defines what each state number means.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.R;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.utils.HasUserId;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public abstract class UserStateService {

    public static String stateOfflineText;
    public static String statePcOnlineText;
    public static String stateWebOnlineText;
    public static String stateRtxOnlineText;
    public static String stateMobileOnlineText;
    public static String stateWechatOnlineText;
    public static String statePcLeaveText;
    public static String stateRtxLeaveText;
    public static String stateMacOnlineText;
    public static String stateMacLeaveText;

    /**
     * The index equals the state number: 0 is offline, 4 and 5 are both mobile online, and 7, 8
     * and 10 are leave texts; 11 entries in all.
     */
    static String[] stateTexts;

    /**
     * Calling it again reloads every text field and rebuilds the array from current resources.
     */
    public static void initStateTexts() {

        stateOfflineText = ResourceUtils.getString(R.string.state_offline);
        statePcOnlineText = ResourceUtils.getString(R.string.state_pc_online_PC);
        stateWebOnlineText = ResourceUtils.getString(R.string.state_web_online);
        stateRtxOnlineText = ResourceUtils.getString(R.string.state_rtx_online);
        stateMobileOnlineText = ResourceUtils.getString(R.string.state_mobile_online);
        stateWechatOnlineText = ResourceUtils.getString(R.string.state_wechat_online);
        statePcLeaveText = ResourceUtils.getString(R.string.state_pc_leave);
        stateRtxLeaveText = ResourceUtils.getString(R.string.state_rtx_leave);
        stateMacOnlineText = ResourceUtils.getString(R.string.state_mac_online);
        stateMacLeaveText = ResourceUtils.getString(R.string.state_mac_leave);

        stateTexts = new String[] {
                stateOfflineText,
                statePcOnlineText,
                stateWebOnlineText,
                stateRtxOnlineText,
                stateMobileOnlineText,
                stateMobileOnlineText, // mobile online
                stateWechatOnlineText,
                statePcLeaveText,
                stateRtxLeaveText,
                stateMacOnlineText,
                stateMacLeaveText
        };
    }

    static {
        // Runs once at class load, so stateTexts is filled before either static lookup can run.
        initStateTexts();
    }

    // 0: offline or unknown, 1: leave (index 7, 8, 10), 2: online
    public static int classifyState(int state) {
        // Example: state 11 or higher lies past the array and counts as offline, as does 0.
        if (state >= stateTexts.length || state == 0) {
            return 0;
        }
        // States 1 through 6 and 9 are online texts, so 5 gives 2, while 7, 8 and 10 fall through
        // to 1.
        if (state <= 6 || state == 9) {
            return 2;
        }
        return 1;
    }

    /**
     * Package-private, so only classes in this package can subclass it directly.
     */
    UserStateService() {
    }

    public static String getStateText(int state) {
        // Out-of-range numbers, whether negative or 11 and up, give an empty string instead of an
        // exception.
        return (state < 0 || state >= stateTexts.length) ? "" : stateTexts[state];
    }


    public abstract void refreshStates();

    public abstract void startStateSync();

    public abstract void stopStateSync();

    public abstract String getUserStateText(long userId);

    public abstract int getUserState(long userId);

    public abstract void queryUserStates(String requestTag, List<Long> userIds, ResultCallback<Boolean> callback);

    public abstract int getUserPlatform(long userId);

    public abstract String getSelfState();

    public abstract void cancelUserStatesQuery(String requestTag);

    public abstract boolean isOnline(); //获取本人当前是否在线

    public abstract void updateUserStates(ArrayList<UserState> newStateList, boolean rca);

    public abstract void updateStates(List<HasUserId> contacts);



}
