/*
 * Shows the account's device list in a pull-to-refresh RecyclerView and lets the user send a wipe
 * command to any listed device other than the current one. initData sets a flag on the security
 * API and calls loadDevices, which asks the client model for the list. The result is applied on
 * the main thread: the adapter is created on first use, and an overlay empty view is shown or
 * hidden by item count. Each row binds a TimedEntry and picks its button and flag from the entry's
 * rank. A wipe changes that rank in memory and then redraws the list.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.TimedEntry;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.ui.adapter.BaseViewHolder;
import im.xinda.youdu.ui.widget.DividerItemDecoration;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.List;

public class DevicesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Built in initData and attached to the list only once, when the adapter is first created in
     * loadDevices.
     */
    private DividerItemDecoration divider;

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView deviceList;
    private DeviceListAdapter adapter;

    /**
     * Added on top of the content in initView and kept hidden until a load returns no entries.
     */
    private View emptyView;
    private TextView emptyTip;

    @Override
    public boolean consumeIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.devices;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.visible = true;
        config.title = ResourceUtils.getString(R.string.devices_list);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initView() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.logo_blue);
        refreshLayout.setOnRefreshListener(this);

        deviceList = (RecyclerView) findViewById(R.id.recyclerView);

        // 看空空如也的界面
        emptyView = LayoutInflater.from(this).inflate(R.layout.emptyview_nocontent, null);
        emptyTip = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        emptyTip.setText(ResourceUtils.getString(R.string.device_list_empty_please_pull_to_refresh));
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        // addContentView layers the view over the existing layout at MATCH_PARENT size, so when
        // visible it covers the list area instead of replacing it.
        addContentView(emptyView, params);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void initData() {

        divider = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, getResources().getDrawable(R.drawable.listview_divider));
        divider.setDividerHeight(1);

        // Set once here, before the first load; later refreshes call loadDevices without touching
        // this flag.
        AppContext.instance.getModelManager().getDataManager().getSecurityApi().setEnteredDeviceList(true);

        loadDevices();
    }

    /**
     * Both the first load and every pull-to-refresh come through here; the callback may arrive off
     * the UI thread, so all view work is posted to the main thread.
     */
    private void loadDevices() {

        AppContext.instance.getModelManager().getClientModel().loadDeviceList(new ResultCallback<List<TimedEntry>>() {
            @Override
            public void onResult(final List<TimedEntry> devices) {
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() {
                        // Any result ends the refresh spinner, including one started by a pull.
                        refreshLayout.setRefreshing(false);
                        // Setup runs once: later loads reuse the adapter, so the divider is not
                        // added again and the layout manager is not replaced.
                        if (adapter == null) {
                            adapter = new DeviceListAdapter();
                            deviceList.setHasFixedSize(true);
                            deviceList.setLayoutManager(new LinearLayoutManager(DevicesActivity.this));
                            deviceList.addItemDecoration(divider, 0);
                            deviceList.setAdapter(adapter);
                        }
                        // The adapter keeps the list reference it is given rather than copying
                        // entries, and a null list counts as zero items.
                        adapter.setDevices(devices);
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                });
            }
        });
    }

    /**
     * Only called after the adapter exists; it reads the adapter's count, which is zero for a null
     * list.
     */
    private void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPauseHook() {
    }

    @Override
    public void onRefresh() {
        loadDevices();
        // If no result has cleared the spinner within 10000 ms, this clears it anyway; when the
        // result arrives first, this call just sets it false again.
        TaskExecutors.mainThread().postDelayed(new Task() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 10000);
    }

    /**
     * Single-type adapter whose onCreateViewHolder and onBindViewHolder forward to the helper
     * methods below.
     */
    private class DeviceListAdapter extends RecyclerView.Adapter {

        private List<TimedEntry> devices;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((BaseViewHolder) holder, position);
        }

        public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(R.layout.device_item, parent, viewType);
        }

        public void bindItemViewHolder(BaseViewHolder holder, int position) {
            holder.bind(devices.get(position), position);
        }

        @Override
        public int getItemCount() {
            // Null before the first load or when a load delivers null, which then reads as an
            // empty list.
            return devices == null ? 0 : devices.size();
        }

        public void setDevices(List<TimedEntry> devices) {
            this.devices = devices;
        }
    }

    private class DeviceViewHolder extends BaseViewHolder<TimedEntry> {
        private TextView deviceNameView;
        private TextView loginTimeView;
        private TextView wipeButton;
        private TextView flagView;

        public DeviceViewHolder(int layoutId, ViewGroup parent, int viewType) {
            super(layoutId, parent, viewType);
            deviceNameView = (TextView) itemView.findViewById(R.id.tvDeviceName);
            loginTimeView = (TextView) itemView.findViewById(R.id.tvLoginTime);
            wipeButton = (TextView) itemView.findViewById(R.id.btnWipe);
            flagView = (TextView) itemView.findViewById(R.id.tvFlag);
        }

        @Override
        public void bind(final TimedEntry entry, int position) {
            super.bind(entry, position);
            // Rows are recycled, so the listener is replaced on each bind to capture the entry now
            // shown rather than an earlier one.
            wipeButton.setOnClickListener((v) -> {
                LogUtils.info("wipe device" + entry.getName());
                // When wipeDevice calls back, the entry is set to rank 1 in memory and the whole
                // list is redrawn on the main thread, so this row then takes the rank 1 branch and
                // hides its wipe button.
                AppContext.instance.getModelManager().getDeviceModel().wipeDevice(entry.getUserId(), (r) -> {
                    entry.setRank(1);
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                });
            });
            deviceNameView.setText(entry.getAvatar());
            loginTimeView.setText(TimeFormatter.format(entry.getTimestamp()) + " " + entry.getName());
            // Rank 0 shows the wipe button unless the entry is the current user's, which gets the
            // current_device flag instead; ranks 1 and 2 show the wipe_command_sent and data_wiped
            // flags and hide the button. Any other rank matches no case and leaves visibility as
            // the previous bind on this holder set it.
            switch (entry.getRank()) {
                case 0:
                    if (entry.isCurrentUser()) {
                        wipeButton.setVisibility(View.GONE);
                        flagView.setVisibility(View.VISIBLE);
                        flagView.setText(ResourceUtils.getString(R.string.current_device));
                    } else {
                        wipeButton.setVisibility(View.VISIBLE);
                        flagView.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setText(ResourceUtils.getString(R.string.wipe_command_sent));
                    wipeButton.setVisibility(View.GONE);
                    break;
                case 2:
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setText(ResourceUtils.getString(R.string.data_wiped));
                    wipeButton.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
