/*
 * Resends failed messages one at a time on a single background thread. submit queues a key for
 * each message text and reuses a key already stored in sentKeys for that text. The run loop takes
 * keys in order, skips any older than five minutes, marks the taken key as in flight and asks the
 * message model to resend it. reportResult clears the in-flight mark and, on a failure within the
 * five minutes, puts the key back at the front of the queue. The loop waits up to 30 seconds for
 * that report before moving on.
 */
package im.xinda.youdu.service;

import im.xinda.youdu.datastructure.cache.NamedKey;
import im.xinda.youdu.datastructure.cache.SimpleKey;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.utils.ResultCallback;

import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class SendRetryThread extends Thread {
    /**
     * Text of the key now in flight, with sentAt holding its start time; both go back to null and
     * 0 when a result arrives or the wait ends.
     */
    private volatile String pendingKey;
    private volatile long sentAt;
    private BlockingDeque<SimpleKey> queue = new LinkedBlockingDeque<>();
    private Map<String, SimpleKey> sentKeys = new ConcurrentHashMap<>();

    private static SendRetryThread instance = null;

    private SendRetryThread() {
        // The thread starts itself when the singleton is first built, so the first submit also
        // starts the loop.
        start();
    }

    private static synchronized SendRetryThread getInstance() {
        if (instance == null) {
            instance = new SendRetryThread();
        }
        return instance;
    }

    private void addTask(String keyText, String sessionId, long msgId, ResultCallback<Boolean> callback) {
        SimpleKey simpleKey = sentKeys.get(keyText);
        // A repeated submit for the same text queues the stored key again, keeping its first
        // session, id and callback.
        if (simpleKey == null) {
            simpleKey = new NamedKey(keyText).setTime(msgId).setName(sessionId).setResult(callback);
            sentKeys.put(keyText, simpleKey);
        }
        queue.offer(simpleKey);
    }

    public static void submit(String keyText, String sessionId, long msgId, ResultCallback<Boolean> callback) {
        getInstance().addTask(keyText, sessionId, msgId, callback);
    }

    public long getSentTime(String msgIdText) {
        if (msgIdText == null) {
            return -1;
        }
        SimpleKey key = sentKeys.get(msgIdText);
        if (key == null) {
            return -1;
        }
        long time = -1;
        // Keys older than 300000 ms (five minutes) are removed and give -1, the same as unknown or
        // null text.
        if (!isTimedOut(key.getTimestamp(), 300000)) {
            time = key.getTimestamp();
        } else {
            sentKeys.remove(msgIdText);
        }
        return time;
    }

    public synchronized boolean onSendResult(String msgIdText, boolean success) {
        boolean willRetry = false;
        // Only a failure for the key in flight is retried; a late failure for an earlier key falls
        // through and only removes it.
        if (!success && pendingKey != null && pendingKey.equals(msgIdText)) { // ignore old not timed out callback if any
            SimpleKey task = sentKeys.get(msgIdText);
            if (getSentTime(msgIdText) == -1 || task == null) {
                // time out, drop task
            } else {
                // addFirst puts the retry ahead of newer messages, so it is resent next.
                queue.addFirst(task);
                willRetry = true;
            }
        }
        // A report for the message in flight clears the in-flight slot so the run loop can move on.
        if (msgIdText != null && msgIdText.equals(pendingKey)) {
            sentAt = 0;
            pendingKey = null;
        }
        if (!willRetry) {
            sentKeys.remove(msgIdText);
        }
        if (LogUtils.debugEnabled) {
            LogUtils.debug("send result:" + willRetry + ", " + msgIdText + ", " + success + ", " + queue.toString());
        }
        return willRetry;
    }

    public static boolean reportResult(String msgIdText, boolean success) {
        return getInstance().onSendResult(msgIdText, success);
    }


    @Override
    public void run() {
        while (true) {
            try {
                // Polls every 500 ms until the in-flight key is reported or 30 s pass; after that
                // the slot is cleared anyway and the next key is taken.
                while (pendingKey != null && !isTimedOut(sentAt, 30000)) {
                    sleep(500);
                }
                synchronized (this) {
                    sentAt = 0;
                    pendingKey = null;
                }
                SimpleKey task = queue.take();
                if (task == null) {
                    continue;
                }

                try {
                    // A key older than five minutes is not resent; its callback is called with
                    // true instead.
                    if (isTimedOut(task.getTimestamp(), 300000)) {// time out
                        if (task instanceof NamedKey) {
                            ((NamedKey) task).getResult().onResult(true);
                        }
                        continue;
                    }

                    // Set under the same lock as onSendResult, so a result cannot arrive between
                    // setting the key and setting its time.
                    synchronized (this) {
                        sentAt = System.currentTimeMillis();
                        pendingKey = task.getKey();
                    }
                    retry(task);
                } catch (Exception e) {
                    LogUtils.error(e.toString());
                }
                sleep(500);
            } catch (InterruptedException t) {
                LogUtils.logException(t);
            }
        }
    }

    private boolean isTimedOut(long time, long timeout) {
        return System.currentTimeMillis() - time > timeout || System.currentTimeMillis() < time;
    }

    private boolean retry(SimpleKey task) {
        boolean retried = true;
        if (task instanceof NamedKey) {
            NamedKey key = (NamedKey) task;
            resend(key);
        } else {
            LogUtils.error("unknown retry info：" + task.toString());
            retried = false;
        }
        return retried;
    }

    private void resend(NamedKey key) {
        AppModelManager.getAppModel().getMessageModel().resendMessage(key.getKey(), key.getName(), key.getTime());
    }
}
