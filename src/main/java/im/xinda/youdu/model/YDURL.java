/*
 * Maps named server endpoints to URL strings, grouping the constants into nested enums by feature
 * such as sessions, messages, uploads, organization and VOIP. Every enum implements UrlProvider,
 * so any constant can be passed around as one type and read through getUrl. All constants hold
 * relative paths beginning /v3/api, except Statistics.Statistics and the Html pages, which are
 * absolute https URLs. Session, Search, Upload and Download copy their paths from private static
 * fields of YDURL when each enum is first initialized. Html alone computes its result on every
 * call by adding the current language.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class YDURL {

    /**
     * Single method shared by every endpoint enum in this class, so a caller can accept a constant
     * from any group as one type and read its string through getUrl.
     */
    public interface UrlProvider {
        String getUrl();
    }

    /**
     * session相关
     */
    public enum Session implements UrlProvider{
        /**
         * Constants take their paths from private static fields declared after this enum. That
         * forward use works because Session is its own class, and reading those fields first
         * triggers initialization of YDURL, so each constant sees the assigned string rather than
         * null. The fields are not final, so each constant keeps the value copied at that moment,
         * and reassigning a field later would not change what getUrl returns.
         */
        History(historyPath),
        Unread(unreadListPath),
        Single(sessionGetInfoPath),
        TitleUpdated(sessionUpdateInfoPath),
        MemberUpdated(sessionUpdateMemberPath),
        List(sessionInfoListPath),
        CreateSingle(openSinglePath),
        CreateMulti(openMultiplePath),
        CreateAppSession(appSessionOpenPath),
        HistorySnippet(historySnippetPath),
        UnreadSnippet(unreadListSnippetPath),
        Remove(removeSessionPath),
        /**
         * Destroy through UpdateGroup map to session.* paths without the client. prefix used by
         * the entries above, and CreateAppSession maps to appsession.open.
         */
        Destroy(destroySessionPath),
        UpdateRight(updateRightPath),
        UpdateAdmin(updateAdminPath),
        Exit(exitSessionPath),
        UpdateGroup(updateGroupPath),
        ;
        /**
         * Holds the path copied from the outer field at construction; getUrl returns it unchanged.
         */
        private String url;
        Session(String url) {
            this.url = url;
        }
        @Override
        public String getUrl() {
            return this.url;
        }
    }
    //部分接口
    private static String historyPath = "/v3/api/jgmsg/client.session.history";
    /**
     * Paths read by the Session constants above. Each must stay assigned in its initializer, since
     * Session copies the value when it is first initialized, and a null here would be what getUrl
     * returns.
     */
    private static String unreadListPath = "/v3/api/jgmsg/client.session.unread.list";
    private static String sessionGetInfoPath = "/v3/api/jgmsg/client.session.get.info";
    private static String sessionUpdateInfoPath = "/v3/api/jgmsg/client.session.update.info";
    private static String sessionUpdateMemberPath = "/v3/api/jgmsg/client.session.update.member";
    private static String sessionInfoListPath = "/v3/api/jgmsg/client.session.info.list";
    private static String openSinglePath = "/v3/api/jgmsg/client.session.open.single";
    private static String openMultiplePath = "/v3/api/jgmsg/client.session.open.multiple";
    private static String historySnippetPath = "/v3/api/jgmsg/client.session.history.snippet";
    private static String unreadListSnippetPath = "/v3/api/jgmsg/client.session.unread.list.snippet";
    private static String removeSessionPath = "/v3/api/jgmsg/client.session.remove";
    private static String appSessionOpenPath = "/v3/api/jgmsg/appsession.open";
    private static String destroySessionPath = "/v3/api/jgmsg/session.destroy";
    private static String updateRightPath = "/v3/api/jgmsg/session.updateright";
    private static String updateAdminPath = "/v3/api/jgmsg/session.updateadmin";
    private static String exitSessionPath = "/v3/api/jgmsg/session.exit";
    private static String updateGroupPath = "/v3/api/jgmsg/session.updategroup";

    /**
     * message相关
     */
    public enum Message implements UrlProvider {
        /**
         * Sending, listing, read marks, revoke, SMS and receipt paths sit under /v3/api/jgmsg,
         * while the at-mention, event and tips entries sit under /v3/api/jginfo.
         */
        Send("/v3/api/jgmsg/client.message.send"),
        SendAt("/v3/api/jgmsg/client.message.at.send"),
        List("/v3/api/jgmsg/client.message.list"),
        ReadSet("/v3/api/jgmsg/client.message.set.has.read"),
        LastList("/v3/api/jgmsg/client.message.list.lasts"),
        AtGet("/v3/api/jginfo/message.at.list"),
        AtDelete("/v3/api/jginfo/message.at.delete"),
        EventGet("/v3/api/jginfo/event.list"),
        EventRead("/v3/api/jginfo/event.read"),
        TipsLower("/v3/api/jginfo/tips.lowver"),
        SendApp("/v3/api/jgmsg/appsession.send"),
        RevocationMessage("/v3/api/jgmsg/client.message.revoke"),
        SendSms("/v3/api/jgmsg/client.message.send.sms"),
        ReceiptNew("/v3/api/jgmsg/receipt.new"),
        ReceiptMultiSet("/v3/api/jgmsg/receipt.mset"),
        ReceiptStatus("/v3/api/jgmsg/receipt.status"),
        ;

        /**
         * Stores the literal path passed by the constant; unlike Session, no outer field is
         * involved.
         */
        private String url;
        Message(String url) {
            this.url = url;
        }
        @Override
        public String getUrl() {
            return this.url;
        }
        /**
         * Nested under Message, so callers write Message.State.Set and so on. All four paths sit
         * under /v3/api/jginfo/msg.state, with Single, Multi and Session choosing a get variant.
         */
        public enum State implements UrlProvider {
            Set("/v3/api/jginfo/msg.state.set"),
            Single("/v3/api/jginfo/msg.state.get.single"),
            Multi("/v3/api/jginfo/msg.state.get.multi"),
            Session("/v3/api/jginfo/msg.state.get.session"),
            ;

            private String url;
            State(String url) {
                this.url = url;
            }
            @Override
            public String getUrl() {
                return this.url;
            }
        }
    }

    /**
     * 七牛上传相关URL
     */
    public enum QINIUUPLOAD implements  UrlProvider{
        //获取上传服务器类型
        UPLOAD_API_TYPE("/v3/api/jgfile/get.upload.api.type"),
        //上报七牛上传结果
        QINIU_UPLOAD_RECORD("/v3/api/jgfile/qiniu.upload.record"),
        //获得七牛上传token
        QINIU_UPLOAD_TOKEN("/v3/api/jgfile/qiniu.get.upload.token"),
        //获取七牛下载url
        QINIU_GET_DOWNLOAD_URL("/v3/api/jgfile/qiniu.get.download.url");
        /**
         * Here getUrl and the field come after the constants, unlike most groups; the order of
         * members in an enum body has no effect.
         */
        @Override
        public String getUrl() {
            return this.url;
        }
        private String url;
        QINIUUPLOAD(String url){
            this.url = url;
        }
    }

   /**
    * Paths mostly sit under /v3/api/jgorg; EnterpriseName, SignatureSet and SignatureList point at
    * /v3/api/jginfo instead.
    */
   public enum Organization implements UrlProvider{
       UserList("/v3/api/jgorg/userinfo.list"),
       UserDetail("/v3/api/jgorg/user.detail"),
       EnterpriseName("/v3/api/jginfo/get.ent.shortname"),
       DBFileIdGet("/v3/api/jgorg/org.db"),
       Expand("/v3/api/jgorg/dept.expand"),
       UserUpdate("/v3/api/jgorg/userinfo.update"),
       AuthUpdate("/v3/api/jgorg/authinfo.update"),
           SignatureSet("/v3/api/jginfo/sign"),
       SignatureList("/v3/api/jginfo/sign.list");

       private String url;

       Organization(String url) {
           this.url = url;
       }

       @Override
       public String getUrl() {
           return this.url;
       }
   }

    /**
     * Like Session, Search, Upload and Download get their paths from private static fields
     * declared further down, read once when each enum is first initialized.
     */
    public enum Search implements UrlProvider {
        Audio(searchAudioPath),
        Image(searchImagePath),
        File(searchFilePath),
                ;

        private String url;
        Search(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    public enum Upload implements UrlProvider {
        Audio(uploadAudioPath),
        /**
         * Image maps to upload.original.image rather than a plain upload.image path.
         */
        Image(uploadOriginalImagePath),
        File(uploadFilePath),
        ;

        private String url;
        Upload(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    //部分接口
    private static String searchAudioPath = "/v3/api/jgfile/search.audio";
    /**
     * Paths read by Search and Upload; all live under /v3/api/jgfile.
     */
    private static String searchImagePath = "/v3/api/jgfile/search.image";
    private static String searchFilePath = "/v3/api/jgfile/search.file";
    private static String uploadAudioPath = "/v3/api/jgfile/upload.audio";
    private static String uploadOriginalImagePath = "/v3/api/jgfile/upload.original.image";
    private static String uploadFilePath = "/v3/api/jgfile/upload.file";

    public enum Download implements UrlProvider {
        /**
         * Org is the only Download constant; its path comes from downloadOrgPath, declared after
         * the enum.
         */
        Org(downloadOrgPath);
        private String url;
        Download(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }
    /**
     * Read by Download.Org when Download is first initialized.
     */
    private static String downloadOrgPath = "/v3/api/jgfile/download.org";

    /**
     * ServerInfo reads from /v3/api/jginfo and Info from /v3/api/jgupgrade.
     */
    public enum Upgrade implements UrlProvider {
        ServerInfo("/v3/api/jginfo/serverinfo"),
        Info("/v3/api/jgupgrade/get.upgrade.info"),
        ;

        private String url;
        Upgrade(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * The List, Add and Remove triples for contacts, departments and sessions use dotted names
     * ending in .list, .add and .rem. The two HotContact entries instead use slash-separated
     * hotcontacts/get and hotcontacts/add.
     */
    public enum Frequent implements UrlProvider {
        ContactList("/v3/api/jginfo/freqcontact.list"),
        ContactAdd("/v3/api/jginfo/freqcontact.add"),
        ContactRemove("/v3/api/jginfo/freqcontact.rem"),
        DepartmentList("/v3/api/jginfo/freqdept.list"),
        DepartmentAdd("/v3/api/jginfo/freqdept.add"),
        DepartmentRemove("/v3/api/jginfo/freqdept.rem"),
        SessionList("/v3/api/jginfo/freqsession.list"),
        SessionAdd("/v3/api/jginfo/freqsession.add"),
        SessionRemove("/v3/api/jginfo/freqsession.rem"),
        HotContactList("/v3/api/jginfo/hotcontacts/get"),
        HotContactAdd("/v3/api/jginfo/hotcontacts/add"),
        ;

        private String url;
        Frequent(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Covers listing, adding and removing collected messages, all under /v3/api/jginfo.
     */
    public enum Collection implements UrlProvider {
        MsgList("/v3/api/jginfo/collect.msg.list"),
        MsgAdd("/v3/api/jginfo/collect.msg.add"),
        MsgRemove("/v3/api/jginfo/collect.msg.rem"),
        ;

        private String url;
        Collection(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Set and Get hit the pushmode .android paths under /v3/api/jgpush, Check sits under
     * /v3/api/jgstatisc, and the rest sit under /v3/api/jginfo.
     */
    public enum Setting implements UrlProvider {
        Set("/v3/api/jgpush/pushmode/set.android"),
        Get("/v3/api/jgpush/pushmode/get.android"),
        CommonConfig("/v3/api/jginfo/ent.common.cfg.get"),
        Check("/v3/api/jgstatisc/version.check"),
        IMG_AUTO_DOWNLOAD_SIZE("/v3/api/jginfo/get.download.ori.size"),
        CommonCfg("/v3/api/jginfo/get.common.cfg"),
        SetCommonCfg("/v3/api/jginfo/set.common.cfg"),
            /**
             * LanguageSet and LanguageGet use the general usercfg.set and usercfg.get paths, not a
             * language-specific one.
             */
            LanguageSet("/v3/api/jginfo/usercfg.set"),
        LanguageGet("/v3/api/jginfo/usercfg.get");
        private String url;
        Setting(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Token has a single constant, Set, pointing at apntoken.set under /v3/api/jgpush.
     */
    public enum Token implements UrlProvider {
        Set("/v3/api/jgpush/apntoken.set"),
        ;

        private String url;
        Token(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Uses /v3/api/jgfile for file ids, upload and the small and large downloads, and
     * /v3/api/jginfo for Switch.
     */
    public enum Avatar implements UrlProvider {
        GetSessionFileId("/v3/api/jgfile/get.session.avatar"),
        UserFileIdList("/v3/api/jgfile/avatar.fileid.list"),
        Switch("/v3/api/jginfo/get.avatar.switch"),
        Upload("/v3/api/jgfile/upload.client.avatar"),
        DownloadSmall("/v3/api/jgfile/download.client.avatar.small"),
        DownloadLarge("/v3/api/jgfile/download.client.avatar.large"),
        ;

        private String url;
        Avatar(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Holds the scan and confirm paths, both under /v3/api/jginfo.
     */
    public enum QRCode implements UrlProvider {
        Confirm("/v3/api/jginfo/qrcode.confirm"),
        Scan("/v3/api/jginfo/qrcode.scan"),
        ;

        private String url;
        QRCode(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Every Assistant path sits under /v3/api/jghelper, which keeps these entries apart from the
     * jgmsg paths in Message.
     */
    public enum Assistant implements UrlProvider{
        SessionInfo("/v3/api/jghelper/session.info"),
        MessageList("/v3/api/jghelper/message.list"),
        HasRead("/v3/api/jghelper/set.has.read"),
        Send("/v3/api/jghelper/message.send"),
        UploadLog("/v3/api/jghelper/upload.log"),
        UploadImage("/v3/api/jghelper/upload.photo"),
        Download("/v3/api/jghelper/download"),
        SignIn("/v3/api/jghelper/sign.in"),
        SendExtend("/v3/api/jghelper/message.send.extend"),
        ;

        private String url;
        Assistant(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Paths live under /v3/api/jgapp, except AppInfoGet and AppLogoDownload, which use
     * /v3/api/jgfile.
     */
    public enum Apps implements UrlProvider{
        FETCH_APP_LIST("/v3/api/jgapp/list.ent.app"),
        AppInfoGet("/v3/api/jgfile/logo.info.get"),
        AppLogoDownload("/v3/api/jgfile/logo.download"),
        APP_NOTICE("/v3/api/jgapp/ent.app.notice"),
        ChatExtGet("/v3/api/jgapp/chatext/get"),
        AppSessionOpen("/v3/api/jgapp/ent.app.open"),
        UrlGet("/v3/api/jgapp/app.url.get"),
        ConfigGet("/v3/api/jgapp/statis.cfgs.get"),
        DataSet("/v3/api/jgapp/statis.data.set"),
                ;

        private String url;
        Apps(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Gathers the message-tail, invite lookup and invite SMS paths under /v3/api/jginfo.
     */
    public enum Invitation implements UrlProvider{
        MSGTAIL("/v3/api/jginfo/msgtail.get"),
        INVITATION_GET("/v3/api/jginfo/invite.get"),
        INVITE_SMSSEND("/v3/api/jginfo/invite.smssend"),
        ;

        private String url;
        Invitation(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * KICK_OUT uses /v3/api/jginfo, while the device list and the login and msgalways set and get
     * pairs use /v3/api/jgpush.
     */
    public enum Multiclient implements UrlProvider{
        LOGINDEVICES_LIST("/v3/api/jgpush/logindevices.list"),
        KICK_OUT("/v3/api/jginfo/kickout.mine"),
        LOGIN_SET("/v3/api/jgpush/pushmode/login.set"),
        LOGIN_GET("/v3/api/jgpush/pushmode/login.get"),
        MSGALWAYS_SET("/v3/api/jgpush/pushmode/msgalways.set"),
        MSGALWAYS_GET("/v3/api/jgpush/pushmode/msgalways.get")
                ;

        private String url;
        Multiclient(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Has one constant, GET_TOKEN, whose path is identify.gen under /v3/api/jginfo.
     */
    public enum LoginInfo implements UrlProvider{
        GET_TOKEN("/v3/api/jginfo/identify.gen"),
        ;
        private String url;
        LoginInfo(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Distinct from Session.CreateAppSession and Apps.AppSessionOpen; this group holds the article
     * and menu-message fetch paths under /v3/api/jgapp.
     */
    public enum AppSession implements UrlProvider{
        GetArticle("/v3/api/jgapp/get.mpnews.article"),
        GetAppMenuMsg("/v3/api/jgapp/ent.app.menumsg.get"),
                ;

        private String url;
        AppSession(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return this.url;
        }

    }

    /**
     * VersionCheck1 to VersionCheck4 are relative paths under /v3/api/jgstatisc. Statistics is an
     * absolute https URL, so its getUrl result already carries a scheme and host, unlike the other
     * four.
     */
    public enum Statistics implements UrlProvider{
        VersionCheck1("/v3/api/jgstatisc/version.check.1"),
        VersionCheck2("/v3/api/jgstatisc/version.check.2"),
        VersionCheck3("/v3/api/jgstatisc/version.check.3"),
        VersionCheck4("/v3/api/jgstatisc/version.check.4"),
        Statistics("https://ver.portal.example/version.check"),
                ;

        private String url;
        Statistics(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * 安全相关URL
     */
    public enum Security implements UrlProvider{
        //设备列表接口
        DeviceList("/v3/api/jginfo/login.devicelist"),
        //wipeList操作接口
        WIPELIST("/v3/api/jginfo/device.wipelist"),
        //设置wipe接口
        DeviceWipe("/v3/api/jginfo/device.setwipe"),
        //客户端已wipe上报接口
        DeviceWiped("/v3/api/jginfo/device.loginwiped");
        /**
         * As in QINIUUPLOAD, getUrl comes ahead of the field. The four paths under /v3/api/jginfo
         * cover the device list, the wipe list, setting a wipe and reporting a device as wiped.
         */
        @Override
        public String getUrl() {
            return this.url;
        }
        private String url;
        Security(String url){
            this.url = url;
        }
    }

    /**
     * Holds absolute https page URLs, not /v3/api paths.
     */
    public enum Html implements UrlProvider {
        CopyRight("https://portal.example/copyright/terms.html"),
        FaqIndex("https://portal.example/faq/index.html"),
        App("https://portal.example/phone_page/app.html"),
        LaunchPermission("https://portal.example/android_power/index.html"),
        LaunchCustomPermission("https://portal.example/android_power_custom/index.html");
        private String url;
        Html(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            // Builds the result on every call by passing the stored URL, the key lang and
            // ResourceUtils.getLanguage to AppCommonUtils.appendQueryParam. The returned string
            // therefore follows the language in effect at call time, and the url field itself is
            // never changed.
            return AppCommonUtils.appendQueryParam(this.url, "lang", ResourceUtils.getLanguage());
        }
    }

    /**
     * Room operations use client.voip.session paths under /v3/api/jgmsg, while Config reads
     * client.voip.cfg under /v3/api/jginfo.
     */
    public enum VOIP implements UrlProvider {
        CreateRoom("/v3/api/jgmsg/client.voip.session.invite"),
        LeaveRoom("/v3/api/jgmsg/client.voip.session.close"),
        JoinRoom("/v3/api/jgmsg/client.voip.session.join"),
        GetRoomInfo("/v3/api/jgmsg/client.voip.session.info"),
        ChangeType("/v3/api/jgmsg/client.voip.session.change"),
        MyRoom("/v3/api/jgmsg/client.voip.session.myinfo"),
        /**
         * This Session is a VOIP constant, unrelated to the YDURL.Session enum despite the shared
         * name.
         */
        Session("/v3/api/jgmsg/client.voip.session.related"),
        Config("/v3/api/jginfo/client.voip.cfg");

        private String url;
        VOIP(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Holds add, remove and get paths for watched users under /v3/api/jginfo.
     */
    public enum Watch implements UrlProvider {
        UserAdd("/v3/api/jginfo/watch.user.add"),
        UserRemove("/v3/api/jginfo/watch.user.rem"),
        UserGet("/v3/api/jginfo/watch.user.get")
                ;

        private String url;
        Watch(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Paths all sit under /v3/api/jgrca and fall into three blocks separated by blank lines:
     * directory lookup, session lifecycle, and message send or recall.
     */
    public enum RCA implements UrlProvider {
        List("/v3/api/jgrca/rcalist"),
        Detail("/v3/api/jgrca/rcainfo"),
        Expand("/v3/api/jgrca/deptexpand"),
        UserList("/v3/api/jgrca/gidlist"),
        UserDetail("/v3/api/jgrca/userdetail"),

        SessionOpen("/v3/api/jgrca/sessionopen"),
        SessionUpdate("/v3/api/jgrca/sessionupdate"),
        SessionDestroy("/v3/api/jgrca/sessiondestroy"),
        SessionExit("/v3/api/jgrca/sessionexit"),

        MessageSend("/v3/api/jgrca/msgsend"),
        MessageRecall("/v3/api/jgrca/msgrevoke"),
        ;
        private String url;
        RCA(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }

        /**
         * Holds Search, whose path sits under /v3/api/jgfile rather than /v3/api/jgrca; callers
         * reach it as RCA.File.Search.
         */
        public enum File implements UrlProvider {
            Search("/v3/api/jgfile/rca.search"),
            ;
            private String url;
            File(String url) {
                this.url = url;
            }

            @Override
            public String getUrl() {
                return url;
            }
        }
    }
}
