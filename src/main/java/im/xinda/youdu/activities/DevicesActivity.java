/*
 * Shows the devices this account has logged in on and lets the user send a wipe command to any
 * device other than the current one. loadDevices asks the model for the device list and posts the
 * result to the main executor. The first result creates the adapter and sets up the RecyclerView.
 * Every result replaces the list and shows or hides an empty-state overlay. Pull-to-refresh calls
 * loadDevices again. A wipe that the model reports as successful sets the row's flag to 1 and
 * redraws the list.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import im.xinda.youdu.adapter.BaseItemHolder;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.DeviceInfo;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.widget.DividerDecoration;

import java.util.List;

/**
 * Registered as the SwipeRefreshLayout listener in findViewIds, so a pull on the list calls
 * onRefresh.
 */
public class DevicesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView deviceList;

    private DeviceAdapter adapter;

    /**
     * Built in bindDataAndSetListeners but only attached to the RecyclerView when the first fetch
     * result creates the adapter.
     */
    private DividerDecoration divider;

    /**
     * A full-screen overlay added on top of the content layout, shown only while the adapter
     * reports zero items.
     */
    private View emptyView;

    private TextView emptyTip;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.devices;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.title = "登录过的设备";
        settings.enable = true;
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);

        refreshLayout.setColorSchemeResources(R.color.logo_blue);


        refreshLayout.setOnRefreshListener(this);


        deviceList = (RecyclerView) findViewById(R.id.recyclerView);


        // Inflated with no parent; its size comes from the layout params given to addContentView
        // below.
        emptyView = LayoutInflater.from(this).inflate(R.layout.emptyview_nocontent, null);

        emptyTip = (TextView) emptyView.findViewById(R.id.listview_empty_tip);

        emptyTip.setText("设备列表为空，请下拉刷新");


        addContentView(emptyView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        // Hidden until a fetch result arrives, so the empty tip does not flash before the first
        // load finishes.
        emptyView.setVisibility(View.GONE);
    }


    @Override
    public void bindDataAndSetListeners() {


        divider = new DividerDecoration(this, LinearLayoutManager.VERTICAL, getResources().getDrawable(R.drawable.listview_divider));

        divider.setHeight(1);

        ModelManager.getModelMgr().getDataManager().getOtherDataManager().setHasEnterDeviceList(true);


        // Until this first fetch returns, the RecyclerView has no adapter or layout manager, so
        // nothing is drawn.
        loadDevices();


    }

    /**
     * Shared by the first load and by every pull-to-refresh. Views are touched only inside the
     * task posted to the main executor, never directly in the callback.
     */
    private void loadDevices() {
        ModelManager.getModelMgr().getOtherModel().fetchDevices(new ResultCallback<List<DeviceInfo>>() {
            @Override
            public void onFinished(final List<DeviceInfo> deviceInfos) {
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {


                        // The spinner stops on every result, including an empty or null list. A
                        // null list leaves getItemCount at 0, so the empty overlay is shown.
                        refreshLayout.setRefreshing(false);


                        // The adapter is created lazily, so this setup runs only once and the
                        // divider is never added twice.
                        if (adapter == null) {
                            adapter = new DeviceAdapter();
                            deviceList.setHasFixedSize(true);
                            deviceList.setLayoutManager(new LinearLayoutManager(DevicesActivity.this));
                            // Index 0 puts the divider first among the RecyclerView's item
                            // decorations.
                            deviceList.addItemDecoration(divider, 0);
                            deviceList.setAdapter(adapter);
                        }
                        // The adapter keeps this list reference, so flag changes made to these
                        // DeviceInfo objects by a wipe appear on the next notifyDataSetChanged.
                        adapter.resetDeviceInfos(deviceInfos);
                        adapter.notifyDataSetChanged();
                        updateEmptyView();

                    }
                });
            }
        });
    }

    /**
     * Called only from the posted task in loadDevices, after the adapter has been created, so
     * adapter is never null here.
     */
    private void updateEmptyView() {

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);

        }

    }

    @Override
    public void setPart() {

    }

    @Override
    public void onRefresh() {


        // Each pull starts a new fetch. If pulls overlap, the result whose task is posted last
        // decides what the list shows.
        loadDevices();

        // stop the refresh indicator if no result arrives in time
        Executors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(false);


            }
        }, 10000);


    }

    /**
     * Holds the list handed to it by resetDeviceInfos. Before the first reset the list is null and
     * the item count is 0.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<BaseItemHolder> {

        private List<DeviceInfo> deviceInfos;

        @Override
        public BaseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceItemHolder(R.layout.device_item, parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseItemHolder holder, int position) {

            // position is always below getItemCount, so the list is non-null and the index is in
            // range here.
            holder.refreshData(deviceInfos.get(position), position);

        }

        @Override
        public int getItemCount() {
            return deviceInfos == null ? 0 : deviceInfos.size();
        }

        public void resetDeviceInfos(List<DeviceInfo> deviceInfos) {
            this.deviceInfos = deviceInfos;
        }

    }

    /**
     * Binds one DeviceInfo to a row that has a name, a login-time line, a wipe button and a status
     * label.
     */
    private class DeviceItemHolder extends BaseItemHolder<DeviceInfo> {

        private TextView deviceName, loginTime, wipeButton, flagView;

        public DeviceItemHolder(int layoutId, ViewGroup parentViewGroup, int viewType) {
            super(layoutId, parentViewGroup, viewType);

            deviceName = (TextView) itemView.findViewById(R.id.tvDeviceName);
            loginTime = (TextView) itemView.findViewById(R.id.tvLoginTime);
            wipeButton = (TextView) itemView.findViewById(R.id.btnWipe);
            flagView = (TextView) itemView.findViewById(R.id.tvFlag);

        }

        @Override
        public void refreshData(final DeviceInfo deviceInfo, int position) {
            super.refreshData(deviceInfo, position);


            // The listener is replaced on every bind because holders are recycled. It captures
            // this bind's deviceInfo, so a click wipes the device shown now, not one shown
            // earlier.
            wipeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("wipe device" + deviceInfo.getDeviceName());
                    ModelManager.getModelMgr().getOtherModel().wipe(deviceInfo.getDeviceId(), new ResultCallback<Pair<String, Boolean>>() {
                        @Override
                        public void onFinished(Pair<String, Boolean> stringBooleanPair) {
                            // Only a pair whose second value is TRUE marks the device as wiped. A
                            // null pair or a false or null second value leaves the flag unchanged,
                            // but the list is still redrawn.
                            if (stringBooleanPair != null && Boolean.TRUE.equals(stringBooleanPair.second)) {
                                deviceInfo.setFlag(1);
                            }

                            // The callback may run off the main thread, so the redraw is posted to
                            // the main executor.
                            Executors.getMainExecutor().post(new Task() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });


                        }
                    });
                }
            });


            deviceName.setText(deviceInfo.getDeviceLabel());
            loginTime.setText(assemeDeviceNameAndTime(deviceInfo.getLoginTime(), deviceInfo.getDeviceName()));

            // Flag 0 shows the wipe button, or the current-device label for this device. Flags 1
            // and 2 show a status label and hide the button. Any other value matches no case, so
            // the row keeps the visibility left by its previous bind.
            switch (deviceInfo.getFlag()) {
                case 0:
                    //0 通常
                    if (deviceInfo.isCurrentDevice()) {
                        wipeButton.setVisibility(View.GONE);
                        flagView.setVisibility(View.VISIBLE);
                        flagView.setText("当前设备");
                    } else {
                        wipeButton.setVisibility(View.VISIBLE);
                        flagView.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    //1 抹数据指令已发出
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setText("数据抹除指令已发出");
                    wipeButton.setVisibility(View.GONE);

                    break;
                case 2:
                    //2 已抹除
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setText("数据抹除已完成");
                    wipeButton.setVisibility(View.GONE);
                    break;
            }


        }

        /**
         * Formats the raw login time with TimeFormatter and appends a space and the device name,
         * giving "<formatted time> <name>".
         */
        private String assemeDeviceNameAndTime(String time, String deviceName) {

            time = TimeFormatter.getSlashLikeTimeString(time);

            return time + " " + deviceName;

        }
    }


}
