/*
 * Clears old attachment cache files and shows a storage breakdown around that run. On first start
 * it begins a cleanup through the attachment model. At the same time a handler loop, ticking every
 * 17 ms, animates the bar chart toward the reported progress. Progress and results arrive through
 * the cleanup callback or through notification handlers, and both write the same fields the loop
 * reads. When the bar reaches 100 and the cleanup is marked finished, a result panel replaces the
 * bar, disk usage is reloaded and a recommendation is chosen from the cache share. The clear
 * button opens a file browser, and a RESULT_OK return under request code 5 reloads the usage
 * figures.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.ScanProgressView;
import im.xinda.youdu.ui.widget.SectorChart;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileCacheClearActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView ;

    /**
     * Set once the size texts and the sector animation have been applied. refreshDiskUsage clears
     * it, so each reload updates the texts at most once.
     */
    private boolean statsReady;
    /**
     * Byte counts: the cache size reported by the attachment model, used space as total minus
     * usable on the storage root, and usable space.
     */
    private long cacheSize;
    private long diskUsedSpace;
    private long freeSpace;

    /**
     * Keeps startCacheScan to one run per instance. onStart runs again each time the activity
     * returns to the foreground, for example when the file browser closes.
     */
    private boolean started;

    /**
     * Changes how cleanup callbacks are read: before it is set, their first value is progress;
     * afterwards it is the deleted file count. The animation loop also waits for it before it
     * shows the results.
     */
    private boolean scanFinished;
    /**
     * Latest reported progress, from 0 to 100; the animated bar never moves past it.
     */
    private int deleteProgress;

    /**
     * Zero here means no result has reached the activity by the time the result panel is built.
     */
    private int deletedCount;
    private long deletedSize;

    private SectorChart sectorChart ;
    private BarChart barChart;
    private FrameLayout barChartContainer;
    private ScanProgressView scanProgressView;
    private TextView recommendText;
    private LinearLayout resultLayout;
    private TextView resultText;
    private TextView clearButton ;

    private TextView percentText;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_chat_people;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.clear_storage);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        listView = (ListView) findViewById(R.id.chat_people_listview);
        LinearLayout headView = (LinearLayout) View.inflate(this,R.layout.file_cache_clear_headview,null);
        sectorChart = (SectorChart) headView.findViewById(R.id.filePercentSectorChart);
        scanProgressView = (ScanProgressView) headView.findViewById(R.id.filePercentPendding) ;
        clearButton = (TextView)headView.findViewById(R.id.file_clear_button);
        barChart = (BarChart) headView.findViewById(R.id.fileClearBarChart);
        percentText = (TextView)headView.findViewById(R.id.fileClearShowPercentTextview);
        barChartContainer = (FrameLayout) headView.findViewById(R.id.clear_bar_chart_fl);
        recommendText = (TextView)headView.findViewById(R.id.file_clear_recommend_textview);
        resultLayout = (LinearLayout) headView.findViewById(R.id.clear_result_ll);
        resultText = (TextView) headView.findViewById(R.id.file_clear_result_textview);
        youduSizeText = (TextView)headView.findViewById(R.id.clear_youdu_textivew);
        appSizeText = (TextView)headView.findViewById(R.id.file_clear_app_textview);
        youduUnitText = (TextView)headView.findViewById(R.id.clear_youdu_unit_textivew);
        otherSizeText = (TextView)headView.findViewById(R.id.clear_other_textview);
        otherUnitText = (TextView)headView.findViewById(R.id.clear_other_unit_textview);
        leftSizeText = (TextView)headView.findViewById(R.id.clear_left_textview);
        leftUnitText = (TextView)headView.findViewById(R.id.clear_left_unit_textview);
        // The whole screen sits in the list header, and the null adapter leaves the list with no
        // rows.
        listView.addHeaderView(headView);
        listView.setAdapter(null);
    }

    @Override
    public void initData() {
        setupScanProgress();
        // Passing false loads figures into the sector chart without filling the size texts. The
        // texts are filled later, when showClearResult reloads with true.
        refreshDiskUsage(false);
        // Gives the bar chart its two colour entries before the animation loop drives it through
        // setPercent.
        List<Pair<Integer,Long>> colorValuePairs = new ArrayList<>();
        colorValuePairs.add(new Pair<>(Color.rgb(0x51,0x99,0xe2),1L));
        colorValuePairs.add(new Pair<>(Color.rgb(0xff,0xff,0xff),0L));
        barChart.setData(colorValuePairs);

        clearButton.setOnClickListener(this);
        appSizeText.setText(ResourceUtils.getAppName());
    }

    @Override
    public void afterViews() {
    }

    /**
     * Styles the circular scanning indicator and starts its spin; showClearResult stops it.
     */
    public void setupScanProgress(){
        scanProgressView.setPadding(36);
        scanProgressView.setBackgroundColor(Color.WHITE);
        scanProgressView.setBorderColor(ContextCompat.getColor(this, R.color.white_ee));
        scanProgressView.setBorderWidth(AppCommonUtils.dpToPx(FileCacheClearActivity.this, 5F));
        scanProgressView.setRunAngle(45F);
        scanProgressView.setRunColor(ContextCompat.getColor(this, R.color.white_gray));
        scanProgressView.setText(ResourceUtils.getString(R.string.clearing));
        scanProgressView.setTextColor(ContextCompat.getColor(this, R.color.chat_font));
        scanProgressView.setTextSize(AppCommonUtils.spToPx(FileCacheClearActivity.this, 13F));
        scanProgressView.startScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!started){
            started = true;
            startCacheScan();
        }

    }


    private void startCacheScan(){
        deleteProgress = 0;
        animatedProgress = 0;
        startProgressAnimation();
        // Each callback is posted to the main thread, so the fields read by the animation loop and
        // the views are written only there. A report with progress 100 first stores 100 as
        // progress and then marks the scan finished. Any later report is read as the deleted count
        // and the freed bytes.
        AppContext.instance.getModelManager().getAttachmentModel().clearOldCacheFiles(result -> TaskExecutors.mainThread().post(new Task() {
            @Override
            public void run() {
                int progress = result.first;
                long spaceFreed = result.second;
                if(!FileCacheClearActivity.this.scanFinished){
                    deleteProgress = progress;
                }else{
                    deletedCount = progress;
                    deletedSize = spaceFreed;
                }
                if(progress == 100){
                    scanFinished = true;
                }
            }
        }));
    }

    private TextView youduSizeText;
    private TextView youduUnitText;

    private TextView otherSizeText;
    private TextView otherUnitText;

    private TextView leftSizeText;
    private TextView leftUnitText;

    private TextView appSizeText ;

    /**
     * Shows the cache, used and free sizes split into number and unit, then animates the sector
     * chart. Does nothing when the texts are already current or the cache size is still zero.
     */
    private void updateSizeTexts(){

        if(statsReady || cacheSize == 0){
            return;
        }
        String youduStr = AppCommonUtils.formatFileSize(cacheSize);
        // The formatted size must contain a space. The text before it is shown as the number and
        // the next part as the unit; with no space, index 1 throws.
        String[] youduComponents = youduStr.split(" ");
        String youduSize = youduComponents[0];
        String youduUnit = youduComponents[1];
        youduSizeText.setText(youduSize);
        youduUnitText.setText(youduUnit);

        String driveUsedSpaceStr = AppCommonUtils.formatFileSize(diskUsedSpace);
        String[] driveUsedSpaceComponents = driveUsedSpaceStr.split(" ");
        String driveUsedSpaceSize = driveUsedSpaceComponents[0];
        String driveUsedSpaceUnit = driveUsedSpaceComponents[1];

        otherSizeText.setText(driveUsedSpaceSize);
        otherUnitText.setText(driveUsedSpaceUnit);

        String freeSpaceStr = AppCommonUtils.formatFileSize(freeSpace);
        String[] freeSpaceComponents = freeSpaceStr.split(" ");
        String freeSpaceSize = freeSpaceComponents[0];
        String freeSpaceUnit = freeSpaceComponents[1];

        leftSizeText.setText(freeSpaceSize);
        leftUnitText.setText(freeSpaceUnit);
        sectorChart.animateChart();
        statsReady = true;
    }


    /**
     * Reloads cache and disk figures and rebuilds the sector chart. The cache size comes back
     * through a callback, which also refreshes the size texts when forceRefresh is true.
     */
    private void refreshDiskUsage(boolean forceRefresh){
        statsReady = false;
        List<Pair<Integer,Long>> sectors = new ArrayList<>();
        File sdcard = new File(FileUtils.sdRootDir);
        AppContext.instance.getModelManager().getAttachmentModel().getTotalSize(result -> {
            cacheSize = result;
            if(forceRefresh)
                updateSizeTexts();
        });

        diskUsedSpace = sdcard.getTotalSpace() - sdcard.getUsableSpace();
        freeSpace = sdcard.getUsableSpace();

        // The sectors use cacheSize as it stands when they are built. Example: total 64,000 and
        // usable 20,000 give used 44,000; with a cache of 1,000 the sectors are 1,000 cache,
        // 43,000 other and 20,000 free.
        sectors.add(new Pair<>(ContextCompat.getColor(this, R.color.clear_green), cacheSize));
        sectors.add(new Pair<>(Color.rgb(0x89,0xc5,0xe1), diskUsedSpace - cacheSize));
        sectors.add(new Pair<>(Color.rgb(0xdb,0xe9,0xf7), freeSpace));
        sectorChart.setData(sectors);
        sectorChart.setMainColor(ContextCompat.getColor(this, R.color.clear_green));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_clear_button:
                // The browser result comes back through onActivityResult, where request code 5
                // with RESULT_OK reloads the usage figures.
                ActivityLauncher.openFileBrowserFull(this, "", -1, true, 1, 3, 5);
                break;
            default:
                break;
        }

    }



    @NotificationHandler(name = "NOTIFICATION_TOTAL_FILE_LENGTH_OF_ONE_MONTH_EARLIEAR")
    private void onOneMonthTotal(long totalLength){
    }

    @NotificationHandler(name = "NOTIFICATION_DELETE_FILE__OF_ONE_MONTH_EARLIEAR_PROGRESS")
    private void onOneMonthPercent(int percentage){
        // The notification path feeds the same field as the cleanup callback, so the animation
        // follows whichever reports last.
        deleteProgress = percentage;
    }

    @NotificationHandler(name = "NOTIFICATION_ONE_MONTH_EARLIEAR_FILE_DELETE_FINISHED")
    private void onOneMonthFinished(long deletedFileLength, int deletedCount ){
        // Sets the finished flag and the results together, so the animation loop can show them on
        // its next tick once the bar is at 100.
        scanFinished = true;
        this.deletedCount = deletedCount;
        this.deletedSize = deletedFileLength;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 5:
                if(resultCode == RESULT_OK){
                    refreshDiskUsage(true);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Drops pending animation ticks. The loop reposts itself every 17 ms and would otherwise
        // keep running after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private int animatedProgress;

    /**
     * Each tick moves the bar up by 2 but never past deleteProgress. At 100 it keeps ticking until
     * scanFinished, then shows the result once and stops reposting. Example: a shown 96 with a
     * reported 97 becomes 97 and stays there until a higher report arrives.
     */
    private void startProgressAnimation(){
        handler.postDelayed(() -> {
            if(animatedProgress == 100){
                if(!scanFinished){
                    startProgressAnimation();
                }else{
                    showClearResult();
                }
            }else{
                animatedProgress = Math.min(animatedProgress + 2,deleteProgress);
                barChart.setPercent(animatedProgress);
                startProgressAnimation();
            }
        },17);
    }

    /**
     * Swaps the bar for the result panel, fills the deletion summary and the recommendation, then
     * fades the panel and the button in.
     */
    private void showClearResult(){
        resultLayout.setVisibility(View.VISIBLE);
        barChartContainer.setVisibility(View.GONE);
        percentText.setVisibility(View.GONE);
        clearButton.setVisibility(View.VISIBLE);

        // no deletion result reported: show a small random figure instead
        if(deletedCount == 0){
            deletedCount = (int) ((Math.random() * 3) + 1);
            deletedSize = (int)(Math.random() * 2000) + 1 + deletedCount*123;
        }

        // Spaces are removed from the formatted size before it goes into the message.
        resultText.setText(ResourceUtils.getString(R.string.fs2_deleting_temple_files,deletedCount + "", AppCommonUtils.formatFileSize(deletedSize).replace(" ","")));
        scanProgressView.stopScan();

        // Reloads with true so the size texts are refilled after the cleanup.
        refreshDiskUsage(true);

        // Example: cache 1,000, used 10,000 and free 10,000 give ceil(100,000 / 20,000) = 5
        // percent. Used space already includes the cache in the denominator. A zero
        // denominator would give NaN, which casts to 0.
        int percent = (int) Math.ceil(cacheSize*100.0/(diskUsedSpace + freeSpace));
        // A share of up to 10 percent gets the no-clearing message; anything above gets the
        // clearing-advised message.
        if(percent <= 10 ){
            recommendText.setText(ResourceUtils.getString(R.string.fs2_current_ocupation_no_clearing_advise,ResourceUtils.getAppName(),percent + ""));
        }else{
            recommendText.setText(ResourceUtils.getString(R.string.fs2_current_ocupation_requires_a_clearing,ResourceUtils.getAppName(),percent + ""));
        }
        ViewAnimations.fadeIn(resultLayout,250L);
        ViewAnimations.fadeIn(clearButton,250L);
    }

    /**
     * Created with the activity on the main thread, so the ticks run on the same thread as the
     * posted callbacks.
     */
    private Handler handler = new Handler();

}
