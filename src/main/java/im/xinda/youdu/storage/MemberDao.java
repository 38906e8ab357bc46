package im.xinda.youdu.storage;

import im.xinda.youdu.datastructure.tables.SessionMember;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.a_2;
import im.xinda.youdu.lib.xutils.db.b.c;
import im.xinda.youdu.lib.xutils.db.sqlite.d;
import im.xinda.youdu.lib.xutils.db.sqlite.e;
import im.xinda.youdu.lib.xutils.db.sqlite.f;
import im.xinda.youdu.lib.xutils.db.sqlite.g;
import im.xinda.youdu.lib.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores session membership as rows of (sessionId, gid) in the "members" table.
 */
public class MemberDao {

    a_2 db;

    protected MemberDao(a_2 db) {
        this.db = db;
    }

    private a_2 getDb() {
        return db;
    }

    protected List<Long> getMemberGids(String sessionId) {
        // This delegates to the paged query with a very large limit and offset 0, so in effect
        // every member is returned.
        return getMemberGids(sessionId, 2147483642, 0);
    }

    private List<Long> queryMemberGids(String sql) {
        try {
            // If the table does not exist yet, this returns null; callers get an empty list
            // instead.
            if (!getDb().a("members")) {
                return null;
            }
            List<c> dbModelList = getDb().b(new e(sql));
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

    private Long extractGid(c dbModel) {
        // A null gid column gives a null element rather than being skipped, so the list can
        // contain nulls.
        if (!dbModel.e("gid")) {
            return dbModel.d("gid");
        } else {
            return null;
        }
    }

    private List<Long> getMemberGids(String sessionId, int limit, int offset) {
        List<Long> gids = queryMemberGids(d.a(SessionMember.class, "members").b("gid").a(
                "sessionId", "=", sessionId).a(limit).b(offset).toString());
        if (gids == null) {
            gids = new ArrayList<>();
        }
        return gids;
    }

    /**
     * This replaces the whole set: old rows are deleted before the insert. An empty gids list
     * therefore clears the members of the session.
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
        if (members == null || members.size() == 0) {
            return;
        }
        // This call on the entity class runs before any insert; the rows are then written with raw
        // SQL.
        getDb().a(members.get(0).getClass());
        for (SessionMember member : members) {
            // The gid is passed as a string bind argument.
            getDb().a().execSQL("INSERT INTO members(sessionId, gid)  VALUES(?, ?)", new String[]{member
                    .getSessionId(), "" + member.getGid()});
        }
    }

    private void deleteMembers(String sessionId)
            throws DbException {
        // The delete runs only if the table check on SessionMember passes.
        if (getDb().b(SessionMember.class)) {
            e sqlInfo = f.a(getDb(), SessionMember.class, g.a(
                    "sessionId", "=", sessionId));
            getDb().c(sqlInfo);
        }
    }
}
