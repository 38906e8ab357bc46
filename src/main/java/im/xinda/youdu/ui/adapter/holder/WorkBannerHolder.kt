/*
 * Shows a banner from a TextEntry, using its text as an image URL and its hint as the title. bind
 * asks AttachmentDownloader for the file, decodes it, then posts the result to the main thread.
 * requestedUrl holds the URL of the latest bind, so a late result for an earlier binding is
 * dropped. bannerUrl holds the URL currently shown, so rebinding that URL skips the download.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.graphics.ImageUtils
import im.xinda.youdu.item.TextEntry
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.storage.AttachmentDownloader
import im.xinda.youdu.ui.widget.AsyImageView

class WorkBannerHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object factory {

        fun create(context: Context, parent: ViewGroup): WorkBannerHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_work_banner, parent, false)
            return WorkBannerHolder(view)
        }

    }

    private val container: RelativeLayout

    val bannerImage: AsyImageView

    private val titleView: TextView

    var bannerUrl: String? = null

    private var requestedUrl: String? = null

    init {

        container = view.findViewById<View>(R.id.work_banner_rl) as RelativeLayout
        bannerImage = view.findViewById<View>(R.id.work_banner_imageview) as AsyImageView
        titleView = view.findViewById<View>(R.id.work_banner_textview) as TextView
    }

    fun bind(entry: TextEntry?) {
        // This is set before any async work, including to null, so callbacks started earlier see
        // that they are stale.
        requestedUrl = entry?.text

        if (entry != null) {
            titleView.text = entry.hint
            titleView.visibility = if (StringUtils.isEmpty(entry.hint)) View.GONE else View.VISIBLE

            // bannerUrl is only set when a download finishes. Binding the same URL again while a
            // download is still running therefore starts a second download.
            if (!StringUtils.isEmpty(entry.text) && entry.text != bannerUrl) {

                // The bitmap is decoded inside the download callback, before the post, so the main
                // thread only sets the image.
                AttachmentDownloader.download(entry.text) { result ->
                    val bitmap = ImageUtils.loadBitmapUnscaled(result)
                    TaskExecutors.mainThread().execute(object : Task() {
                        override fun run() {
                            // A recycled holder may have been rebound to another entry since the
                            // request; in that case the result is discarded.
                            if (requestedUrl != entry.text) return
                            // If decoding fails, bannerUrl is cleared and the default banner is
                            // shown, so the next bind of that URL tries again.
                            bannerUrl = if (bitmap == null) null else entry.text
                            if (bitmap == null) {
                                bannerImage.setImageResource(R.drawable.banner)
                            } else {
                                bannerImage.setBitmap(bitmap)
                            }
                        }
                    })
                }
            }

        } else {
            // With no entry the default banner is shown and the title is hidden; bannerUrl is
            // cleared.
            bannerUrl = null
            bannerImage.setImageResource(R.drawable.banner)
            titleView.visibility = View.GONE
        }
    }
}
