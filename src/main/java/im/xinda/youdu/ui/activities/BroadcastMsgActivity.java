package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * One broadcast message, opened from the broadcast list (type 0): title, sender, receivers, time
 * and content; a long press copies the content. The launcher's type 1 shows a session's
 * announcement, which its owner ("edit") changes in the announcement editor.
 */
@SuppressWarnings("deprecation")
public class BroadcastMsgActivity extends BaseActivity implements View.OnLongClickListener {

    private int type;
    private String title;
    private String content;
    private String time;
    private long senderGid;
    private String receivers;
    private String sessionId;
    private boolean edit;

    private TextView titleView;
    private TextView senderView;
    private TextView receiverView;
    private TextView timeView;
    private TextView contentView;

    @Override
    public boolean handleIntent(Intent intent) {
        type = intent.getIntExtra("type", 0);
        if (type != 0) {
            sessionId = intent.getStringExtra("sessionId");
            edit = intent.getBooleanExtra("edit", false);
            return false;
        }
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        time = intent.getStringExtra("time");
        senderGid = intent.getLongExtra("gid", 0);
        receivers = intent.getStringExtra("receiver");
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_broadcast_msg;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(type == 1 ? R.string.group_announcement : R.string.broadcast_msg);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        titleView = (TextView) findViewById(R.id.broadcast_title_text);
        senderView = (TextView) findViewById(R.id.broadcast_sender_text);
        receiverView = (TextView) findViewById(R.id.broadcast_receiver_text);
        timeView = (TextView) findViewById(R.id.broadcast_time_text);
        contentView = (TextView) findViewById(R.id.broadcast_content_text);
        contentView.setOnLongClickListener(this);
    }

    @Override
    public void initData() {
        if (type == 1) {
            AppContext.instance.getModelManager().getAppModel().fetchAnnouncement(sessionId, true, item ->
                    onAnnouncementUpdated(sessionId, item == null ? null : item.getTitle(), item == null ? null : item.getContent()));
            return;
        }
        titleView.setText(new TextFormatter().format(this, title == null ? "" : title, false));
        senderView.setText(ResourceUtils.getString(R.string.fs_sender_is, MessageUtils.getUserName(senderGid)));
        if (StringUtils.isEmpty(receivers)) {
            receiverView.setVisibility(View.GONE);
        } else {
            receiverView.setText(ResourceUtils.getString(R.string.fs_receiver_is, receivers));
        }
        timeView.setText(time);
        JSONArray jsonArray = null;
        try {
            if (content != null) {
                jsonArray = JSON.parseArray(content);
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        contentView.setText(MessageUtils.toSpannable(this, jsonArray));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @NotificationHandler(name = "ANNOUNCEMENT_UPDATE_NOTIFICATION")
    private void onAnnouncementUpdated(String id, String title, String content) {
        if (id.equals(sessionId)) {
            this.title = title;
            this.content = content;
            titleView.setText(title);
            contentView.setText(content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (type == 1 && edit) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            ActivityLauncher.editAnnouncement(this, sessionId, title, content);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onLongClick(View v) {
        List<String> items = new ArrayList<String>();
        final String copy = ResourceUtils.getString(R.string.copy);
        items.add(copy);
        final ListDialog dialog = new ListDialog(this, items);
        dialog.setItemClickListener(item -> {
            if (!item.equals("/out_side")) {
                dialog.dismiss();
                if (item.equals(copy)) {
                    ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    manager.setText(contentView.getText().toString());
                    showToast(ResourceUtils.getString(R.string.copy_successfully), true);
                }
            }
        });
        dialog.show();
        return true;
    }
}
