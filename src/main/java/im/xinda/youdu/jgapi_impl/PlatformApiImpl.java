/*
 * Gives the jgapi layer its file paths and its platform service objects. Most getters return one
 * instance built in a final field when PlatformApiImpl is created. GetSerialTaskQueue instead
 * builds one SerialTaskQueueImpl per name on first request and caches it. GetCertPath relies on
 * GetRootPath and copies the bundled certificate asset there when the file is missing.
 */
package im.xinda.youdu.jgapi_impl;

import android.content.res.AssetManager;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.jgapi.GuidGen;
import im.xinda.youdu.jgapi.LogQueue;
import im.xinda.youdu.jgapi.MainLoop;
import im.xinda.youdu.jgapi.PlatformApi;
import im.xinda.youdu.jgapi.SerialTaskQueue;
import im.xinda.youdu.jgapi.TaskQueue;
import im.xinda.youdu.jgapi.ThreadFactory;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.PackageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class PlatformApiImpl extends PlatformApi {


    /**
     * Relative cache location under the app folder name; GetCachePath resolves it against the SD
     * card path.
     */
    private static final String kDefaultCacheDir = "/" + FileUtils.appFolderName + "/cache";
    private static final String kCertFileName = "ca-bundle.crt";

    private final MainLoopImpl m_mainLoop = new MainLoopImpl();

    private final TaskQueueImpl m_taskQueue = new TaskQueueImpl();

    private final LogQueueImpl m_logQueue = new LogQueueImpl();

    private final GuidGenImpl m_guidGen = new GuidGenImpl();

    private final ApiClientImpl m_apiClient = new ApiClientImpl();

    private final ThreadFactoryImpl m_threadFactory = new ThreadFactoryImpl();

    /**
     * Keyed by the requested name; each value owns its own single worker thread.
     */
    private final HashMap<String, SerialTaskQueueImpl> m_serialTaskQueues = new HashMap<>();

    @Override
    public String GetRootPath() {
        return PackageUtils.getDataDir(AppContext.instance.getContext());
    }

    @Override
    public String GetCertPath() {
        String certFilePath = FileUtils.joinPath(GetRootPath(), kCertFileName);
        // The asset is copied only when the file is absent, so later calls reuse the copy. If
        // copying fails, the error is logged and the path is still returned; the log line below
        // records whether the file exists.
        if (!FileUtils.isFileExists(certFilePath)) {
            AssetManager assetMgr = AppContext.instance.getContext().getAssets();
            try {
                InputStream inputStream = assetMgr.open(kCertFileName);
                FileUtils.copyStreamToFile(inputStream, certFilePath);
            } catch (IOException e) {
                LogUtils.error("failed to open cert file", e);
            }
        }
        LogUtils.info("CertPath is " + certFilePath + " file exists :" + FileUtils.isFileExists(certFilePath));
        return certFilePath;
    }

    @Override
    public String GetCachePath() {
        String path = FileUtils.getSdCardPath(kDefaultCacheDir);
        // A failed directory creation is only logged, and callers still receive the path.
        if (!FileUtils.ensureDirectory(path)) {
            LogUtils.error("failed to mkdir: " + path + ".");
        }
        return path;
    }

    @Override
    public MainLoop GetMainLoop() {
        return m_mainLoop;
    }

    @Override
    public TaskQueue GetTaskQueue() {
        return m_taskQueue;
    }

    @Override
    public SerialTaskQueue GetSerialTaskQueue(String aFor) {
        SerialTaskQueueImpl serialTaskQueue;

        // Repeated requests for one name return the same queue, so tasks posted under that name
        // run one at a time in order.
        if (m_serialTaskQueues.containsKey(aFor))
            serialTaskQueue = m_serialTaskQueues.get(aFor);
        else
            m_serialTaskQueues.put(aFor, serialTaskQueue = new SerialTaskQueueImpl(aFor));
        return serialTaskQueue;
    }

    @Override
    public LogQueue GetLogQueue() {
        return m_logQueue;
    }

    @Override
    public GuidGen GetGuidGen() {
        return m_guidGen;
    }

    @Override
    public ApiClient GetApiClient() {
        return m_apiClient;
    }

    @Override
    public ThreadFactory GetThreadFactory() {
        return m_threadFactory;
    }
}
