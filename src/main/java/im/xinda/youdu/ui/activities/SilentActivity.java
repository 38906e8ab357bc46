/*
 * Lets the user mute or unmute one session through a switch and shows the session name as the
 * title. readIntent keeps the session id, which the toolbar, the data load and the mute call all
 * use. loadData reads the stored mute state into the switch. A click sends the new state to the
 * session setting model. Its callback either accepts that state or puts the switch back.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.widget.SwitchView;
import im.xinda.youdu.utils.ResourceUtils;

public class SilentActivity extends BaseActivity{

    private String sessionId;
    private boolean muted;

    private Session session;

    private SwitchView switchView;

    @Override
    public boolean readIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        // Returning false reports no error, even when the sessionId extra is missing.
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_silent;
    }

    @Override
    public void configureToolbar(ToolbarConfig toolbarConfig) {
        toolbarConfig.showToolbar = true;
        // Reads sessionId, so readIntent must have run before this.
        toolbarConfig.title = Session.isBroadcastSession(sessionId) ? ResourceUtils.getString(R.string.broadcast_setting) : ResourceUtils.getString(R.string.system_msg_setting);
        toolbarConfig.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void bindViews() {
        switchView = (SwitchView)findViewById(R.id.slient_switch_view);

        switchView.setOnClickListener(v->{
            // The switch has already flipped when the click arrives, so isOpened gives the newly
            // requested state.
            muted = switchView.isOpened();
            AppContext.instance.getModelManager()
                    .getSettingModel().setSessionSilent(sessionId, muted, pair->{
                        // pair.first says whether the call succeeded; on success the value the
                        // model returns is taken as the mute state.
                        if(pair.first) {
                            muted = pair.second;
                        } else {
                            // On failure muted becomes the opposite of pair.second, and
                            // toggleSwitch moves the switch to match, so the switch and the field
                            // agree again.
                            muted = !pair.second;
                            showHintView(ResourceUtils.getString(R.string.fs_please_check_network,
                                    pair.second? ResourceUtils.getString(R.string.fail_to_turn_on_mute_notificaiton):
                                    ResourceUtils.getString(R.string.fail_to_turn_off_mute_notification)), false);
                            switchView.toggleSwitch(muted);
                        }

                        // The title is rebuilt after both success and failure.
                        getTitleView().setTitle(MessageUtils.getSessionSpannableSimple(session));
                    });
        });
    }

    @Override
    public void loadData() {
        session = AppContext.instance.getModelManager().getSessionModel().getSession(sessionId);
        muted = AppContext.instance.getModelManager().getSettingModel().isSessionSilent(sessionId);
        // The switch is set in code here, so no click reaches the listener and no mute request is
        // sent.
        switchView.setOpened(muted);

    }

    @Override
    public void onInitFinished() {
        getTitleView().setTitle(MessageUtils.getSessionSpannableSimple(session));
    }

}
