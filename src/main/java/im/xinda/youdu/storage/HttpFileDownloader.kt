/*
 * Downloads a URL to a file through one shared OkHttp client whose TLS trust comes from the
 * certificates list, or from the system default when that list is empty. download builds the
 * request with optional headers and enqueues it. DownloadCallback then writes the body to
 * dir/name, reuses a file modified within the last hour instead of rewriting it, posts percentage
 * progress to the main thread and reports true or false. Client setup needs createSslSocketFactory
 * to run first, because that call sets trustManager, which the builder then reads.
 */
package im.xinda.youdu.storage

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.lib.utils.PackageUtils
import im.xinda.youdu.utils.ResultCallback
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpFileDownloader {
    private const val TAG = "YDOkHttp"
    private val certificates = ArrayList<ByteArray>() //证书
    private val urlSet: MutableSet<String> = LinkedHashSet()
    private val cacheMap: MutableMap<String, String> = LinkedHashMap()
    /**
     * The trust manager behind the SSL socket factory, set by createSslSocketFactory; OkHttp needs both.
     */
    private var trustManager: X509TrustManager? = null

    /**
     * Built while the object initializes, so certificates and trustManager must be declared above
     * this line; otherwise their initializers would run after createClient, and the null
     * initializer of trustManager would wipe the value createClient just set.
     */
    private var client: OkHttpClient = createClient()//okhttp客户端

    private fun getCertificates(): List<ByteArray> = certificates

    /**
     * Wraps each stored certificate byte array in a stream for createSslSocketFactory, which
     * closes the streams.
     */
    private fun createClient(): OkHttpClient {
        //ssl证书
        val certificateList = ArrayList<InputStream>()

        val asList = getCertificates()

        if (!asList.isEmpty()) {
            val size = asList.size
            run {
                var i = 0
                while (i < size) {
                    val bytes = asList[i]
                    certificateList.add(ByteArrayInputStream(bytes))
                    ++i
                }
            }
        }

        val sSLSocketFactory = createSslSocketFactory(certificateList)

        return OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS) //连接超时
                .sslSocketFactory(sSLSocketFactory!!, trustManager!!)
                .build()
    }

    /**
     * 创建ssl证书客户端
     */
    private fun createSslSocketFactory(certificateList: List<InputStream>): SSLSocketFactory? {
        try {
            //创建一个默认类型的KeyStore，存储证书
            val cf = CertificateFactory.getInstance("X.509")
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            keyStore.load(null)
            var index = 0
            var e = certificateList.size
            var certificate: InputStream
            while (index < e) {
                certificate = certificateList[index]
                //放入证书的唯一标识即可
                keyStore.setCertificateEntry(index.toString(), cf.generateCertificate(certificate))
                certificate.close()
                ++index
            }
            //创建一个TLS类型的SSLContext
            val ssl = SSLContext.getInstance("TLS")
            //使用信任上述证书的TrustManager，无证书时使用系统默认
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null key store makes the factory fall back to the platform's default trusted
            // roots.
            tmf.init(if (certificateList.isEmpty()) null else keyStore)
            ssl.init(null, tmf.trustManagers, SecureRandom())
            // The first trust manager is kept because OkHttp's sslSocketFactory builder method
            // takes it together with the factory.
            trustManager = tmf.trustManagers[0] as X509TrustManager
            return ssl.socketFactory
        } catch (e: Exception) {
            LogUtils.error(e)
        }
        return null
    }

    /**
     * Returns at once, and the outcome arrives later through DownloadCallback on an OkHttp
     * background thread; headers, when given, replace the request's whole header set.
     */
    fun download(url: String, dir: String, name: String, resultCallback: ResultCallback<Boolean>?, progressCallback: ResultCallback<Int>?, headers: Headers?) {
        val call: Call

        val builder = Request.Builder().url(url)
        if (headers != null) {
            builder.headers(headers)
        }

        call = client.newCall(builder.build())

        call.enqueue(DownloadCallback(resultCallback, dir, name, progressCallback))
    }

    private class DownloadCallback(private val resultCallback: ResultCallback<Boolean>?, private val dir: String,
                                   private val name: String, private val progressCallback: ResultCallback<Int>?) : Callback {
        /**
         * A network failure reports false before any file has been touched.
         */
        override fun onFailure(call: Call?, e: IOException?) {
            if (resultCallback != null) {
                resultCallback!!.onResult(false)
            }
        }

        override fun onResponse(call: Call?, response: Response) {
            var inputStream: InputStream? = null
            var buffer = ByteArray(2048)
            var fileOutputStream: FileOutputStream? = null
            try {
                val targetFile = File(dir, name)

                if (targetFile.exists() && targetFile.isFile) {
                    val lastModified = targetFile.lastModified()
                    val now = System.currentTimeMillis()

                    // The reuse window is 1000*60*60 = 3,600,000 ms. A file modified 30 minutes
                    // ago (difference 1,800,000) is kept and reported as success, while an older
                    // file, or one stamped in the future, is deleted and fetched again. This check
                    // runs before the HTTP status is examined.
                    if (now - lastModified <= 1000 * 60 * 60 && now >= lastModified) {
                        if (resultCallback != null) {
                            resultCallback!!.onResult(true)
                        }

                        response.body()?.close()
                        return
                    } else {
                        targetFile.delete()
                    }
                }

                // A non-2xx status is thrown into the catch block below, which reports false.
                if (!response.isSuccessful) {
                    response.body()?.close()
                    throw IOException("HTTP " + response.code())
                }

                if (!File(dir).exists()) {
                    FileUtils.ensureDirectory(dir)
                }

                inputStream = response.body()!!.byteStream()
                // contentLength is -1 when unknown; no progress is reported then.
                val total = response.body()!!.contentLength()
                fileOutputStream = FileOutputStream(targetFile)
                var sum = 0
                var len: Int = 0
                while (inputStream!!.read(buffer).also { len = it } != -1) {
                    fileOutputStream!!.write(buffer, 0, len)
                    sum += len
                    if (total <= 0) continue
                    // Example: 1,024 of 4,096 bytes gives 0.25 * 100 = 25, and each read of up to
                    // 2,048 bytes posts one update.
                    val progress = ((sum * 1.0f) / total * 100).toInt()

                    // Progress is delivered on the main thread, while the result callbacks in this
                    // method run on the OkHttp thread.
                    TaskExecutors.mainThread().post(object : Task() {
                        override fun run() {
                            progressCallback?.onResult(progress)
                        }
                    })
                }

                fileOutputStream.flush()

                if (resultCallback != null) {
                    resultCallback!!.onResult(true)
                }
            } catch (e: Exception) {
                LogUtils.error(e)
                // A non-null stream means the target was opened and may be partly written, so it
                // is deleted before false is reported.
                if (fileOutputStream != null) {
                    File(dir, name).delete()
                }

                if (resultCallback != null) {
                    resultCallback!!.onResult(false)
                }
            } finally {
                try {
                    // Close errors are swallowed because the outcome has already been reported.
                    inputStream?.close()
                    fileOutputStream?.close()
                } catch (e: IOException) {
                }

            }
        }
    }

    private val lock = ReentrantLock()
    private val displayDensity = PackageUtils.getVersionCode(AppContext.instance.getContext())
}
