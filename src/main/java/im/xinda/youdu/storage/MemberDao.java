/*
 * Stores, for each session, the list of member ids as rows of sessionId and gid in a "members"
 * table of the given database. Writes replace a session's rows wholesale: existing rows are
 * deleted, then one insert is run per id. Reads select the gid column for a session, and a missing
 * table, empty result or database error becomes an empty list.
 */
package im.xinda.youdu.storage;

import im.xinda.youdu.datastructure.tables.SessionMember;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.table.DbModel;
import im.xinda.youdu.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfoBuilder;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class MemberDao {

    DbManager db;

    protected MemberDao(DbManager db) {
        this.db = db;
    }

    private DbManager getDb() {
        return db;
    }

    protected List<Long> getMemberGids(String sessionId) {
        // Reads every member of the session by passing the fixed limit shown and an offset of 0.
        return getMemberGids(sessionId, 2147483642, 0);
    }

    /**
     * Returns null, not an empty list, when the table is absent, when no row matches, or when the
     * query throws; callers treat null as "no members".
     */
    private List<Long> queryMemberGids(String sql) {
        try {
            if (!getDb().tableIsExist("members")) {
                return null;
            }
            List<DbModel> dbModelList = getDb().findDbModelAll(new SqlInfo(sql));
            if (dbModelList == null || dbModelList.size() == 0) {
                return null;
            }
            List<Long> gids = new ArrayList<Long>();
            for (int i = 0; i < dbModelList.size(); i++) {
                gids.add(extractGid(dbModelList.get(i)));
            }
            return gids;
        } catch (DbException e) {
            LogUtils.error(e.toString());
            return null;
        }
    }

    /**
     * A row whose gid column is empty yields null, so the returned list can hold null entries.
     */
    private Long extractGid(DbModel dbModel) {
        if (!dbModel.isEmpty("gid")) {
            return dbModel.getLong("gid");
        } else {
            return null;
        }
    }

    /**
     * Normalises the null from queryMemberGids to an empty list, so callers never get null.
     */
    private List<Long> getMemberGids(String sessionId, int limit, int offset) {
        List<Long> gids = queryMemberGids(Selector.from(SessionMember.class, "members").select("gid").where(
                "sessionId", "=", sessionId).limit(limit).offset(offset).toString());
        if (gids == null) {
            gids = new ArrayList<>();
        }
        return gids;
    }

    /**
     * Replaces rather than merges: with ids [4, 9] the session ends with exactly those two rows.
     * An empty list deletes all of the session's rows and inserts nothing.
     */
    protected boolean saveMembers(String sessionId, List<Long> gids)
            throws DbException {
        deleteMembers(sessionId);
        List<SessionMember> members = new ArrayList<>();
        for (Long gid : gids) {
            members.add(new SessionMember(sessionId, gid));
        }
        insertMembers(members);
        return true;
    }

    private void insertMembers(List<SessionMember> members)
            throws DbException {
        // The table is created only when there is at least one member to insert.
        if (members == null || members.size() == 0) {
            return;
        }
        getDb().createTableIfNotExist(members.get(0).getClass());
        for (SessionMember member : members) {
            // The gid is bound as its decimal string, built by "" + gid.
            getDb().getDatabase().execSQL("INSERT INTO members(sessionId, gid)  VALUES(?, ?)", new String[]{member
                    .getSessionId(), "" + member.getGid()});
        }
    }

    private void deleteMembers(String sessionId)
            throws DbException {
        // Skipping the delete when the table does not exist keeps a first save from failing before
        // the insert creates it.
        if (getDb().tableIsExist(SessionMember.class)) {
            SqlInfo sqlInfo = SqlInfoBuilder.buildDeleteSqlInfo(getDb(), SessionMember.class, WhereBuilder.create(
                    "sessionId", "=", sessionId));
            getDb().execNonQuery(sqlInfo);
        }
    }
}
