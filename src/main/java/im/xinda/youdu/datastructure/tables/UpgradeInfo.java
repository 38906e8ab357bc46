/*
 * Row of the upgradeInfo table, keyed by versionName without auto-increment, describing an offered
 * app upgrade. It records whether an upgrade is needed, its URLs and description, whether it is
 * forced, when the dialog was last shown, and whether the apk was downloaded and where. The
 * default constructor fills empty strings. The other constructor also trims the last line off the
 * description. Accessors with m_ names are aliases that read and write the same fields as the
 * plain ones. isApkDownloaded combines the stored flag with a check that the file at apkPath
 * exists.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.Date;

@Table(name = "upgradeInfo")
public class UpgradeInfo implements Serializable {
    @Column(column = "isNeedUpgrade")
    private boolean needUpgrade;
    @Column(column = "upgradeUrl")
    private String upgradeUrl;
    @Id(column = "versionName")
    @NoAutoIncrement
    private String versionName;
    @Column(column = "upgradeDesc")
    private String upgradeDesc;
    @Column(column = "lastUpgradeTime")
    private Date lastShowDialogTime;
    @Column(column = "isForce")
    private boolean force;
    @Column(column = "url")
    private String url ;
    private String descUrl ;
    @Column(column = "isDownloaded")
    private boolean downloaded ;
    @Column(column = "apkPath")
    private String apkPath ;
    @Transient
    private boolean local=true ;

    public UpgradeInfo() {
        this.needUpgrade = false;
        this.upgradeUrl = "";
        this.versionName = "";
        this.upgradeDesc = "";
        // The Date(int,int,int) constructor reads year 0 as 1900, month 0 as January and day 0 as
        // one day before the first. The result lies just before 1900 in local time, earlier than
        // any time taken from the current clock.
        this.lastShowDialogTime = new Date(0, 0, 0);
    }

    /**
     * hisURL is stored as upgradeUrl, separate from url. downloaded and apkPath are left unset,
     * and originDesc must not be null.
     */
    public UpgradeInfo(boolean needUpgrade, String hisURL, String versionName, boolean force, String url, String descUrl, String originDesc) {
        this.needUpgrade = needUpgrade;
        this.upgradeUrl = hisURL;
        this.versionName = versionName;
        // Cuts the description at its last newline and drops what follows. For example,
        // "Fixes\nMore\nv2" becomes "Fixes\nMore", while text with no newline is kept whole.
        int seperator = originDesc.lastIndexOf("\n");
        this.upgradeDesc = (seperator == -1) ? originDesc : originDesc.substring(0, seperator);
        this.lastShowDialogTime = new Date(0, 0, 0);
        this.force=force;
        this.url=url;
        this.descUrl =descUrl;
    }

    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUpgradeDesc() {
        return upgradeDesc;
    }

    /**
     * Alias of isNeedUpgrade. The m_ accessors below all work on the same fields as the plain
     * getters above.
     */
    public boolean isM_isNeedUpdate() {
        return needUpgrade;
    }

    public void setM_isNeedUpdate(boolean m_isNeedUpdate) {
        this.needUpgrade = m_isNeedUpdate;
    }

    public String getM_hisUrl() {
        return upgradeUrl;
    }

    public void setM_hisUrl(String m_hisUrl) {
        this.upgradeUrl = m_hisUrl;
    }

    public String getM_versionName() {
        return versionName;
    }

    public void setM_versionName(String m_versionName) {
        this.versionName = m_versionName;
    }

    public String getM_upgradeDesc() {
        return upgradeDesc;
    }

    public void setM_upgradeDesc(String m_upgradeDesc) {
        this.upgradeDesc = m_upgradeDesc;
    }

    public Date getLastShowDialogTime() {
        return lastShowDialogTime;
    }

    public void setLastShowDialogTime(Date time) {
        // The assert runs only when assertions are enabled; otherwise a null time is stored as is.
        assert time != null : "time is null!";
        this.lastShowDialogTime = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isForce() {
        return force;
    }

    public void setIsForce(boolean isForce) {
        this.force = isForce;
    }

    public boolean isDownloaded() {
        return downloaded ;
    }

    public void setIsDownloaded(boolean downloaded) {
        this.downloaded = downloaded ;
    }

    public String getApkPath() {
        return apkPath ;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath ;
    }

    public String getDescUrl() {
        return descUrl ;
    }

    public void setDescUrl(String descUrl) {
        this.descUrl = descUrl ;
    }

    public boolean isLocal(){
        return local ;
    }
    public void setIsLocal(boolean isLocal){
        local = isLocal ;
    }

    public boolean isApkDownloaded(){
        // Both conditions must hold, so a stale flag is ignored once the file is gone. For
        // example, downloaded set to true with the apk deleted gives false.
        return downloaded && FileUtils.isFileExists(apkPath) ;
    }
}
