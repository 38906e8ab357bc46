/*
 * Passes each download request unchanged to HttpFileDownloader, with its target directory, file
 * name, result and progress callbacks, and optional headers.
 */
package im.xinda.youdu.utils

import im.xinda.youdu.storage.HttpFileDownloader
import okhttp3.Headers

object DownloadManager {

    fun download(url: String, dir: String, name: String, callback: ResultCallback<Boolean>?, progressCallback: ResultCallback<Int>?, headers: Headers?) {
        HttpFileDownloader.download(url, dir, name, callback, progressCallback, headers)
    }
}
