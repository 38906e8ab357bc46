/*
 * Declares the SDK's main entry type and CppProxy, its JNI-backed implementation. The static
 * native CreateApi takes a PlatformApi and an ApiCallback and returns an Api. Each CppProxy method
 * asserts that the proxy is not destroyed, then forwards its arguments with nativeRef to a
 * matching private native method. Several methods are factories that return further native-backed
 * objects (CipherHttp, RedirectHttp, AccountInfo, AudioEncoder, AudioDecoder). Login, logout, SMS
 * and fetch methods return void, while ApiCallback declares matching success and failure methods
 * such as OnLoginSucc and OnFetchServerInfoFailed. Lifetime follows the same once-only destroy()
 * and finalize() rule as the other proxies.
 */
package im.xinda.youdu.jgapi;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK主类。
 * 提供登录、退出登录、网络请求等主要功能。
 * 实例通过 CreateApi 方法创建。
 */
public abstract class Api {

	/*
	 * 创建一个Api实例。
	 */
	public static native Api CreateApi(PlatformApi platformApi, ApiCallback apiCallback);

	/**
	 * 设置云DNS查询地址。
	 */
	public static native void SetCloudDnsAddress(String serverUrl, String localFile, int cacheHours);

	/**
	 * 创建CipherHttp实例用于向服务器发送请求。
	 */
	public abstract CipherHttp CreateCipherHttp(String url);

	/**
	 * 创建不检查认证状态的CipherHttp实例。
	 */
	public abstract CipherHttp CreateCipherHttpIgnoreAuthed(String url);

	/**
	 * 创建RedirectHttp实例用于向服务器发送请求。
	 */
	public abstract RedirectHttp CreateRedirectHttp(String serverId, String path);

	/**
	 * 使用完整地址创建RedirectHttp实例。
	 */
	public abstract RedirectHttp CreateRedirectHttpWithFullUrl(String fullUrl);

	/**
	 * 根据相对地址返回完整的URL地址。
	 */
	public abstract String GetFullUrl(String path, boolean useHttps);

	/**
	 * 通知SDK网络状态的变化。
	 * @param available 是否可用
	 * @param isWifi Wifi状态
	 */
	public abstract void SetNetworkAvailable(boolean available, boolean isWifi);

	/**
	 * 通知SDK App是否在前台。
	 */
	public abstract void SetAppOnForeground(boolean onForeground);

	/**
	 * 设置统计上报结果。
	 */
	public abstract void SetStatisReportResult(boolean test);

	/**
	 * 设置自己的状态。
	 */
	public abstract void SetMyState(int type);

	/**
	 * 通过用户名和用户类型登录。
	 */
	public abstract void LoginWithUserName(String userName, int userType, String password);

	/**
	 * 退出登录。
	 */
	public abstract void Logout();

	/**
	 * 重新登录。
	 */
	public abstract void Relogin();

	/**
	 * 重置上一次登录的账号。
	 */
	public abstract void ResetLastAccount(boolean blWipeData);

	/**
	 * 使用用户名和用户类型登录。
	 */
	public abstract void ReverseLogin(String userName, int userType);

	/**
	 * 断开连接并停止重新登录。
	 */
	public abstract void DisconnectAndStopRelogin();

	/**
	 * 获取当前连接状态。
	 */
	public abstract int ConnectState();

	/**
	 * 收到保活闹钟时通知SDK。
	 */
	public abstract void OnReceiveKeepAliveAlarm();

	/**
	 * 判断httpToken是否有效。
	 */
	public abstract boolean IsHttpTokenValid();

	/**
	 * 获取httpToken。
	 */
	public abstract String GetHttpToken();

	/**
	 * 关注uin的状态变化
	 */
	public abstract void FollowUserState(ArrayList<Long> uinList);

	/**
	 * 关注rca的状态变化
	 */
	public abstract void FollowRcaUserState(ArrayList<Long> rcaList);

	/**
	 * 取消关注uin的状态变化
	 */
	public abstract void UnfollowUserState(ArrayList<Long> uinList);

	/**
	 * 取消关注rca的状态变化
	 */
	public abstract void UnfollowRcaUserState(ArrayList<Long> rcaList);

	/**
	 * 验证签名是否有效。
	 */
	public abstract boolean CheckSignature(String publicKey, String sign);

	/**
	 * 获取上一次登录的账号相关信息。
	 */
	public abstract AccountInfo GetLastAccountInfo();

	/**
	 * 保存账号信息。
	 */
	public abstract void SaveAccountInfo();

	/**
	 * 创建一个音频编码器。
	 */
	public abstract AudioEncoder CreateAudioEncoder(String audioFile);

	/**
	 * 创建一个音频解码器。
	 */
	public abstract AudioDecoder CreateAudioDecoder(String audioFile);

	/*
	 * 通过手机号码获取登录验证码。
	 */
	public abstract void RequestLoginSmsCode(String mobile, int serverArea);

	/*
	 * 使用短信验证码继续手机号登录。
	 */
	public abstract void ProceedMobileLoginWithSmsCode(String smsCode);

	/*
	 * 验证短信验证码。
	 */
	public abstract void VerifySmsCode(String smsCode);

	/*
	 * 使用账号和密码继续手机号登录。
	 */
	public abstract void ProceedMobileLoginWithAccount(String userAccount, String userPassword);

	/*
	 * 使用短信验证码继续账号登录。
	 */
	public abstract void ProceedAccountLoginWithSmsCode(String smsCode);

	/*
	 * 再次请求验证码。
	 */
	public abstract void RequestExtraSmsCode();

	/*
	 * 查询企业信息。
	 */
	public abstract void FetchEnterpriseInfo(String raCode);

	/*
	 * 查询服务器信息。
	 */
	public abstract void FetchServerInfo(String raCode);

	/**
	 * Concrete Api backed by one native handle. It keeps no Java state besides nativeRef and the
	 * destroyed flag, so connection state, tokens and account data are all obtained from the
	 * native side.
	 */
	private static final class CppProxy extends Api
	{
		private final long nativeRef;
		private final AtomicBoolean destroyed = new AtomicBoolean(false);
		private CppProxy(long nativeRef)
		{
			// Rejects a zero handle, the same rule as the other proxies, so every native call
			// below receives a nonzero nativeRef.
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}
		private native void nativeDestroy(long nativeRef);
		public void destroy()
		{
			// Atomic read-and-set: when two calls race, only the one that reads false calls
			// nativeDestroy, and the other, or a later finalize(), reads true and skips. Objects
			// this Api returned, such as AccountInfo or AudioEncoder, are not marked destroyed
			// here.
			boolean destroyed = this.destroyed.getAndSet(true);
			if (!destroyed) nativeDestroy(this.nativeRef);
		}
		/**
		 * Releases the native Api if destroy() was never called. Relying on this ties the native
		 * lifetime to garbage-collection timing, whereas calling destroy() explicitly frees it
		 * sooner.
		 */
		protected void finalize() throws Throwable
		{
			destroy();
			super.finalize();
		}
		/**
		 * serverId and path go to native code as two values, whereas CreateRedirectHttpWithFullUrl
		 * takes one complete address. Both return a RedirectHttp produced by native code.
		 */
		@Override
		public RedirectHttp CreateRedirectHttp(String serverId, String path)
		{
			// Every method in this class opens with this assert, which runs only under -ea.
			// Without it the check is skipped and the call proceeds to native code.
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_CreateRedirectHttp(this.nativeRef, serverId, path);
		}
		private native RedirectHttp native_CreateRedirectHttp(long _nativeRef, String serverId, String path);

		/**
		 * Returns the CipherHttp that native code builds for url. CreateCipherHttpIgnoreAuthed
		 * differs only in the native method it calls, so any difference in auth checking lives in
		 * native code.
		 */
		@Override
		public CipherHttp CreateCipherHttp(String url)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_CreateCipherHttp(this.nativeRef, url);
		}
		private native CipherHttp native_CreateCipherHttp(long _nativeRef, String url);

		@Override
		public CipherHttp CreateCipherHttpIgnoreAuthed(String url)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_CreateCipherHttpIgnoreAuthed(this.nativeRef, url);
		}
		private native CipherHttp native_CreateCipherHttpIgnoreAuthed(long _nativeRef, String url);

		@Override
		public RedirectHttp CreateRedirectHttpWithFullUrl(String fullUrl)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_CreateRedirectHttpWithFullUrl(this.nativeRef, fullUrl);
		}
		private native RedirectHttp native_CreateRedirectHttpWithFullUrl(long _nativeRef, String fullUrl);

		@Override
		public void Logout()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_Logout(this.nativeRef);
		}
		private native void native_Logout(long _nativeRef);

		/**
		 * Returns the state as a raw int from native code. ApiCallback.OnConnectStateChanged
		 * carries no value, so callers read the new state through this method.
		 */
		@Override
		public int ConnectState()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_ConnectState(this.nativeRef);
		}
		private native int native_ConnectState(long _nativeRef);

		/**
		 * The caller's ArrayList<Long> is handed to native code as the same object reference. The
		 * Rca and Unfollow variants follow the same pattern, each with its own native method.
		 */
		@Override
		public void FollowUserState(ArrayList<Long> uinList)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_FollowUserState(this.nativeRef, uinList);
		}
		private native void native_FollowUserState(long _nativeRef, ArrayList<Long> uinList);

		@Override
		public void FollowRcaUserState(ArrayList<Long> rcaList)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_FollowRcaUserState(this.nativeRef, rcaList);
		}
		private native void native_FollowRcaUserState(long _nativeRef, ArrayList<Long> rcaList);

		@Override
		public void UnfollowUserState(ArrayList<Long> uinList)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_UnfollowUserState(this.nativeRef, uinList);
		}
		private native void native_UnfollowUserState(long _nativeRef, ArrayList<Long> uinList);

		@Override
		public void UnfollowRcaUserState(ArrayList<Long> rcaList)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_UnfollowRcaUserState(this.nativeRef, rcaList);
		}
		private native void native_UnfollowRcaUserState(long _nativeRef, ArrayList<Long> rcaList);

		@Override
		public void SetMyState(int type)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_SetMyState(this.nativeRef, type);
		}
		private native void native_SetMyState(long _nativeRef, int type);

		/**
		 * The returned AccountInfo is a separate object. The Java code here does not link its
		 * lifetime to this proxy's destroyed flag.
		 */
		@Override
		public AccountInfo GetLastAccountInfo()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_GetLastAccountInfo(this.nativeRef);
		}
		private native AccountInfo native_GetLastAccountInfo(long _nativeRef);

		@Override
		public void Relogin()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_Relogin(this.nativeRef);
		}
		private native void native_Relogin(long _nativeRef);

		@Override
		public void DisconnectAndStopRelogin()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_DisconnectAndStopRelogin(this.nativeRef);
		}
		private native void native_DisconnectAndStopRelogin(long _nativeRef);

		@Override
		public boolean IsHttpTokenValid()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_IsHttpTokenValid(this.nativeRef);
		}
		private native boolean native_IsHttpTokenValid(long _nativeRef);

		/**
		 * Both flags go to native code in one call. A change from Wifi to mobile data, for
		 * example, is reported as (true, false) in a single update rather than two.
		 */
		@Override
		public void SetNetworkAvailable(boolean available, boolean isWifi)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_SetNetworkAvailable(this.nativeRef, available, isWifi);
		}
		private native void native_SetNetworkAvailable(long _nativeRef, boolean available, boolean isWifi);

		@Override
		public void SetAppOnForeground(boolean onForeground)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_SetAppOnForeground(this.nativeRef, onForeground);
		}
		private native void native_SetAppOnForeground(long _nativeRef, boolean onForeground);

		/**
		 * userName, userType and password go to native code together. The method returns void, and
		 * ApiCallback declares OnLoginSucc(gid) and OnLoginFailed(apiError, errorStr) as the
		 * matching result hooks.
		 */
		@Override
		public void LoginWithUserName(String userName, int userType, String password)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_LoginWithUserName(this.nativeRef, userName, userType, password);
		}
		private native void native_LoginWithUserName(long _nativeRef, String userName, int userType, String password);

		@Override
		public void RequestExtraSmsCode()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_RequestExtraSmsCode(this.nativeRef);
		}
		private native void native_RequestExtraSmsCode(long _nativeRef);

		@Override
		public void ProceedAccountLoginWithSmsCode(String smsCode)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_ProceedAccountLoginWithSmsCode(this.nativeRef, smsCode);
		}
		private native void native_ProceedAccountLoginWithSmsCode(long _nativeRef, String smsCode);

		@Override
		public void FetchEnterpriseInfo(String raCode)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_FetchEnterpriseInfo(this.nativeRef, raCode);
		}
		private native void native_FetchEnterpriseInfo(long _nativeRef, String raCode);

		/**
		 * Passes mobile and serverArea to native code, and ApiCallback's OnSendSmsCodeSucc carries
		 * nextStage and retryWaitSec. The other SMS methods here take only a code or nothing at
		 * all, so they carry no mobile number of their own.
		 */
		@Override
		public void RequestLoginSmsCode(String mobile, int serverArea)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_RequestLoginSmsCode(this.nativeRef, mobile, serverArea);
		}
		private native void native_RequestLoginSmsCode(long _nativeRef, String mobile, int serverArea);

		@Override
		public void ProceedMobileLoginWithSmsCode(String smsCode)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_ProceedMobileLoginWithSmsCode(this.nativeRef, smsCode);
		}
		private native void native_ProceedMobileLoginWithSmsCode(long _nativeRef, String smsCode);

		@Override
		public void VerifySmsCode(String smsCode)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_VerifySmsCode(this.nativeRef, smsCode);
		}
		private native void native_VerifySmsCode(long _nativeRef, String smsCode);

		/**
		 * Takes an account and password instead of a code. Like the SMS methods, it supplies no
		 * mobile number.
		 */
		@Override
		public void ProceedMobileLoginWithAccount(String userAccount, String userPassword)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_ProceedMobileLoginWithAccount(this.nativeRef, userAccount, userPassword);
		}
		private native void native_ProceedMobileLoginWithAccount(long _nativeRef, String userAccount, String userPassword);

		@Override
		public void FetchServerInfo(String raCode)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_FetchServerInfo(this.nativeRef, raCode);
		}
		private native void native_FetchServerInfo(long _nativeRef, String raCode);

		@Override
		public void ReverseLogin(String userName, int userType)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_ReverseLogin(this.nativeRef, userName, userType);
		}
		private native void native_ReverseLogin(long _nativeRef, String userName, int userType);

		/**
		 * blWipeData is forwarded unchanged; what gets wiped when it is true is decided in native
		 * code.
		 */
		@Override
		public void ResetLastAccount(boolean blWipeData)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_ResetLastAccount(this.nativeRef, blWipeData);
		}
		private native void native_ResetLastAccount(long _nativeRef, boolean blWipeData);

		@Override
		public void SetStatisReportResult(boolean test)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_SetStatisReportResult(this.nativeRef, test);
		}
		private native void native_SetStatisReportResult(long _nativeRef, boolean test);

		@Override
		public AudioEncoder CreateAudioEncoder(String audioFile)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_CreateAudioEncoder(this.nativeRef, audioFile);
		}
		private native AudioEncoder native_CreateAudioEncoder(long _nativeRef, String audioFile);

		@Override
		public AudioDecoder CreateAudioDecoder(String audioFile)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_CreateAudioDecoder(this.nativeRef, audioFile);
		}
		private native AudioDecoder native_CreateAudioDecoder(long _nativeRef, String audioFile);

		/**
		 * Builds nothing in Java: path and the useHttps choice both go to native code, which
		 * returns the finished URL string.
		 */
		@Override
		public String GetFullUrl(String path, boolean useHttps)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_GetFullUrl(this.nativeRef, path, useHttps);
		}
		private native String native_GetFullUrl(long _nativeRef, String path, boolean useHttps);

		/**
		 * Returns the token string from native code. IsHttpTokenValid is a separate native call,
		 * so checking validity and then reading the token takes two calls.
		 */
		@Override
		public String GetHttpToken()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_GetHttpToken(this.nativeRef);
		}
		private native String native_GetHttpToken(long _nativeRef);

		/**
		 * Signature checking happens in native code. The Java side only passes publicKey and sign
		 * through and returns the boolean result.
		 */
		@Override
		public boolean CheckSignature(String publicKey, String sign)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_CheckSignature(this.nativeRef, publicKey, sign);
		}
		private native boolean native_CheckSignature(long _nativeRef, String publicKey, String sign);

		/**
		 * Takes no arguments, so whatever it saves comes from native state rather than from a Java
		 * object passed in.
		 */
		@Override
		public void SaveAccountInfo()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_SaveAccountInfo(this.nativeRef);
		}
		private native void native_SaveAccountInfo(long _nativeRef);

		/**
		 * Carries no data: the call itself is the signal, forwarded to native code with nothing
		 * but the handle.
		 */
		@Override
		public void OnReceiveKeepAliveAlarm()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_OnReceiveKeepAliveAlarm(this.nativeRef);
		}
		private native void native_OnReceiveKeepAliveAlarm(long _nativeRef);
	}
}
