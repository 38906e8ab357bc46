/*
 * Row of the attachment table keyed by fileId, storing a file's path, an int state, a size type,
 * an attachment type and a name. The state holds values from AttachmentState, and isReady compares
 * it with READY. Fields map to columns through the annotations, so each column string must match
 * the table.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

@Table(name = "attachment")
public class Attachment {
    /**
     * fileState stores the explicit ints here, not the ordinals, so changing a value would make
     * stored rows read as a different state.
     */
    public static enum AttachmentState {
            READY(0) , // ready for action
            PENDING(1) , // before downloading or uploading
            FAILED(2) , // fail to download or upload
            VOICE_UN_PLAY(3) ,
            VOICE_PLAYED(4) ,
            NOT_EXIST_IN_SVR(5) ;

        private int value ;
        AttachmentState(int val) {
            value = val ;
        }
        public int getValue(){
            return value ;
        }
    }

    @Id(column = "fileId")
    private String fileId;
    @Column(column = "filePath")
    private String filePath;
    /**
     * Holds an AttachmentState value obtained with getValue; for example, FAILED is stored as 2.
     * The setter accepts any int without checking.
     */
    @Column(column = "fileState")
    private int fileState;
    @Column(column = "sizeType")
    private int sizeType;
    /**
     * The column string is spelled attachmenType, and editing it changes which column this field
     * maps to.
     */
    @Column(column = "attachmenType")
    private int attachmentType;
    @Column(column = "name")
    private String name ;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileState() {
        return fileState;
    }

    public void setFileState(int fileState) {
        this.fileState = fileState;
    }

    public int getSizeType() {
        return sizeType;
    }

    public void setSizeType(int sizeType) {
        this.sizeType = sizeType;
    }

    public int getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(int attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True only for state 0. Every other value, including ints that no AttachmentState uses, reads
     * as not ready.
     */
    public boolean isReady(){
        return fileState==AttachmentState.READY.getValue() ;
    }

}
