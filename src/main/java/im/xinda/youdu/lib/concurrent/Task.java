/*
 * Base unit of work for the executors. TimedTask calls runTask, which calls run, and checks
 * reportToServer (true by default) to decide whether a thrown exception also goes to CrashHandler.
 */
package im.xinda.youdu.lib.concurrent;

public abstract class Task {

    private boolean reportToServer = true;

    public boolean isReportToServer() {
        return reportToServer;
    }

    public void setReportToServer(boolean reportToServer) {
        this.reportToServer = reportToServer;
    }

    public final void runTask() throws Exception {
        run();
    }

    protected abstract void run() throws Exception;

}
