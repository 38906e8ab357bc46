/*
 * Bridges a native HTTP and file-crypto library into Java. The static native methods act on file
 * paths, byte arrays and key strings with no object needed. The abstract instance methods describe
 * one HTTP client whose requests return HttpResp objects. The private CppProxy subclass implements
 * them over a native handle: each call first asserts the proxy is still live, then passes the
 * handle and its arguments unchanged to a matching private native method. The handle is released
 * once, by an explicit destroy() or when the garbage collector finalizes the proxy.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CipherHttp
{
	/**
	 * These static methods run entirely in the loaded native library and keep no Java-side state
	 * between calls.
	 */
	public static native String FileId(String filePath);

	public static native boolean EncryptFile(String srcFilePath, String outFile, String AesKeyBase64);

	public static native boolean DecryptFile(String srcFileId, String outFilePath, String AesKeyBase64);
	public static native byte[] DecryptFileToBinary(String srcFileId, String AesKeyBase64);
	public static native String FileIdFromBinary(byte[] data);
	
	public static native boolean ZipAndEncryptFile(String srcFilePath, String output,String CryptoKey);

	public static native boolean DecryptAndUnzipFile(String srcFileId, String extractTo, String AeKeyBase64);

	public static native String EncryptKey();

	public static native String 	ZipAesBase64(String srcFilePath, String AesKeyBase64);

	/**
	 * CppProxy below implements each instance method by forwarding it to native code with its
	 * handle.
	 */
	public abstract HttpResp Post(String query);

	public abstract HttpResp PostFile(String upCode, String filePath, String query, String saveName);

	public abstract HttpResp DownFile(String filePath, String query, String savePath);

	public abstract String RandomSequence();

	public abstract void SetCallback(CipherHttpCallback callback);

	public abstract HttpResp PostVideo(String upCode, String filePath, String query,
			String saveName, String thumbPath);

	public abstract HttpResp PostWithReqId(String query, String reqId);

	public abstract void Cancel();

	public abstract String RequestId();
	
	/**
	 * Wraps one native object identified by nativeRef. The constructor is private, so other Java
	 * classes cannot build a proxy, and the handle comes from the native side.
	 */
	private static final class CppProxy extends CipherHttp
	{
		private final long nativeRef;
		/**
		 * Becomes true exactly once, so the native object is not released twice when both
		 * destroy() and finalize() run.
		 */
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			// A zero handle is rejected here, so every native call below receives a non-zero
			// reference.
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}

		public void destroy()
		{
			// getAndSet returns the previous value atomically. Of concurrent or repeated calls,
			// only the first sees false and calls nativeDestroy, and every later call does
			// nothing.
			boolean destroyed = this.destroyed.getAndSet(true);
			if (!destroyed) nativeDestroy(this.nativeRef);
		}
		protected void finalize() throws Throwable
		{
			// Releases the native object for a proxy that was never destroyed explicitly; if
			// destroy() already ran, this is a no-op.
			destroy();
			super.finalize();
		}

		@Override
		public HttpResp Post(String query)
		{
			// The guard runs only when the JVM has assertions enabled (-ea), and every forwarding
			// method below repeats it.
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_Post(this.nativeRef, query);
		}
		private native HttpResp native_Post(long _nativeRef, String query);

		@Override
		public HttpResp PostFile(String upCode, String filePath, String query, String resultPath)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_PostFile(this.nativeRef, upCode, filePath, query, resultPath);
		}
		private native HttpResp native_PostFile(long _nativeRef, String upCode, String filePath, String query, String resultPath);

		@Override
		public HttpResp DownFile(String fileId, String query, String savePath)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_DownFile(this.nativeRef, fileId, query, savePath);
		}
		private native HttpResp native_DownFile(long _nativeRef, String fileId, String query, String savePath);

		@Override
		public String RandomSequence()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_RandomSequence(this.nativeRef);
		}
		private native String native_RandomSequence(long _nativeRef);

		@Override
		public void SetCallback(CipherHttpCallback cb)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_SetCallback(this.nativeRef, cb);
		}
		private native void native_SetCallback(long _nativeRef, CipherHttpCallback cb);

		@Override
		public HttpResp PostVideo(String upCode, String filePath, String query, String resultPath, String thumbPath)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_PostVideo(this.nativeRef, upCode, filePath, query, resultPath, thumbPath);
		}
		private native HttpResp native_PostVideo(long _nativeRef, String upCode, String filePath, String query, String resultPath, String thumbPath);

		@Override
		public HttpResp PostWithReqId(String query, String requestId)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_PostWithReqId(this.nativeRef, query, requestId);
		}
		private native HttpResp native_PostWithReqId(long _nativeRef, String query, String requestId);

		@Override
		public void Cancel()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_Cancel(this.nativeRef);
		}
		private native void native_Cancel(long _nativeRef);

		@Override
		public String RequestId()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_RequestId(this.nativeRef);
		}
		private native String native_RequestId(long _nativeRef);

		private native void nativeDestroy(long _nativeRef);
	}
}
