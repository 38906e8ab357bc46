/*
 * Shows whether the local search index is present and lets the user download it. checkIndexTable
 * looks for the t_search table on the global executor, then posts the answer to the main executor,
 * where updateView sets the hint and points the one button at either the download listener or the
 * finish listener. A download hides the button, shows the progress chart (driven by
 * kDownloadSearchIndex notifications) and runs the organization sync. That sync's callback either
 * checks the table again or restores a retry state with a prompt. One lazily created
 * MessageDialog2 is shared by the failure prompt and the completion prompt.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.dialog.ButtonDialog;
import im.xinda.youdu.dialog.MessageDialog2;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.BarChart;
import im.xinda.youdu.widget.ColorGradButton;

import java.util.ArrayList;
import java.util.List;

public class SearchIndexDownloadActivity extends BaseActivity {

    private TextView hintText;
    private BarChart progressChart;
    private RelativeLayout progressLayout;
    private ColorGradButton finishButton;

    /**
     * Created on first use against YouduApp.currentActivity() and reused afterwards; each use
     * overwrites its content, buttons and click listener.
     */
    private MessageDialog2 messageDialog;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.search_index_download;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.visible = true;
        setting.title = "搜索数据下载";
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        progressLayout = (RelativeLayout) findViewById(R.id.progressRl);
        progressChart = (BarChart) findViewById(R.id.progressChart);
        // Two weighted segments, the first with weight 1 and the second with weight 0, so the
        // chart starts with its first colour only; setPercent later moves the split.
        List<Pair<Integer, Long>> data = new ArrayList<>();
        data.add(new Pair<Integer, Long>(Color.rgb(81, 153, 226), 1L));
        data.add(new Pair<Integer, Long>(Color.rgb(255, 255, 255), 0L));
        progressChart.setData(data);
        hintText = (TextView) findViewById(R.id.tvHint);
        finishButton = (ColorGradButton) findViewById(R.id.finishBtn);
        finishButton = (ColorGradButton) findViewById(R.id.finishBtn);
        finishButton.setFocus(true);
        finishButton.setEnabled(true);
    }

    @Override
    public void bindDataAndSetListeners() {

    }

    @Override
    public void setPart() {
        // The first check passes false, so the activity stays open; if the index already exists
        // the completion prompt appears instead.
        checkIndexTable(false);
    }

    @NotificationHandler(name = "kDownloadSearchIndex")
    void onDownloadProgress(double max, double current) {
        // Converts the reported amounts to a whole percentage: max 200 and current 50 give
        // (int)(50 * 100 / 200) = 25. If max is 0, the double division yields infinity or NaN, and
        // the int cast turns those into Integer.MAX_VALUE or 0.
        progressChart.setPercent((int)(current * 100 / max));
    }

    private void updateView(boolean exist) {
        // Leaves the progress area hidden in both states; only the hint, button label and click
        // listener differ by whether the table exists.
        progressLayout.setVisibility(View.GONE);
        if (exist) {
            hintText.setText("索引库已下载完成");
            finishButton.setText("完成");
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(finishListener);
        } else {
            hintText.setText("索引库下载需要一段时间，同时需要使用一定的流量，建议在Wifi环境下下载");
            finishButton.setText("下载");
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(retryListener);
        }
    }

    /**
     * Starts a download: the button is hidden and the progress area shown until the sync callback
     * decides what to show next.
     */
    View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishButton.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            ModelManager.getModelMgr().getOrgModel().syncAndSwitchOrg(new ResultCallback<Boolean>() {
                @Override
                public void onFinished(Boolean ok) {
                    // On success the view is set to the finished state right away, and
                    // checkIndexTable(false) then confirms against the database and may show the
                    // completion prompt.
                    if (ok) {
                        updateView(true);
                        checkIndexTable(false);
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        hintText.setText("索引库下载失败，请重新下载");
                        finishButton.setText("重新下载");
                        finishButton.setVisibility(View.VISIBLE);
                        finishButton.setOnClickListener(retryListener);

                        // Failure restores the retry button and also raises a two-button prompt;
                        // only the retry label reacts here, so cancel just closes the dialog.
                        if(messageDialog==null) {
                            messageDialog=new MessageDialog2(YouduApp.currentActivity());
                        }
                        messageDialog.setContent("索引库下载失败，请重新下载")
                                .setTitle("温馨提示")
                                .setOneButton("重新下载")
                                .setTwoButton("取消")
                        ;
                        messageDialog.setDialogButtonClick(new ButtonDialog.DialogButtonListener() {
                            @Override
                            public void onClick(String string) {
                                // The listener compares the label text it receives, so it must
                                // stay identical to the string passed to setOneButton above.
                                if(string.equals("重新下载")){
                                    Navigator.gotoSearchIndexDownload2(YouduApp.currentActivity());
                                    ModelManager.getModelMgr().getOrgModel().syncAndSwitchOrg();
                                }
                            }
                        });
                        messageDialog.show();
                    }
                }
            });
        }
    };

    /**
     * Checks the table again with needFinish true, so the activity closes with a result that
     * reflects whether the index exists.
     */
    View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkIndexTable(true);
        }
    };

    /**
     * Runs the table lookup off the main thread because it queries the organization database; all
     * view and dialog work is posted back to the main executor.
     */
    private void checkIndexTable(final boolean needFinish) {
        Executors.getGlobalExecutor().post(new Task() {

            @Override
            public void run() throws DbException {
                final boolean tableIsExist = ModelManager.getModelMgr().getDataManager().getOrgDataSqliteManager().getOrgDbUtils().tableIsExist("t_search");
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        updateView(tableIsExist);
                        // With needFinish the caller gets RESULT_OK when the table exists and
                        // RESULT_CANCELED otherwise, and the activity closes either way.
                        if (needFinish){
                            if (tableIsExist)
                                setResult(Activity.RESULT_OK);
                            else
                                setResult(Activity.RESULT_CANCELED);

                            finish();
                        }else{
                            // Without needFinish nothing more happens when the table is missing;
                            // updateView has already switched to the download state.
                            if(tableIsExist){

                                if(messageDialog==null) {
                                    messageDialog=new MessageDialog2(YouduApp.currentActivity());
                                }
                                messageDialog.setContent("索引库已下载完成")
                                        .setTitle("温馨提示")
                                        .setOneButton("完成");
                                messageDialog.setDialogButtonClick(new ButtonDialog.DialogButtonListener() {
                                    @Override
                                    public void onClick(String string) {
                                        // This prompt is only built when the table exists, so a
                                        // tap on the finish label closes the activity with
                                        // RESULT_OK.
                                        if(string.equals("完成")){
                                            if (tableIsExist)
                                                setResult(Activity.RESULT_OK);
                                            else
                                                setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }
                                    }
                                });
                                messageDialog.show();

                            }
                        }
                    }
                });
            }
        });

    }
}
