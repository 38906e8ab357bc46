/*
 * Describes one page of a group lookup (group id, name, start offset and count) and round-trips it
 * through fastjson with toJson and fromJson using the keys gid, name, count and start.
 */
package im.xinda.youdu.item;

import com.alibaba.fastjson.JSONObject;

public class GroupPageQuery {
    private String name;
    private int start;
    private int count;
    private long gid;

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gid", this.gid);
        jsonObject.put("name", this.name);
        jsonObject.put("count", this.count);
        jsonObject.put("start", this.start);
        return jsonObject;
    }

    public static GroupPageQuery fromJson(JSONObject jsonObject) {
        try {
            GroupPageQuery query = new GroupPageQuery();
            // getIntValue and getLongValue give 0 for absent keys, so JSON without "start" yields
            // start 0 instead of failing; only name can come back null.
            query.start = jsonObject.getIntValue("start");
            query.count = jsonObject.getIntValue("count");
            query.gid = jsonObject.getLongValue("gid");
            query.name = jsonObject.getString("name");
            return query;
        } catch (Exception e) {

        }
        // Reached only when reading the JSON throws, for example when the argument itself is null,
        // so callers must handle a null result.
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }
}
