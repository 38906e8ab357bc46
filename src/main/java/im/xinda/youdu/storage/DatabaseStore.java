package im.xinda.youdu.storage;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.lib.xutils.DbManager;

/**
 * Subclasses name the file and version and may supply upgrade and open listeners; both listeners
 * default to null.
 */
public abstract class DatabaseStore {
    private String dbFileName;
    private DataManager owner;

    protected DatabaseStore(DataManager owner, String dbFileName) {
        this.dbFileName = dbFileName;
        this.owner = owner;
    }

    protected DataManager getOwner() {
        return owner;
    }

    abstract protected String getDbFileName();

    protected int getVersion() {
        return 1;
    }

    /**
     * Opens the database now, on the calling thread, so the first real use finds it open.
     */
    public void preload() {
        getDb();
    }

    public boolean isDbOpened() {
        return db != null;
    }

    protected DbManager.DbUpgradeListener getUpgradeListener() {
        return null;
    }

    protected DbManager.DbOpenListener getTableListener() {
        return null;
    }

    /**
     * Stays null until getDb is first called; isDbOpened reports only whether that has happened.
     */
    private DbManager db;

    // Opens the database on first use and registers the table listener
    protected final DbManager getDb() {
        // Lazy and unsynchronized: two threads calling this at once could each open a DbManager.
        if (db == null) {
            db = DbManager.create(AppContext.instance.getContext(),dbFileName, getDbFileName(),getVersion(),owner.getAccount(),getUpgradeListener())
                            .configAllowTransaction(true);
            db.getDaoConfig().setDbOpenListener(getTableListener());
        }
        return db;
    }
}
