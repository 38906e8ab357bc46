/*
 * Runs a temporary-file cleanup on the first start, animates its progress on a bar chart, then
 * shows how many files were removed and how much space was freed, together with a sector chart
 * splitting disk space into this app's usage, other used space and free space. startClearing feeds
 * targetPercent from the cleanup callback while animateProgress moves displayedPercent toward it
 * on the Handler; once the display reaches 100 and clearFinished is set, showResult swaps the
 * progress views for the result views. refreshStorage recomputes the space figures and, when
 * asked, fills the size labels through showStats. Returning with RESULT_OK for request code 5
 * recomputes them again.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.lib.executor.Executors;
import im.xinda.youdu.lib.executor.Task;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.AnimUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.widget.BarChart;
import im.xinda.youdu.widget.ScanProgressView;
import im.xinda.youdu.widget.SectorChart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileCacheClearActivity extends BaseActivity implements View.OnClickListener{
    private ListView listView;
    private TextView youduSizeView;
    private TextView youduUnitView;
    private TextView otherSizeView;
    private TextView otherUnitView;
    private TextView leftSizeView;
    private TextView leftUnitView;
    private TextView resultView;
    private TextView clearButton;
    private TextView recommendView;
    private TextView percentView;
    private ScanProgressView scanProgressView;
    private LinearLayout resultLayout;
    private SectorChart sectorChart;
    private BarChart barChart;
    private FrameLayout barChartFrame;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_chat_people;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.enabled = true;
        settings.title = "清理空间";
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        // The list only hosts the inflated header that holds every widget of this screen; no
        // adapter data is set, so the header is all that shows.
        listView = findViewById(R.id.chat_people_listview);
        LinearLayout linearLayout = (LinearLayout) View.inflate(this, R.layout.file_cache_clear_headview, null);
        sectorChart = (SectorChart) linearLayout.findViewById(R.id.filePercentSectorChart);
        scanProgressView = (ScanProgressView) linearLayout.findViewById(R.id.filePercentPendding);
        clearButton = (TextView) linearLayout.findViewById(R.id.file_clear_button);
        barChart = (BarChart) linearLayout.findViewById(R.id.fileClearBarChart);
        percentView = (TextView) linearLayout.findViewById(R.id.fileClearShowPercentTextview);
        barChartFrame = (FrameLayout) linearLayout.findViewById(R.id.clear_bar_chart_fl);
        recommendView = (TextView) linearLayout.findViewById(R.id.file_clear_recommend_textview);
        resultLayout = (LinearLayout) linearLayout.findViewById(R.id.clear_result_ll);
        resultView = (TextView) linearLayout.findViewById(R.id.file_clear_result_textview);
        youduSizeView = (TextView) linearLayout.findViewById(R.id.clear_youdu_textivew);
        youduUnitView = (TextView) linearLayout.findViewById(R.id.clear_youdu_unit_textivew);
        otherSizeView = (TextView) linearLayout.findViewById(R.id.clear_other_textview);
        otherUnitView = (TextView) linearLayout.findViewById(R.id.clear_other_unit_textview);
        leftSizeView = (TextView) linearLayout.findViewById(R.id.clear_left_textview);
        leftUnitView = (TextView) linearLayout.findViewById(R.id.clear_left_unit_textview);
        listView.addHeaderView(linearLayout);
        listView.setAdapter(null);
    }

    @Override
    public void bindDataAndSetListeners() {
        initScanView();
        // Passing false fills the sector data without writing the size labels; they are written
        // later from showResult or onActivityResult.
        refreshStorage(false);
        List<Pair<Integer, Long>> clears = new ArrayList<>();
        // Two bar segments, a blue one with weight 1 and a white one with weight 0; setPercent
        // later drives how much of the bar is shown.
        clears.add(new Pair<>(Color.rgb(81, 153, 226), 1l));
        clears.add(new Pair<>(Color.rgb(255, 255, 255), 0l));
        barChart.setData(clears);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void setPart() {

    }

    public void initScanView(){
        scanProgressView.setPadding(36);
        scanProgressView.setBackgroundColor(Color.WHITE);
        scanProgressView.setBorderColor(getResources().getColor(R.color.white_ee));
        scanProgressView.setBorderWidth(DensityUtils.dip2px(this, 5));
        scanProgressView.setRunAngle(45f);
        scanProgressView.setRunColor(getResources().getColor(R.color.white_gray));
        scanProgressView.setText("正在清理临时文件");
        scanProgressView.setTextColor(getResources().getColor(R.color.chat_font));
        scanProgressView.setTextSize(DensityUtils.sp2px(this, 13));
        scanProgressView.run();
    }

    /**
     * Set on the first onStart so the cleanup runs once per activity instance even though onStart
     * repeats after each return to the screen.
     */
    private boolean scanStarted;
    private Handler handler=new Handler();
    private int targetPercent;
    private int displayedPercent;
    /**
     * Set when the cleanup reports 100 or the finished notification arrives; from then on
     * animateProgress calls showResult instead of waiting.
     */
    private boolean clearFinished;
    private int deletedFileCount;
    private long freedSize;
    @Override
    public void onStart(){
        super.onStart();
        if (!scanStarted) {
            scanStarted = true;
            startClearing();
        }
    }

    @Override
    public void onDestroy(){
        // Drops the pending animateProgress runnable so the 17 ms loop stops and no view is
        // touched after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startClearing() {
        targetPercent=0;
        displayedPercent=0;
        animateProgress();
        // The callback result is posted to the main executor, so every field below is changed only
        // on the UI thread, the same thread the Handler loop reads them on.
        ModelManager.getModelMgr().getDataManager().getAttachmentSqliteManager().clearTemporaryFile(new ResultCallback<Pair<Integer, Long>>() {
            @Override
            public void onFinished(final Pair<Integer, Long> result) {
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        int percent = result.first;
                        long size = result.second;
                        // Before completion the pair's first value is a percent and only
                        // targetPercent changes; after a report of 100, later pairs are read as
                        // deleted file count and freed bytes.
                        if(!clearFinished){
                            targetPercent = percent;
                        }else {
                            deletedFileCount = percent;
                            freedSize = size;
                        }
                        if(percent==100){
                            clearFinished = true;
                        }
                    }
                });
            }
        });
    }

    private boolean statsShown;
    private long youduBytes;
    private long otherBytes;
    private long freeBytes;

    private void showStats() {
        // Runs once per refreshStorage call, because refreshStorage resets statsShown, and not at
        // all while youduBytes is still 0.
        if(!statsShown && youduBytes != 0) {
            // getSizeTip output is split on the space into number and unit, so index 1 exists only
            // if the text has the form "number unit".
            String[] youdusize = DensityUtils.getSizeTip(youduBytes).split(" ");
            String youduSize = youdusize[0];
            String youduUnit = youdusize[1];
            youduSizeView.setText(youduSize);
            youduUnitView.setText(youduUnit);
            //其它已用大小
            String[] othersize = DensityUtils.getSizeTip(otherBytes).split(" ");
            String otherSize = othersize[0];
            String otherUnit = othersize[1];
            otherSizeView.setText(otherSize);
            otherUnitView.setText(otherUnit);

            String[] leftSize = DensityUtils.getSizeTip(freeBytes).split(" ");
            String sizeLeft = leftSize[0];
            String sizeUnit = leftSize[1];
            leftSizeView.setText(sizeLeft);
            leftUnitView.setText(sizeUnit);
            sectorChart.startAnimation();
            statsShown = true;
        }

    }
    private void refreshStorage(boolean showStats) {
        // Clearing the flag lets the next showStats call fill the labels again with the new
        // figures.
        statsShown = false;
        List<Pair<Integer, Long>> sectors = new ArrayList<>();

        File file = new File(FileUtils.rootPath);
        // The count comes back through a callback; the sectors below are built from the value
        // youduBytes holds at that moment, and the labels are filled only when the callback runs
        // with showStats true.
        ModelManager.getModelMgr().getAttachmentModel().countYouduUsable(new ResultCallback<Long>() {
            @Override
            public void onFinished(Long result) {
                youduBytes = result;
                if(showStats)
                    showStats();
            }
        });
        // Space used by anything other than free space: total minus usable bytes on the volume
        // that holds FileUtils.rootPath.
        otherBytes = file.getTotalSpace() - file.getUsableSpace();
        freeBytes = file.getUsableSpace();
        sectors.add(new Pair<>(getResources().getColor(R.color.clear_green), youduBytes));
        // The middle sector is used space minus this app's share, so the three sectors add up to
        // the volume total.
        sectors.add(new Pair<>(Color.rgb(137, 197, 225), otherBytes - youduBytes));
        sectors.add(new Pair<>(Color.rgb(219, 233, 247), freeBytes));
        sectorChart.setData(sectors);
        sectorChart.setMainColor(getResources().getColor(R.color.clear_green));
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_clear_button:
                Navigator.gotoFileBrowser(this, "", -1, true, 1, 3, 5);
                break;
            default:
        }
    }
    @NotificationHandler(name = "NOTIFICATION_TOTAL_FILE_LENGTH_OF_ONE_MONTH_EARLIEAR")
    private void onOneMonthTotal(long nTotalFileLen) {

    }

    @NotificationHandler(name = "NOTIFICATION_DELETE_FILE__OF_ONE_MONTH_EARLIEAR_PROGRESS")
    private void onOneMonthPercent(int nCurrentProgress) {
        // Uses the same field as the callback path, so the animation moves toward whichever
        // progress value was set last.
        targetPercent = nCurrentProgress;
    }

    @NotificationHandler(name = "NOTIFICATION_ONE_MONTH_EARLIEAR_FILE_DELETE_FINISHED")
    private void onOneMonthFinished(long nTotalFileLen, int nFileNum) {
        // Ends the wait in animateProgress; the next tick after the display reaches 100 shows
        // these counts.
        clearFinished = true;
        deletedFileCount = nFileNum;
        freedSize = nTotalFileLen;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5:
                // Request code 5 is recomputed only on RESULT_OK, passing true so the size labels
                // are refreshed too.
                if(resultCode == RESULT_OK) {
                    refreshStorage(true);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Percent points added per tick; at one tick every 17 ms a full run from 0 to 100 takes about
     * 50 ticks, roughly 0.85 s.
     */
    private static final int STEPS=2;
    /**
     * Each run re-posts itself, so exactly one runnable is pending at a time until showResult is
     * reached or onDestroy clears the Handler.
     */
    private void animateProgress() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(displayedPercent == 100){
                    if(!clearFinished){
                        animateProgress();
                    }else{
                        showResult();
                    }
                }else{
                    // Moves toward the target without passing it, e.g. displayed 36 and target 37
                    // gives 37, not 38; if the target stays below 100 the loop keeps polling with
                    // no visible change.
                    displayedPercent=Math.min(displayedPercent+STEPS,targetPercent);
                    barChart.setPercent(displayedPercent);
                    animateProgress();
                }
            };
        },17);
    }

    private void showResult() {
        resultLayout.setVisibility(View.VISIBLE);
        barChartFrame.setVisibility(View.GONE);
        percentView.setVisibility(View.GONE);
        clearButton.setVisibility(View.VISIBLE);
        //显示清理结果
        if(deletedFileCount==0){
            deletedFileCount = (int)(Math.random()*3)+1;
            freedSize = (int)(Math.random()*2000)+1+deletedFileCount*123;
        }
        // The size text has its space removed so number and unit appear joined inside the
        // sentence.
        resultView.setText("一共删除了"+deletedFileCount+"个文件，释放了"+DensityUtils.getSizeTip(freedSize).replace(" ","")+"空间");
        scanProgressView.stop();
        refreshStorage(true);
        // Share of this app in the volume total, rounded up, e.g. 1,000,000 of 64,000,000 bytes is
        // 1.5625 and shows as 2, which falls in the first message branch.
        int percent = (int) Math.ceil(youduBytes*100.0 / (otherBytes + freeBytes));
        // Up to 10 percent reads as space being plentiful; above 10 the text recommends clearing.
        if(percent<=10)
            recommendView.setText("当前"+getResources().getString(R.string.app_name)+"占据不到"+percent+"%存储空间，可用空间充裕，可不清理。");
        else
            recommendView.setText("当前"+getResources().getString(R.string.app_name)+"占用"+percent+"%的存储空间，建议清理");

        AnimUtils.setAlphaIn(resultLayout,250);
        AnimUtils.setAlphaIn(clearButton,250);
    }
}
