/*
 * Forwards log messages from the jgapi layer to LogUtils, picking the LogUtils method from the
 * numeric level.
 */
package im.xinda.youdu.jgapi_impl;

import im.xinda.youdu.jgapi.LogQueue;
import im.xinda.youdu.lib.log.LogUtils;

public class LogQueueImpl extends LogQueue {

    private static final String TAG = "YOUDU";

    // maps the native severity level to a log level
    @Override
    public void Put(int level, String msg) {
        // Levels -3 and -2 both log as error, -1 as warn and 0 as info; 1, 2 and any value outside
        // -3 to 2 log as debug.
        switch (level) {
            case -3:
                LogUtils.error(msg);
                break;
            case -2:
                LogUtils.error(msg);
                break;
            case -1:
                LogUtils.warn(msg);
                break;
            case 0:
                LogUtils.info(msg);
                break;
            case 1:
                LogUtils.debug(msg);
                break;
            case 2:
                LogUtils.debug(msg);
                break;
            default:
                LogUtils.debug(msg);
                break;
        }
    }
}
