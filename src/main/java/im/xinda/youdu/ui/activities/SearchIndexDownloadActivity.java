/*
 * Checks on a background thread whether the search index exists, then shows either a download
 * prompt or a finished state. Download and retry hide the button, show a progress bar chart and
 * ask the org model to refresh. Progress notifications update the chart, and the org sync result
 * either marks the download done and checks again, or shows a failure text, a retry button and a
 * dialog. The finish button checks once more and closes with RESULT_OK when the index is present
 * and RESULT_CANCELED when it is not.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchIndexDownloadActivity extends BaseActivity {
    private RelativeLayout progressLayout;
    private BarChart progressChart;
    private TextDialog dialog;
    private TextView hintText;
    private ColorGradButton finishButton;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_index_download;
    }

    @Override
    public void applyOptions(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.search_index_download);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        progressLayout = (RelativeLayout) findViewById(R.id.progressRl);
        progressChart = (BarChart) findViewById(R.id.progressChart);
        List<Pair<Integer, Long>> list = new ArrayList<>();
        // The chart starts with a blue entry weighted 1 and a white entry weighted 0; setPercent
        // later moves the progress.
        list.add(new Pair<Integer, Long>(Color.rgb(81, 153, 226), 1L));
        list.add(new Pair<Integer, Long>(Color.rgb(255, 255, 255), 0L));
        progressChart.setData(list);
        hintText = (TextView) findViewById(R.id.tvHint);
        finishButton = (ColorGradButton) findViewById(R.id.finishBtn);
        finishButton = (ColorGradButton) findViewById(R.id.finishBtn);
        finishButton.setEnabled(true);
    }

    @NotificationHandler(name = "kSynOrgAndSwitch")
    private void onSyncOrgSwitchFinished(boolean succ) {
        // On success, the finished state is shown first, and the check with parseError false then
        // shows a finish dialog if the index really exists.
        if (succ) {
            showDownloadState(true);
            checkDownloadState(false);
        } else {
            progressLayout.setVisibility(View.GONE);
            hintText.setText(ResourceUtils.getString(R.string.search_index_data_download_failed_please_try_again));
            finishButton.setText(ResourceUtils.getString(R.string.download_again));
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(retryClickListener);

            if (dialog == null) {
                // Created lazily against the current foreground activity and shared with
                // checkDownloadState.
                dialog = new TextDialog(YouduApp.getCurrentActivity());
            }
            dialog.setText(ResourceUtils.getString(R.string.search_index_data_download_failed_please_try_again))
                    .setHeading(ResourceUtils.getString(R.string.tips))
                    .setPositiveText(ResourceUtils.getString(R.string.download_again))
                    .setNegativeText(ResourceUtils.getString(R.string.cancel));
            // The listener compares the tapped label; only the download-again label reopens this
            // screen and starts another org refresh.
            dialog.setListener((value) -> {
                if (value.equals(ResourceUtils.getString(R.string.download_again))) {
                    ActivityLauncher.openSearchIndexDownload(YouduApp.getCurrentActivity());
                    AppContext.instance.getModelManager().getOrgModel().refreshOrg();
                }
            });
            dialog.show();
        }
    }

    /**
     * Shared by the download and retry states. Its result comes back through the kSynOrgAndSwitch
     * notification.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishButton.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            AppContext.instance.getModelManager().getOrgModel().refreshOrg();
        }
    };

    /**
     * Passing true makes the check close the activity with a result.
     */
    View.OnClickListener finishClickListener = (v) -> {
        checkDownloadState(true);
    };

    @Override
    public void initData() {

    }

    @Override
    public void loadData() {
        // The first check runs on load; with false, it only updates the screen and may show the
        // finish dialog.
        checkDownloadState(false);
    }

    @NotificationHandler(name = "kDownloadSearchIndex")
    void onDownloadProgress(double totalSize, double finishedSize) {
        // The percentage is finishedSize * 100 / totalSize, truncated. For example, 30 of 120
        // gives 25.
        progressChart.setPercent((int) (finishedSize * 100 / totalSize));
    }

    /**
     * Both states hide the progress chart. Only the finished state wires the button to
     * finishClickListener; the other starts a download.
     */
    private void showDownloadState(boolean finished) {
        progressLayout.setVisibility(View.GONE);
        if (finished) {
            hintText.setText(ResourceUtils.getString(R.string.index_database_download_finish));
            finishButton.setText(ResourceUtils.getString(R.string.finish));
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(finishClickListener);
        } else {
            hintText.setText(ResourceUtils.getString(R.string.index_database_might_be_large_a_wifi_environment_is_recommended));
            finishButton.setText(ResourceUtils.getString(R.string.download));
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(retryClickListener);
        }
    }

    /**
     * With parseError true, the activity finishes right after the check, with a result matching
     * the index state. With false, it shows a finish dialog only when the index exists.
     */
    private void checkDownloadState(boolean parseError) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() {
                // hasSearchIndex runs on the global executor, off the main thread; the answer is
                // then posted to the main thread to update the views.
                final boolean downloaded = ((im.xinda.youdu.model.SearchModel) AppContext.instance.getModelManager().getSearchModel()).hasSearchIndex();
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() {
                        showDownloadState(downloaded);
                        if (parseError) {
                            if (downloaded) {
                                setResult(Activity.RESULT_OK);
                            } else {
                                setResult(Activity.RESULT_CANCELED);
                            }
                            finish();
                        } else {
                            if (downloaded) {
                                if (dialog == null) {
                                    dialog = new TextDialog(YouduApp.getCurrentActivity());
                                }
                                dialog.setText(ResourceUtils.getString(R.string.index_database_download_finish))
                                        .setPositiveButton(ResourceUtils.getString(R.string.finish));
                                // The dialog's finish button closes the activity with RESULT_OK.
                                dialog.setOnButtonClickListener((value) -> {
                                    if (value.equals(ResourceUtils.getString(R.string.finish))) {
                                        if (downloaded) {
                                            setResult(Activity.RESULT_OK);
                                        } else {
                                            setResult(Activity.RESULT_CANCELED);
                                        }
                                        finish();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                });
            }
        });
    }
}
