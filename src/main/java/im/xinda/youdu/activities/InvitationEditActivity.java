/*
 * Lets the user write an invitation and send it, with a link, into a chat with colleagues. The
 * target comes from the launching intent: either an existing session id, or a list of selected ids
 * from which a conversation is first created. When a new conversation is needed, the send button
 * only starts creation and shows a blocking dialog. One of the two session-created notification
 * handlers then sends the text, optionally sends an SMS to the selected ids, opens the chat and
 * closes this screen. A server invitation config can replace the default text, the link and the
 * SMS option, and it switches on an 80-character limit.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.common.Navigator;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.widget.ColorGradButton;
import im.xinda.youdu.widget.LoadingDialog;

import java.util.ArrayList;

public class InvitationEditActivity extends BaseActivity {
    private Context context = this;
    private TextView linkText;
    private EditText inviteEdit;
    private RelativeLayout sendSmsLayout;
    private ImageButton sendSmsButton;
    /**
     * Toggled by tapping the SMS row; sendInviteMsg runs only when this is true and selectedIds is
     * non-null.
     */
    boolean sendSms = false;
    private Bitmap uncheckedIcon, checkedIcon;

    private ColorGradButton sendButton;

    private ArrayList<Long> selectedIds;
    private String sessionId;
    /**
     * Default link appended to every sent message; replaced when the invitation config carries a
     * non-empty url.
     */
    String inviteUrl = "https://download.example/app/public";
    /**
     * Last accepted text, used to roll back input that pushes the message past 80 characters.
     */
    String lastText = "";
    /**
     * True while a conversation is being created, so repeated taps don't start a second creation;
     * the session-created handlers clear it.
     */
    private boolean sending;
    private LoadingDialog loadingDialog;

    @Override
    public boolean handleIntent(Intent intent) {
        // An existing session id takes precedence; selected ids are read only when it is empty or
        // null, so selectedIds stays null on the session-id path.
        sessionId = intent.getExtras().getString("sessionId");
        if (StringUtils.isEmptyOrNull(sessionId)) {
            selectedIds = (ArrayList<Long>) intent.getSerializableExtra("SELECTED_IDS");
            // Drops the current account's own gid so the new conversation and any SMS go only to
            // the others.
            selectedIds.remove(ModelManager.getModelMgr().getYdAccountInfo().getGid());
        }
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.invitation_edit;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.showToolbar = true;
        settings.title = "邀请好友";
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void setPart() {
    }

    @Override
    public void findViewIds() {
        linkText = (TextView) findViewById(R.id.tvLink);
        linkText.setText(inviteUrl);
        sendSmsButton = (ImageButton) findViewById(R.id.cbSendMsg);
        inviteEdit = (EditText) findViewById(R.id.etInvitation);
        sendSmsLayout = (RelativeLayout) findViewById(R.id.rlSendMsg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        MenuItem addItem = menu.findItem(R.id.actionSend);
        // The send button lives in the menu item's action view, so it is null until the menu is
        // built; code that runs earlier must check for null.
        sendButton = (ColorGradButton) addItem.getActionView().findViewById(R.id.toolbar_text_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sending){
                    sending = true;
                    // With no session yet, the model is asked to create a conversation with a
                    // title, and a creation notification finishes the send.
                    if (StringUtils.isEmptyOrNull(sessionId)) {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(context);
                            loadingDialog.setUnDismissable();
                        }
                        loadingDialog.show("正在处理中");
                        ModelManager.getModelMgr().getSessionModel().createConversation(selectedIds, "邀请使用" + getResources().getString(R.string.app_name) + "手机客户端");
                    } else {
                        // With an existing session the send finishes at once, so the flag is
                        // released right away.
                        sending = false;
                        sendInvitation(sessionId);
                        finish();
                    }
                }
            }
        });
        // Sets the first enabled state from the text already in the field, e.g. a template set
        // earlier.
        updateSendButton();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void bindDataAndSetListeners() {
        uncheckedIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.checkbox2)).getBitmap();
        checkedIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.checkbox_click2)).getBitmap();
        sendSmsButton.setImageBitmap(uncheckedIcon);
        sendSmsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sendSms) {
                    sendSmsButton.setImageBitmap(checkedIcon);
                } else {
                    sendSmsButton.setImageBitmap(uncheckedIcon);
                }
                sendSms = !sendSms;
            }
        });
        // Applies the config the model already holds right away; the same method also runs as a
        // notification handler when a fresh config arrives.
        didFetchInvitationGet(ModelManager.getModelMgr().getOtherModel().getInvitationConfig());
        inviteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button exists only once the menu is built.
                if (sendButton != null) {
                    updateSendButton();
                }
            }
        });
    }

    /**
     * Send is enabled and highlighted only when the field is non-empty. Callers must make sure
     * sendButton is already set.
     */
    private void updateSendButton() {
        if (StringUtils.isEmptyOrNull(inviteEdit.getText().toString())) {
            sendButton.setEnabled(false);
            sendButton.setFocus(false);
        } else {
            sendButton.setFocus(true);
            sendButton.setEnabled(true);
        }
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    public void onCreateMultipleSessionSuccess(boolean succ, SessionInfo session) {
        this.sending = false;
        // The dialog was created and shown by the send click that started the creation.
        loadingDialog.dismiss();
        if (succ && session != null) {
            sendInvitation(session.getSessionId());
            finish();
        } else {
            // On failure the text stays, and because sending is already false the user can tap
            // send again.
            showHint("创建失败," + getResources().getString(R.string.server_conect_error), false);
        }
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    public void onCreateSingleSessionSuccess(boolean succ, SessionInfo session) {
        this.sending = false;
        loadingDialog.dismiss();
        if (succ && session != null) {
            sendInvitation(session.getSessionId());
            finish();
        } else {
            showHint("创建失败," + getResources().getString(R.string.server_conect_error), false);
        }
    }
    private void sendInvitation(String sessionId) {
        String inviteText = inviteEdit.getText().toString();
        // The SMS goes out only when the box is checked and selected ids exist, so never on the
        // existing-session path.
        if (sendSms && selectedIds != null) {
            ModelManager.getModelMgr().getOtherModel().sendInviteMsg(selectedIds, inviteText);
        }
        // The message is the edited text, then a newline, then the invite link.
        String content = inviteText + "\n" + inviteUrl;
        ModelManager.getModelMgr().getMsgModel().sendText(sessionId, content);
        Navigator.gotoChat(this,sessionId);
    }


    @NotificationHandler(name = "kNotificationInvitationGet")
    private void didFetchInvitationGet(JSONObject jsonObj) {
        // Nothing changes unless the config is present with enable true; otherwise the default
        // link and the SMS row stay as laid out.
        if (jsonObj != null && jsonObj.getBooleanValue("enable")) {
            if (!StringUtils.isEmptyOrNull(jsonObj.getString("template"))) {
                inviteEdit.setText(jsonObj.getString("template"));
                // This watcher is added only when a template is present, so the 80-character limit
                // applies only in that case.
                inviteEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        // Takes a snapshot unless more than 80 characters are being replaced, so
                        // the rollback setText below does not overwrite it with the oversize text.
                        if (count <= 80) {
                            lastText = charSequence.toString();
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Example: with 79 characters, pasting 5 gives length 84 > 80, so the
                        // keyboard hides, a hint shows and the 79-character snapshot is restored.
                        // That setText replaces 84 characters, so the snapshot is kept, and the
                        // new length of 79 triggers nothing.
                        if (count > 0) {
                            if (charSequence.length() > 80) {
                                // Over the limit: restore the previous text, cut to 80 characters
                                DensityUtils.hideKeyboard(InvitationEditActivity.this, inviteEdit);
                                showHint("超出字数限制", false);
                                // Handles a snapshot that is itself over 80, such as a long
                                // template, by cutting it to its first 80 characters.
                                if (!StringUtils.isEmptyOrNull(lastText) && lastText.length() > 80) {
                                    lastText = lastText.substring(0, 80);
                                }
                                inviteEdit.setText(lastText);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Refreshes the send button 500 ms later on the main executor, not at
                        // once.
                        Executors.getMainExecutor().postDelayed(new Task() {
                            @Override
                            public void run() {
                                updateSendButton();
                            }
                        }, 500);
                    }
                });
            }
            String url = jsonObj.getString("url");
            if (!StringUtils.isEmptyOrNull(url)) {
                this.inviteUrl = url;
            }
            linkText.setText(inviteUrl);
            // The SMS row is shown or hidden purely by the enableSms flag.
            if (jsonObj.getBooleanValue("enableSms")) {
                sendSmsLayout.setVisibility(View.VISIBLE);
            } else {
                sendSmsLayout.setVisibility(View.GONE);
            }
        }
    }
}
