/*
 * Exposes the result of one native HTTP request to Java as read-only queries: an error code and
 * message, the CUrlCode pair, the HTTP status, the body as bytes or text, and JSON-named status
 * checks. The private CppProxy holds the native handle and forwards every query to a private
 * native method after asserting it is still live. Each response owns its native object until
 * destroy() or finalization releases it. The static LastErrorCode needs no instance.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HttpResp
{
	/**
	 * Nothing is cached on the Java side, so each query below crosses into native code again on
	 * every call.
	 */
	public abstract int ErrorCode();
	public abstract String ErrorMessage();

	public abstract int CUrlCode();
	public abstract String CUrlErrorMessage();
	public abstract int StatusCode();

	/**
	 * RawBody returns the body as a byte array and Body returns it as a String, and both are
	 * fetched from native code on each call.
	 */
	public abstract byte[] RawBody();
	public abstract String Body();
	
	public abstract int ParseJsonStatus();

	public abstract boolean IsJsonResponse();

	public abstract int ParseJsonError();

	public abstract int JsonStatusCode();

	public abstract String JsonStatusMessage();

	public abstract boolean IsHttpOk();

	public abstract boolean IsJsonStatusCodeOk();

	/**
	 * Because it is static, it can be read even when no HttpResp instance is at hand.
	 */
	public static native int LastErrorCode();

	private static final class CppProxy extends HttpResp
	{
		/**
		 * Native handle owned by this proxy, fixed for its lifetime and never zero once
		 * construction succeeds.
		 */
		private final long nativeRef;
		private final AtomicBoolean destroyed = new AtomicBoolean(false);

		private CppProxy(long nativeRef)
		{
			if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
			this.nativeRef = nativeRef;
		}

		public void destroy()
		{
			// The atomic swap makes nativeDestroy run at most once, even if destroy() races with
			// finalize() or is called repeatedly.
			boolean destroyed = this.destroyed.getAndSet(true);
			if (!destroyed) nativeDestroy(this.nativeRef);
		}
		protected void finalize() throws Throwable
		{
			// Fallback release for a response that was never destroyed explicitly.
			destroy();
			super.finalize();
		}

		@Override
		public int ErrorCode()
		{
			// This guard is active only with assertions enabled, and the same check comes before
			// each forwarding method in this proxy.
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_ErrorCode(this.nativeRef);
		}
		private native int native_ErrorCode(long _nativeRef);

		@Override
		public String ErrorMessage()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_ErrorMessage(this.nativeRef);
		}
		private native String native_ErrorMessage(long _nativeRef);

		@Override
		public int CUrlCode()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_CUrlCode(this.nativeRef);
		}
		private native int native_CUrlCode(long _nativeRef);

		@Override
		public String CUrlErrorMessage()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_CUrlErrorMessage(this.nativeRef);
		}
		private native String native_CUrlErrorMessage(long _nativeRef);

		@Override
		public int StatusCode()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_StatusCode(this.nativeRef);
		}
		private native int native_StatusCode(long _nativeRef);

		@Override
		public byte[] RawBody()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_RawBody(this.nativeRef);
		}
		private native byte[] native_RawBody(long _nativeRef);

		@Override
		public String Body()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_Body(this.nativeRef);
		}
		private native String native_Body(long _nativeRef);

		@Override
		public int ParseJsonStatus()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_ParseJsonStatus(this.nativeRef);
		}
		private native int native_ParseJsonStatus(long _nativeRef);

		@Override
		public boolean IsJsonResponse()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_IsJsonResponse(this.nativeRef);
		}
		private native boolean native_IsJsonResponse(long _nativeRef);

		@Override
		public int ParseJsonError()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_ParseJsonError(this.nativeRef);
		}
		private native int native_ParseJsonError(long _nativeRef);

		@Override
		public int JsonStatusCode()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_JsonStatusCode(this.nativeRef);
		}
		private native int native_JsonStatusCode(long _nativeRef);

		@Override
		public String JsonStatusMessage()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_JsonStatusMessage(this.nativeRef);
		}
		private native String native_JsonStatusMessage(long _nativeRef);

		@Override
		public boolean IsHttpOk()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_IsHttpOk(this.nativeRef);
		}
		private native boolean native_IsHttpOk(long _nativeRef);

		@Override
		public boolean IsJsonStatusCodeOk()
		{
			assert !this.destroyed.get() : "trying to use a destroyed object";
			return native_IsJsonStatusCodeOk(this.nativeRef);
		}
		private native boolean native_IsJsonStatusCodeOk(long _nativeRef);

		private native void nativeDestroy(long _nativeRef);
	}
}
