package im.xinda.youdu.jgapi;

import java.util.ArrayList;

/**
 * SDK到UI的回调接口。
 */
public abstract class ApiCallback {

    /**
     * 连接状态发生改变，需要重新获取状态。
     */
    public abstract void OnConnectStateChanged();
    /**
     * 收到用户状态变化推送
     */
    public abstract void OnUserState(ArrayList<UserState> users);
    /**
     * 收到rca用户状态变化推送
     */
    public abstract void OnRcaUserState(ArrayList<UserState> users);
    /**
     * 账号已登录
     */
    public abstract void OnLoginSucc(long gid);
    /**
     * 登录失败
     */
    public abstract void OnLoginFailed(int apiError, String errorStr);
    /**
     * 开始重连
     */
    public abstract void OnReloginStart();
    /**
     * 账号被踢下线
     */
    public abstract void OnKickOut(long gid, int map_size, String map_dump);
    /**
     * 登出结果
     */
    public abstract void OnLogoutResult(int result);
    /**
     * 接收到新消息
     */
    public abstract void OnNewMessage(PushMsgInfo pushmsgInfo);
    /**
     * 收到Transmit推送
     */
    public abstract void OnTransmit(TransmitInfo transmitInfo);
    /**
     * 公告更新消息
     */
    public abstract void OnNotice(NoticeInfo noticeInfo);
    /**
     * session变化消息
     */
    public abstract void OnSessionChanged(PushSessionInfo sessionInfo);
    /**
     * 消息被对方读取消息
     */
    public abstract void OnMsgRead(MsgReadInfo msgReadInfo);
    /**
     * 收到服务器返回的服务器信息。
     */
    public abstract void OnFetchServerInfoSucc(ArrayList<ServInfo> servInfo);
    /**
     * 服务器信息获取失败。
     */
    public abstract void OnFetchServerInfoFailed(int apiError, String errStr, ArrayList<ServInfo> servInfo);
    /**
     * TCP服务器登录成功。
     */
    public abstract void OnTcpServerLoggedIn(String deviceid, int action);
    /**
     * 获取企业信息成功。
     */
    public abstract void OnFetchEnterpriseInfoSucc(ArrayList<EntAccount> entAccount);
    /**
     * 获取企业信息失败。
     */
    public abstract void OnFetchEnterpriseInfoFailed(int apiError, String errStr);
    /**
     * 验证短信验证码成功。
     */
    public abstract void OnVerifySmsCodeSucc();
    /**
     * 验证短信验证码失败。
     */
    public abstract void OnVerifySmsCodeFailed(int apiError, String errStr);
    /**
     * 发送短信验证码成功。
     */
    public abstract void OnSendSmsCodeSucc(int nextStage, int retryWaitSec);
    /**
     * 发送短信验证码失败。
     */
    public abstract void OnSendSmsCodeFailed(int apiError, String errStr);
    /**
     * 手机新消息提醒开关变化
     */
    public abstract void OnMobileMsgRemindSwitchChanged(int status);
    /**
     * 接收到统计数据
     */
    public abstract void OnStatisDataReceived(String statisData);
};
