/*
 * Shows one file, taken either from a local path or from a URL that is first downloaded.
 * readIntent picks the mode, and loadContent sends it to openFile or to downloadAndShow.
 * downloadAndShow fetches on a background executor into FileUtils.sdWebDir, then on the main
 * thread stores filePath and calls openFile. openFile routes by MIME type: videos go to the TBS
 * player, images to the photo viewer, and anything else to the X5 file reader. The X5 reader
 * depends on the init state shared through ChatFileActivity.x5InitState.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.widget.RelativeLayout
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsVideo
import com.tencent.smtt.sdk.ValueCallback
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.IndexedText
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.OptionsPopup
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.DownloadManager
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback
import okhttp3.Headers

class WebFileActivity : BaseActivity() {
    /**
     * Null means URL mode; downloadAndShow clears it when a download starts and sets it to the
     * saved file once the download succeeds.
     */
    private var filePath: String? = null
    private lateinit var url: String
    private var userAgent: String? = null
    private lateinit var fileName: String
    private var popupMenu: OptionsPopup? = null
    /**
     * Stays -1 until openWithX5Reader stores the return value of QbSdk.openFileReader; onPause
     * closes the activity when that value is 1.
     */
    private var readerState = -1

    /**
     * url, userAgent and fileName are read only when there is no "path" extra, so in path mode url
     * stays uninitialized, which the refresh item checks with isInitialized. Always returns false.
     */
    override fun readIntent(intent: Intent): Boolean {
        filePath = intent.getStringExtra("path")
        if (filePath == null) {
            url = intent.getStringExtra("url")
            userAgent = intent.getStringExtra("userAgent")
            fileName = intent.getStringExtra("fileName")
        } else {
            fileName = FileUtils.getFileName(filePath)
        }
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_web_file
    }

    override fun applySetting(setting: BaseActivity.ToolbarConfig) {
        setting.showNavigation = true
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
        // fileName is assigned in both branches of readIntent, from the "fileName" extra or from
        // the last part of the path.
        setting.title = fileName
    }

    override fun setupViews() {

    }

    override fun styleProgressbar() {
        // The bar is drawn with a color resource on a transparent background, so only the filled
        // width is visible.
        toolbarProgressbar.progressDrawable = ContextCompat.getDrawable(this, R.color.logo_blue)
        toolbarProgressbar.secondaryProgress = 0
        toolbarProgressbar.setBackgroundColor(Color.argb(0, 0, 0, 0))
    }

    override fun loadContent() {
        if (filePath != null) {
            openFile(filePath!!)
        } else {
            loadFromUrl()
        }
    }


    fun setProgressWidth(width: Int) {
        val params = toolbarProgressbar.layoutParams as RelativeLayout.LayoutParams
        // width is a percentage of the screen width, and it is multiplied before dividing to keep
        // integer precision: 50 on a 1080 px screen gives 540 px.
        params.width = width * AppCommonUtils.getScreenWidth(this) / 100
        toolbarProgressbar.layoutParams = params
    }

    override fun showProgressBar() {
        // The bar restarts at zero width, and download progress then widens it.
        setProgressWidth(0)
        toolbarProgressbar.visibility = View.VISIBLE
    }

    override fun hideProgressBar() {
        // Posted to the main thread so callers on any thread can hide the bar.
        TaskExecutors.mainThread().post(object : Task() {
            override fun run() {
                toolbarProgressbar.visibility = View.GONE
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_more, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.system_more -> {
                // Both entries have index 0, so actions are chosen by popup position. Position 0
                // is refresh, which downloads again when a URL was given. Position 1 exists only when filePath
                // is set.
                val items = mutableListOf(IndexedText(0, ResourceUtils.getString(R.string.refresh)))
                if (filePath != null) {
                    items.add(IndexedText(0, ResourceUtils.getString(R.string.open_with_other_app)))
                }
                popupMenu = OptionsPopup(this, null, items, object : OptionsPopup.OnItemSelectedListener {
                    override
                    fun onItemSelected(position: Int) {
                        popupMenu?.dismiss()
                        when (position) {
                            // In path mode, loadContent opens filePath again instead of
                            // downloading.
                            0 -> if (this@WebFileActivity::url.isInitialized) loadFromUrl() else loadContent()
                            1 -> openWithOtherApp()
                        }
                    }
                })
                if (!popupMenu!!.isShowing()) popupMenu!!.show(toolbar)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Once openFileReader has returned 1, pausing ends this activity instead of leaving it
        // open under the reader.
        if (readerState == 1) {
            finish()
        }

    }

    private fun loadFromUrl() {
        downloadAndShow(url, userAgent, fileName)
    }

    private fun openWithOtherApp() {
        // Nothing happens if the file is missing.
        if (FileUtils.isFileExists(filePath))
            ActivityLauncher.openFile(this, filePath)
    }


    private fun openWithX5Reader() {
        // These are the reader display options. The callback below finishes this activity when the
        // reader reports "fileReaderClosed".
        val params = HashMap<String, String>()
        params.put("style", "1");
        params.put("local", "true");
        params.put("topBarBgColor", "#384046");
        readerState = QbSdk.openFileReader(this, filePath, params, object : ValueCallback<String> {
            override fun onReceiveValue(value: String) {
                handleReaderValue(value)
            }

            internal fun handleReaderValue(s: String) {
                if ("fileReaderClosed" == s) {
                    finish()
                }
            }
        });
    }

    fun openFile(path: String) {
        // A missing file returns silently, which leaves the activity open with no content.
        if (!FileUtils.isFileExists(path))
            return
        var mimeType = FileUtils.getMimeType(path)
        // A video goes to the TBS player only when canUseTbsPlayer allows it; otherwise it falls
        // through to the reader branch below.
        if (mimeType.contains("video") && TbsVideo.canUseTbsPlayer(this)) {
            TbsVideo.openVideo(this, path)
        }

        else if (mimeType.contains("image")) {
            // After the photo viewer opens, this activity finishes, so back does not return to an
            // empty screen.
            ActivityLauncher.openSinglePhotoWithType(this, path, "", 1, null, 0)
            this@WebFileActivity.finish()
        }
        else {

            // The first character of the extension is dropped before the support check, so ".pdf"
            // is checked as "pdf"; an empty extension stops here.
            val fingfo = FileUtils.getExtension(path)
            if (fingfo.isEmpty())
                return
            // Support is tried with mode 1 and then mode 2; a type that neither mode supports does
            // nothing.
            var canOpen = QbSdk.isSuportOpenFile(fingfo.substring(1, fingfo.length), 1)
            if (!canOpen)
                canOpen = QbSdk.isSuportOpenFile(fingfo.substring(1, fingfo.length), 2)
            if (canOpen) {
                // State 0 starts initialization, and the file opens only when view init reports an
                // X5 core. State 2 opens the file at once. State 1, where the core is done but the
                // view is still pending, does nothing, so a request made during initialization is
                // dropped.
                if (ChatFileActivity.x5InitState == 0) {
                    QbSdk.initX5Environment(this, object : QbSdk.PreInitCallback {
                        override fun onCoreInitFinished() {
                            ChatFileActivity.x5InitState = 1;
                        }

                        override fun onViewInitFinished(isX5: Boolean) {
                            if (isX5) {
                                ChatFileActivity.x5InitState = 2;
                                openWithX5Reader();
                            }
                            LogUtils.info("QB is X5 core:" + isX5);
                        }
                    });
                } else if (ChatFileActivity.x5InitState == 2) {
                    openWithX5Reader();
                }
            }
        }
    }

    private fun downloadAndShow(url: String, userAgent: String?, fileName: String) {
        // Clearing filePath removes the open-with-other-app entry from the menu until this
        // download succeeds.
        filePath = null
        showProgressBar()
        TaskExecutors.global().post(object : Task() {
            override fun run() {
                // The request carries the WebView cookie for the url, plus Referer and, when
                // given, the User-Agent.
                val cookie = CookieManager.getInstance().getCookie(url)
                val builder = Headers.Builder()
                builder.add("Referer", url)
                if (cookie != null)
                    builder.add("Cookie", cookie)
                if (userAgent != null)
                    builder.add("User-Agent", userAgent)

                DownloadManager.download(url,
                        FileUtils.sdWebDir, fileName,
                        object : ResultCallback<Boolean> {
                            override fun onResult(value: Boolean) {
                                // A result that arrives while the activity is finishing is
                                // ignored. Otherwise it is handled on the main thread because it
                                // touches views and can start activities.
                                if (!isFinishing) {
                                    TaskExecutors.mainThread().post(object : Task() {
                                        override fun run() {
                                            hideProgressBar()
                                            if (value) {
                                                // This rebuilds the same location passed to
                                                // download: the sdWebDir directory plus fileName.
                                                filePath = FileUtils.sdWebDir + "/" + fileName
                                                openFile(filePath!!)
                                            }
                                        }
                                    })
                                }
                            }
                        }, ResultCallback<Int> { value -> setProgressWidth(value!!) },
                        builder.build()
                )
            }
        })
    }
}
