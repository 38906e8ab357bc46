/*
 * Describes a native HTTP client that collects multipart text and file parts, sends requests to
 * URLs and returns HttpResp objects. It also exposes request id and random sequence strings. The
 * part-adding calls return nothing; they change native state held behind the same handle, so they
 * affect later requests made on that object. The private CppProxy forwards every method with its
 * native handle and releases that handle once, through destroy() or finalization.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RedirectHttp
{
	/**
	 * Both add methods return void, and their effect lives only in the native object behind this
	 * instance.
	 */
	public abstract void AddMultiTextPart(String key, String value);

	public abstract void AddMultiFilePart(String kFile, String filePath);

	public abstract HttpResp Post(String url);

	public abstract HttpResp PostString(String url);

	public abstract HttpResp PostFile(String url);

	public abstract HttpResp DownFile(String url, String query, String filePath);

	public abstract String RequestId();

	public abstract String RandomSequence();

	private static final class CppProxy extends RedirectHttp
	{
		private final long nativeRef;
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			// Zero handles are refused here, so the forwarding methods never pass zero to native
			// code.
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}

		public void destroy()
		{
			// Only the first caller sees false and frees the native object; repeated or concurrent
			// calls do nothing.
			boolean destroyed = this.destroyed.getAndSet(true);
			if (!destroyed) nativeDestroy(this.nativeRef);
		}
		protected void finalize() throws Throwable
		{
			// Frees the native object at collection time if destroy() was never called.
			destroy();
			super.finalize();
		}

		@Override
		public void AddMultiTextPart(String key, String value)
		{
			// This guard is active only under -ea, and each forwarding method repeats it before
			// using nativeRef.
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_AddMultiTextPart(this.nativeRef, key, value);
		}
		private native void native_AddMultiTextPart(long _nativeRef, String key, String value);

		@Override
		public void AddMultiFilePart(String kFile, String filePath)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			native_AddMultiFilePart(this.nativeRef, kFile, filePath);
		}
		private native void native_AddMultiFilePart(long _nativeRef, String kFile, String filePath);

		@Override
		public HttpResp Post(String url)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_Post(this.nativeRef, url);
		}
		private native HttpResp native_Post(long _nativeRef, String url);

		@Override
		public HttpResp PostString(String data)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_PostString(this.nativeRef, data);
		}
		private native HttpResp native_PostString(long _nativeRef, String data);

		@Override
		public HttpResp PostFile(String url)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_PostFile(this.nativeRef, url);
		}
		private native HttpResp native_PostFile(long _nativeRef, String url);

		@Override
		public HttpResp DownFile(String url, String query, String filePath)
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_DownFile(this.nativeRef, url, query, filePath);
		}
		private native HttpResp native_DownFile(long _nativeRef, String url, String query, String filePath);

		@Override
		public String RequestId()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_RequestId(this.nativeRef);
		}
		private native String native_RequestId(long _nativeRef);

		@Override
		public String RandomSequence()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_RandomSequence(this.nativeRef);
		}
		private native String native_RandomSequence(long _nativeRef);

		private native void nativeDestroy(long _nativeRef);
	}
}
