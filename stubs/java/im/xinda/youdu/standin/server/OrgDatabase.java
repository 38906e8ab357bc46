/*
 * Stand-in for the IM server's org database file (part of the IM server stand-in): the SQLite file
 * the app downloads through jgorg/org.db and jgfile/download.org, built with SQLite JDBC from
 * ServerState's org tree and users, with the tables the app reads (OrgDatabaseManager,
 * SearchModel): t_user, t_dept, t_deptuser and t_search (the names each user is found by).
 */
package im.xinda.youdu.standin.server;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.standin.server.ServerState.User;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Builds the database in a temporary SQLite file. write creates the four tables, then fills them
 * in a single transaction while synchronized on the ServerState. build closes the connection
 * before reading the file's bytes, and deletes the file even when a step fails. Any IOException or
 * SQLException is rethrown as an IllegalStateException.
 */
final class OrgDatabase {

    private OrgDatabase() {
    }

    /** The file's bytes, as the server stores and serves it. */
    static byte[] build(ServerState st) {
        try {
            Path file = Files.createTempFile("standin-org", ".db");
            try {
                try (Connection c = org.sqlite.JDBC.createConnection("jdbc:sqlite:" + file, new Properties())) {
                    write(st, c);
                }
                return Files.readAllBytes(file);
            } finally {
                Files.deleteIfExists(file);
            }
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("org database not built: " + e.getMessage(), e);
        }
    }

    private static void write(ServerState st, Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE t_user (gid INTEGER PRIMARY KEY, account TEXT, chsName TEXT, engName TEXT,"
                    + " gender INTEGER, mobile TEXT, email TEXT, phone TEXT, deleted INTEGER)");
            s.executeUpdate("CREATE TABLE t_dept (deptId INTEGER PRIMARY KEY, deptName TEXT, sortId INTEGER, parentId INTEGER)");
            s.executeUpdate("CREATE TABLE t_deptuser (deptId INTEGER NOT NULL, gid INTEGER NOT NULL, position TEXT NOT NULL,"
                    + " posWeight INTEGER NOT NULL, sortId INTEGER NOT NULL, PRIMARY KEY (deptId, gid))");
            s.executeUpdate("CREATE TABLE t_search (gid INTEGER NOT NULL, value TEXT)");
        }
        c.setAutoCommit(false);
        try (PreparedStatement user = c.prepareStatement("INSERT INTO t_user VALUES (?,?,?,?,?,?,?,?,0)");
             PreparedStatement dept = c.prepareStatement("INSERT INTO t_dept VALUES (?,?,?,?)");
             PreparedStatement member = c.prepareStatement("INSERT OR REPLACE INTO t_deptuser VALUES (?,?,?,?,?)");
             PreparedStatement search = c.prepareStatement("INSERT INTO t_search VALUES (?,?)")) {
            synchronized (st) {
                for (JSONObject d : st.depts) {
                    dept.setLong(1, d.getLongValue("id"));
                    dept.setString(2, d.getString("name"));
                    dept.setInt(3, d.getIntValue("sortId"));
                    dept.setLong(4, d.getLongValue("pid"));
                    dept.executeUpdate();
                }
                for (Long gid : st.allGids()) {
                    User u = st.user(gid);
                    user.setLong(1, u.gid);
                    user.setString(2, u.account);
                    user.setString(3, u.chsName);
                    user.setString(4, u.engName);
                    user.setInt(5, u.gender);
                    user.setString(6, u.mobile);
                    user.setString(7, u.email);
                    user.setString(8, u.phone);
                    user.executeUpdate();
                    for (String name : new String[]{u.account, u.chsName, u.engName}) {
                        if (name == null) continue;
                        search.setLong(1, u.gid);
                        search.setString(2, name);
                        search.executeUpdate();
                    }
                    for (int i = 0; i < u.positions.size(); i++) {
                        JSONObject p = u.positions.getJSONObject(i);
                        member.setLong(1, p.getLongValue("deptId"));
                        member.setLong(2, u.gid);
                        member.setString(3, p.getString("position") == null ? "" : p.getString("position"));
                        member.setInt(4, p.getIntValue("weight"));
                        member.setInt(5, p.getIntValue("sortId"));
                        member.executeUpdate();
                    }
                }
            }
        }
        c.commit();
    }
}
