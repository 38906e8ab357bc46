/*
 * Maps one row of the t_temp_msg table for the xutils database layer: each annotated field is
 * stored in the column named in its annotation, with id as the key column.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

@Table(name = "t_temp_msg")
public class TempMessage {
    @Id(column = "id")
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "sender")
    private long sender;

    @Column(column = "content")
    private String content;

    @Column(column = "msgId")
    private long msgId;

    @Column(column = "type")
    private int type;


}
