/*
 * Manages the account's other logged-in clients: it lists them, logs one out, or opens the file
 * transfer app session. The fetched clients are held in one list read by the adapter and by the
 * single-client view. refreshView picks the layout from its size: none closes the screen, one
 * shows a detail view, several show the list. A logout shows a loading dialog and is finished by
 * the kOnDeviceKickout notification, which removes the device and refreshes. Every clickable row
 * and button routes to onClick, with the client's index stored as a view tag.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.item.ClientItem;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class MultiClientManagerActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private LinearLayout footLayout;
    private ClientAdapter clientAdapter;
    private LoadingDialog loadingDialog;
    /**
     * Owned by the activity and read by ClientAdapter; it is replaced wholesale by updateClients
     * and shrunk by onDeviceKickout.
     */
    private List<ClientItem> clients;

    private View singleClientView;
    private ImageView iconView;
    private TextView titleView;
    private TextView loginTimeView;
    private LinearLayout logoutLayout;
    private LinearLayout fileLayout;

    private Context context;

    /**
     * The list is created in the constructor, so getCount and the handlers never see it as null
     * before the first fetch.
     */
    public MultiClientManagerActivity() {
        this.clients = new ArrayList<>();
        this.context = this;

    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.multi_client_manager;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.enabled = true;
        settings.title = "登录管理";
        settings.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void findViewIds() {
        this.listView = (ListView) this.findViewById(R.id.lvNotification);
        this.singleClientView = this.findViewById(R.id.singleClientView);
    }

    @Override
    public void bindDataAndSetListeners() {
        View view = View.inflate(this, R.layout.multi_client_foot_view, null);
        this.footLayout = (LinearLayout) view.findViewById(R.id.multi_client_foot_ll);
        this.footLayout.setOnClickListener(this);
        // The footer is added before the adapter is set, so it appears below the client rows.
        this.clientAdapter = new MultiClientManagerActivity.ClientAdapter();
        this.listView.addFooterView(view);
        this.listView.setAdapter(this.clientAdapter);
        this.loadingDialog = new LoadingDialog(this);
        // The dialog cannot be dismissed by the user; it stays up until onDeviceKickout dismisses
        // it, whether the logout succeeded or failed.
        this.loadingDialog.setUnDismissable();
        // The callback and the FETCHACTIVECLIENTS notification both end in onFetchClients, so
        // either path updates the list.
        ModelManager.getModelMgr().getOtherModel().fetchActiveClients(false, new ResultCallback<List<ClientItem>>() {
            public void onFinished(List<ClientItem> list) {
                MultiClientManagerActivity.this.onFetchClients(list);
            }
        });


    }

    @Override
    public void setPart() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.client_logout_ll:
                this.loadingDialog.show("正在退出登录");
                // The tag holds an index into clients: the row position from getView, or 0 from
                // showSingleClient. The cast unboxes the stored Integer.
                ClientItem item = this.clients.get((int) view.getTag(R.id.tag_first));
                // No result comes back here; success or failure arrives later through
                // onDeviceKickout.
                ModelManager.getModelMgr().getOtherModel().kickoutDevice(item);
                break;
            case R.id.client_file_ll:
            // The single view's file button and the list footer both open the file transfer app
            // session. On success the screen finishes before navigating; a null session only shows
            // a network hint.
            case R.id.multi_client_foot_ll:
                ModelManager.getModelMgr().getSessionModel().createAppSession(SessionInfo.FILE_TRANSFER_APP, new ResultCallback<SessionInfo>() {
                    @Override
                    public void onFinished(SessionInfo sessionInfo) {
                        if (sessionInfo != null) {
                            MultiClientManagerActivity.this.finish();
                            Navigator.gotoAppSession(context, sessionInfo.getSessionId());
                        } else {
                            MultiClientManagerActivity.this.showHint("创建应用失败，请检查网络", false);
                        }
                    }
                });
                break;
        }
    }

    /**
     * A null list counts as empty, so refreshView will then close the screen.
     */
    private void updateClients(List<ClientItem> items) {
        this.clients.clear();
        if (items != null) {
            this.clients.addAll(items);
        }
        this.refreshView();
    }

    /**
     * Example: two clients show the list; after one is logged out, one remains and the detail view
     * is shown; after the last is logged out, the screen finishes.
     */
    private void refreshView() {
        if (this.clients == null || this.clients.size() == 0) {
            this.finish();
        } else if (this.clients.size() == 1) {
            this.showSingleClient(this.clients.get(0));
        } else {
            this.listView.setVisibility(View.VISIBLE);
            this.singleClientView.setVisibility(View.GONE);
            this.clientAdapter.notifyDataSetChanged();
        }
    }

    private void showSingleClient(ClientItem client) {
        this.listView.setVisibility(View.GONE);
        this.singleClientView.setVisibility(View.VISIBLE);
        // The child views are looked up again on every call; the cost is small because only the
        // one-client case reaches here.
        this.iconView = (ImageView) this.singleClientView.findViewById(R.id.ivIconWeb);
        this.titleView = (TextView) this.singleClientView.findViewById(R.id.tvTitle);
        this.loginTimeView = (TextView) this.singleClientView.findViewById(R.id.loginTime);
        this.logoutLayout = (LinearLayout) this.singleClientView.findViewById(R.id.client_logout_ll);
        this.fileLayout = (LinearLayout) this.singleClientView.findViewById(R.id.client_file_ll);
        // Types 0, 5, 6 and 8 get their own icon and title; any other type falls back to the
        // Windows icon with an unknown-device title.
        switch (client.getClienType()) {
            case 0:
                this.iconView.setImageResource(R.drawable.a12000_006);
                this.titleView.setText("Windows客户端已登录");
                break;
            case 5:
                this.iconView.setImageResource(R.drawable.a12000_014);
                this.titleView.setText("Mac客户端已登录");
                break;
            case 6:
                this.iconView.setImageResource(R.drawable.a12000_007);
                this.titleView.setText("网页版已登录");
                break;
            case 8:
                this.iconView.setImageResource(R.drawable.a12000_013);
                this.titleView.setText("RTX电脑端已登录");
                break;
            default:
                this.iconView.setImageResource(R.drawable.a12000_006);
                this.titleView.setText("未知设备已登录");
        }

        // A login time of 0 hides the time. Otherwise the value is treated as seconds and scaled
        // to milliseconds, so 1700 becomes 1700000 before formatting.
        if (client.getLoginTime() == 0L) {
            this.loginTimeView.setVisibility(View.GONE);
        } else {
            this.loginTimeView.setVisibility(View.VISIBLE);
            this.loginTimeView.setText(TimeFormatter.getFriendlyTimeString(client.getLoginTime() * 1000L, false));
        }

        // Index 0 matches clients.get(0), which this view displays, so onClick logs out the right
        // device.
        this.logoutLayout.setTag(R.id.tag_first, 0);
        this.logoutLayout.setOnClickListener(this);
        this.fileLayout.setOnClickListener(this);
    }

    @NotificationHandler(
            name = "kOnDeviceKickout"
    )
    private void onDeviceKickout(String deviceId) {
        // Dismissed first, because both the success and the failure branch end the pending logout.
        this.loadingDialog.dismiss();
        // An empty or null id means the logout failed; the list is left as is and a retry hint is
        // shown.
        if (!StringUtils.isEmptyOrNull(deviceId)) {
            for (int index = 0; index < this.clients.size(); ++index) {
                ClientItem item = this.clients.get(index);
                if (item.getDeviceId().equals(deviceId)) {
                    // Only the first client with a matching id is removed, and the loop stops at
                    // once so it never keeps iterating a list it has changed. If no client
                    // matches, refreshView still runs on the unchanged list.
                    this.clients.remove(item);
                    break;
                }
            }
            this.refreshView();
        } else {
            this.showHint("退出失败,请重试", false);
        }

    }

    @NotificationHandler(
            name = "FETCHACTIVECLIENTS"
    )
    private void onFetchClients(List<ClientItem> list) {
        this.updateClients(list);
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private class ClientViewHolder {
        RelativeLayout container;
        ImageView icon;
        TextView title;
        TextView time;

        private ClientViewHolder() {
        }
    }

    private class ClientAdapter extends BaseAdapter {
        private ClientAdapter() {
        }

        public int getCount() {
            // The null check is defensive; the constructor has already created the list.
            return MultiClientManagerActivity.this.clients == null ? 0 : MultiClientManagerActivity.this.clients.size();
        }

        public ClientItem getItem(int position) {
            return MultiClientManagerActivity.this.clients.get(position);
        }

        public long getItemId(int position) {
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ClientItem item = this.getItem(position);
            ClientViewHolder holder;
            if (convertView == null) {
                // Rows are inflated without a parent and reused through convertView once created.
                convertView = LayoutInflater.from(MultiClientManagerActivity.this).inflate(R.layout.client_item, null);
                holder = MultiClientManagerActivity.this.new ClientViewHolder();
                // The row's container carries the logout id, so a tap on any part of a row reaches
                // the logout case in onClick.
                holder.container = (RelativeLayout) convertView.findViewById(R.id.client_logout_ll);
                holder.icon = (ImageView) convertView.findViewById(R.id.ivIconWeb);
                holder.time = (TextView) convertView.findViewById(R.id.tvTime);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                convertView.setTag(holder);
            } else {
                holder = (ClientViewHolder) convertView.getTag();
            }

            switch (item.getClienType()) {
                case 0:
                    holder.icon.setImageResource(R.drawable.a12000_006_1);
                    holder.title.setText("Windows客户端已登录");
                    break;
                case 5:
                    holder.icon.setImageResource(R.drawable.a12000_014_1);
                    holder.title.setText("Mac客户端已登录");
                    break;
                case 6:
                    holder.icon.setImageResource(R.drawable.a12000_007_1);
                    holder.title.setText("网页版已登录");
                    break;
                case 8:
                    holder.icon.setImageResource(R.drawable.a12000_013_1);
                    holder.title.setText("RTX电脑端已登录");
                    break;
                default:
                    holder.icon.setImageResource(R.drawable.a12000_006_1);
                    holder.title.setText("未知设备已登录");
            }

            holder.time.setText(TimeFormatter.getFriendlyTimeString(item.getLoginTime(), false));
            // A zero time is hidden with INVISIBLE, which keeps the row height, unlike the GONE
            // used in the single-client view; non-zero seconds are scaled by 1000 as there.
            if (item.getLoginTime() == 0L) {
                holder.time.setVisibility(View.INVISIBLE);
            } else {
                holder.time.setVisibility(View.VISIBLE);
                holder.time.setText(TimeFormatter.getFriendlyTimeString(item.getLoginTime() * 1000L, false));
            }
            // The position tag is reset on every bind because recycled rows would otherwise keep
            // the index of the client they showed before.
            holder.container.setTag(R.id.tag_first, position);
            holder.container.setOnClickListener(MultiClientManagerActivity.this);
            return convertView;
        }

        public boolean isEnabled(int position) {
            // Rows are not selectable as list items; taps are handled only by the container's own
            // listener.
            return false;
        }
    }
}
