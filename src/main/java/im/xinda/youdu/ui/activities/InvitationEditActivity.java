/*
 * Writes an invitation text and posts it into a chat, and can also send it by SMS to the chosen
 * members. readIntent takes the recipients either from a session's members or from a passed gid
 * list, and removes the user's own gid in both cases. With no session id, Send first creates a
 * session and waits for one of the two session-created notifications, whose handlers then call
 * startConversation. startConversation sends the SMS if ticked, posts the text and opens the chat.
 * The text and link come from the cached invitation JSON in initViews and again whenever the
 * invitation notification arrives.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;

public class InvitationEditActivity extends BaseActivity {

    private Context context = this;
    /**
     * Users to invite; also the SMS recipients when the SMS box is ticked.
     */
    private ArrayList<Long> selectedGids;
    private TextView linkText;
    private ColorGradButton sendButton;
    private EditText invitationEdit;
    private String sessionId;
    private ImageButton smsButton;
    private Bitmap checkedBitmap;
    private Bitmap uncheckedBitmap;
    /**
     * Blocks repeated taps while a session is being created; the notification handlers clear it.
     */
    private boolean sending;
    private LoadingDialog loadingDialog;
    private RelativeLayout smsLayout;
    boolean smsChecked = false;
    /**
     * Default link, replaced by the server "url" when that is non-empty, and appended to the
     * template text.
     */
    String inviteUrl = "https://messenger.example/app/public";

    @Override
    public boolean readIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        sessionId = bundle.getString("sessionId");
        // With no session id, recipients come from "SELECTED_GIDS".
        if (StringUtils.isEmpty(sessionId)) {
            selectedGids = (ArrayList<Long>) intent.getSerializableExtra("SELECTED_GIDS");
            // The gid is boxed, so this is remove(Object) and deletes the user's own id rather
            // than an index.
            selectedGids.remove(AppContext.instance.getModelManager().getAccountInfo().getGid());
        } else {
            // A chosen session's members, all but the user, are the ones the SMS invites.
            selectedGids = new ArrayList<>(AppContext.instance.getModelManager().getSessionModel().getSession(sessionId).getMemberIds());
            selectedGids.remove(AppContext.instance.getModelManager().getAccountInfo().getGid());
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.invitation_edit;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showTitle = true;
        config.title = ResourceUtils.getString(R.string.invite_friends);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void bindViews() {
        linkText = (TextView) findViewById(R.id.tvLink);
        smsButton = (ImageButton) findViewById(R.id.cbSendMsg);
        invitationEdit = (EditText) findViewById(R.id.etInvitation);
        smsLayout = (RelativeLayout) findViewById(R.id.rlSendMsg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);

        MenuItem item = menu.findItem(R.id.actionSend);
        View actionView = item.getActionView();
        sendButton = (ColorGradButton) actionView.findViewById(R.id.toolbar_text_button);
        sendButton.setOnClickListener(v -> {
            if (sending) {
                return;
            }
            sending = true;
            // No session yet: show a loading dialog the user can't cancel and ask the model to
            // create one; the result arrives through the handlers below.
            if (StringUtils.isEmpty(sessionId)) {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(context);
                    loadingDialog.disableCancel();
                }
                loadingDialog.show(ResourceUtils.getString(R.string.processing));
                AppContext.instance.getModelManager().getSessionModel().createSession(selectedGids, ResourceUtils.getString(R.string.fs_invite_to_use_mobile_client, ResourceUtils.getAppName()));
            } else {
                // An existing session needs no round trip, so the flag is reset and the text is
                // sent at once.
                sending = false;
                startConversation(sessionId);
                finish();
            }
        });
        // Sets the starting enabled state from the text already in the field.
        updateSendEnabled();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void initViews() {
        // Both bitmaps are decoded once and swapped as the SMS row is tapped.
        uncheckedBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.checkbox_gallary)).getBitmap();
        checkedBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.checkbox_click)).getBitmap();

        smsButton.setImageBitmap(uncheckedBitmap);
        // Tapping anywhere on the row flips the SMS flag and its checkbox image.
        smsLayout.setOnClickListener(v -> {
            if (!smsChecked) {
                smsButton.setImageBitmap(checkedBitmap);
            } else {
                smsButton.setImageBitmap(uncheckedBitmap);
            }
            smsChecked = !smsChecked;
        });
        // Uses the cached invitation if one exists; a later notification can replace the text
        // again.
        JSONObject invitationInfo = AppContext.instance.getModelManager().getClientModel().getInvitation();
        if (invitationInfo != null) {
            didFetchInvitationGet(invitationInfo);
        }
        invitationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send turns on only when the text is not empty.
                if (sendButton != null) {
                    // The null check above guards this because the text may change before the menu
                    // has been built.
                    updateSendEnabled();
                }
            }
        });
    }

    private void updateSendEnabled() {
        boolean isValid = !StringUtils.isEmpty(invitationEdit.getText().toString());
        if (!isValid) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    @Override
    public void onPostInit() {

    }


    /**
     * Result code 0 with a session means success; any other code is turned into a message by
     * AppCommonUtils, and the screen stays open for a retry.
     */
    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    public void onCreateMultipleSessionSuccess(int resultCode, Session session) {
        sending = false;
        loadingDialog.dismissIfShowing();
        if (resultCode == 0 && session != null) {
            startConversation(session.getSessionId());
            finish();
        } else {
            showMessage(AppCommonUtils.getGroupCreateErrorMessage(resultCode), false);
        }
    }

    /**
     * The single-session variant reports success as a boolean, and a failure shows a fixed
     * connection message.
     */
    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    public void onCreateSingleSessionSuccess(boolean result, Session session) {
        sending = false;
        loadingDialog.dismissIfShowing();
        if (result && session != null) {
            startConversation(session.getSessionId());
            finish();
        } else {
            showMessage(ResourceUtils.getString(R.string.failed_to_start_up_conversation) + "," + ResourceUtils.getString(R.string.server_connection_exception), false);
        }
    }

    /**
     * Sends the SMS first if ticked, then posts the same text into the session, then opens the
     * chat; the text is read from the field at send time.
     */
    private void startConversation(String sessionId) {
        String content = invitationEdit.getText().toString();

        if (smsChecked) {
            AppContext.instance.getModelManager().getDeviceModel().sendInvite(selectedGids, content);
        }

        AppContext.instance.getModelManager().getChatService().sendText(sessionId, content);

        ActivityLauncher.openChatSession(this, sessionId);
    }

    @NotificationHandler(name = "kNotificationInvitationGet")
    private void didFetchInvitationGet(JSONObject jsonObject) {
        // When the invitation is disabled, or the JSON is null, nothing on screen changes.
        if (jsonObject != null && jsonObject.getBooleanValue("enable")) {
            String invitationUrl = jsonObject.getString("url");
            if (!StringUtils.isEmpty(invitationUrl)) {
                inviteUrl = invitationUrl;
            }
            if (!StringUtils.isEmpty(jsonObject.getString("template"))) {
                String invitation = jsonObject.getString("template") + inviteUrl;
                // Filters are removed first because a LengthFilter also cuts setText, so a
                // template plus link longer than 80 characters would be truncated; the
                // 80-character cap is restored afterwards for the user's own edits.
                invitationEdit.setFilters(new InputFilter[0]);
                invitationEdit.setText(invitation);
                // Puts the cursor at the end of the filled-in text.
                invitationEdit.setSelection(invitation.length());
                invitationEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            }

            linkText.setText(inviteUrl);
            // The SMS row is shown only when the server sets "enableSms".
            if (jsonObject.getBooleanValue("enableSms")) {
                smsLayout.setVisibility(View.VISIBLE);
            } else {
                smsLayout.setVisibility(View.GONE);

            }
        }
    }
}
