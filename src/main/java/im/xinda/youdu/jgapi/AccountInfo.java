/*
 * Defines the account-data type and CppProxy, its JNI-backed implementation. Each getter and
 * setter checks that the proxy is not destroyed, then calls a private native method with the
 * stored nativeRef, so account values live in native memory rather than in Java fields. The
 * proxy's life follows that handle: the constructor rejects zero, destroy() frees the native
 * object once, and finalize() calls destroy() when the garbage collector reclaims a proxy that was
 * never destroyed. A proxy must not be used after destroy().
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 账号相关数据。包括账号用户名、uin、登录后返回的gid、Mobile、chsName等。
 * 账号信息需要保存起来，可以使用Api中的SaveAccountInfo。
 * AccountInfo对象可以从Api中的GetLastAccountInfo函数获得。
 */
public abstract class AccountInfo {

    /**
     * 判断账号是否通过登录认证。
     */
    public abstract boolean IsAuthed();
    /**
     * 获取uin。
     */
    public abstract int GetBuin();
    /**
     * 获取上一次登录或认证时使用的uin。
     */
    public abstract int GetLastBuin();
    /**
     * 获取登录后返回的gid。
     */
    public abstract long GetGid();
    /**
     * 获取用户名。
     */
    public abstract String GetUserName();
    /**
     * 获取账号绑定的手机号码。
     */
    public abstract String GetMobile();
    /**
     * 获取用户中文名。
     */
    public abstract String GetChsName();
    /**
     * 获取用户英文名。
     */
    public abstract String GetEngName();
    /**
     * 获取用户电话。
     */
    public abstract String GetPhone();
    /**
     * 获取用户邮箱。
     */
    public abstract String GetEmail();
    /**
     * 获取用户性别。
     */
    public abstract int GetGender();
    /**
     * 获取orgid。
     */
    public abstract int GetOrgId();
    /**
     * 获取身份令牌。
     */
    public abstract String GetIdentifyToken();
    /**
     * 获取认证类型。
     */
    public abstract int GetAuthType();
    /**
     * 获取服务器类型。
     */
    public abstract String GetServerType();
    /**
     * 获取服务器版本。
     */
    public abstract int GetServerVer();

    /**
     * 设置当前用户手机号码。
     */
    public abstract void SetMobile(String value);
    /**
     * 设置当前用户中文名。
     */
    public abstract void SetChsName(String value);
    /**
     * 设置当前用户英文名。
     */
    public abstract void SetEngName(String value);
    /**
     * 设置当前用户电话。
     */
    public abstract void SetPhone(String value);
    /**
     * 设置当前用户邮箱。
     */
    public abstract void SetEmail(String value);
    /**
     * 设置当前用户性别。
     */
    public abstract void SetGender(int value);

    /**
     * Concrete AccountInfo whose whole state is one native handle plus a destroyed flag. It holds
     * no account fields, so every value is read from or written to the native object at call time.
     */
    private static final class CppProxy extends AccountInfo
    {
        /**
         * Handle to the native account object. It is fixed at construction, is never zero once the
         * constructor returns, and is passed as the first argument of every native call.
         */
        private final long nativeRef;
        /**
         * Set to true by the first destroy(). AtomicBoolean lets destroy() and finalize(), which
         * may run on different threads, agree on which one frees the handle.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        /**
         * Private, so Java code outside this class cannot build one; JNI code can still call a
         * private constructor.
         */
        private CppProxy(long nativeRef)
        {
            // A zero handle means there is no native object, so construction fails with
            // RuntimeException rather than leaving a proxy that would pass zero to every native
            // call.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the old value and stores true in one atomic step. The first caller
            // sees false and frees the object. A second call, for example from finalize() after an
            // explicit destroy(), sees true and does nothing, so nativeDestroy runs at most once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Fallback release when the garbage collector reclaims a proxy nobody destroyed. Because
         * destroy() is idempotent, an earlier explicit destroy() makes this a no-op.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public boolean IsAuthed()
        {
            // The assert is checked only when the JVM runs with assertions enabled (-ea). Without
            // them the check is skipped and the call goes on to native code with the handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_IsAuthed(this.nativeRef);
        }
        private native boolean native_IsAuthed(long _nativeRef);

        @Override
        public int GetBuin()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetBuin(this.nativeRef);
        }
        private native int native_GetBuin(long _nativeRef);

        @Override
        public int GetLastBuin()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetLastBuin(this.nativeRef);
        }
        private native int native_GetLastBuin(long _nativeRef);

        /**
         * Unlike the int ids from GetBuin and GetLastBuin, gid comes back as a 64-bit long,
         * matching the long gid that ApiCallback.OnLoginSucc and OnKickOut receive.
         */
        @Override
        public long GetGid()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetGid(this.nativeRef);
        }
        private native long native_GetGid(long _nativeRef);

        @Override
        public String GetUserName()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetUserName(this.nativeRef);
        }
        private native String native_GetUserName(long _nativeRef);

        @Override
        public String GetMobile()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetMobile(this.nativeRef);
        }
        private native String native_GetMobile(long _nativeRef);

        @Override
        public String GetChsName()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetChsName(this.nativeRef);
        }
        private native String native_GetChsName(long _nativeRef);

        @Override
        public String GetEngName()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetEngName(this.nativeRef);
        }
        private native String native_GetEngName(long _nativeRef);

        @Override
        public String GetPhone()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetPhone(this.nativeRef);
        }
        private native String native_GetPhone(long _nativeRef);

        @Override
        public String GetEmail()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetEmail(this.nativeRef);
        }
        private native String native_GetEmail(long _nativeRef);

        @Override
        public int GetGender()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetGender(this.nativeRef);
        }
        private native int native_GetGender(long _nativeRef);

        @Override
        public int GetOrgId()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetOrgId(this.nativeRef);
        }
        private native int native_GetOrgId(long _nativeRef);

        /**
         * The token string comes from native code on each call. Nothing is cached in Java, so
         * repeated calls reflect whatever the native object holds at that moment.
         */
        @Override
        public String GetIdentifyToken()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetIdentifyToken(this.nativeRef);
        }
        private native String native_GetIdentifyToken(long _nativeRef);

        @Override
        public int GetAuthType()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetAuthType(this.nativeRef);
        }
        private native int native_GetAuthType(long _nativeRef);

        @Override
        public int GetServerVer()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetServerVer(this.nativeRef);
        }
        private native int native_GetServerVer(long _nativeRef);

        @Override
        public String GetServerType()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_GetServerType(this.nativeRef);
        }
        private native String native_GetServerType(long _nativeRef);

        /**
         * Setters only write into the native object behind nativeRef. There is no Java-side copy,
         * so later getters such as GetMobile ask native code again rather than returning a stored
         * value.
         */
        @Override
        public void SetMobile(String value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SetMobile(this.nativeRef, value);
        }
        private native void native_SetMobile(long _nativeRef, String value);

        @Override
        public void SetChsName(String value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SetChsName(this.nativeRef, value);
        }
        private native void native_SetChsName(long _nativeRef, String value);

        @Override
        public void SetEngName(String value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SetEngName(this.nativeRef, value);
        }
        private native void native_SetEngName(long _nativeRef, String value);

        @Override
        public void SetPhone(String value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SetPhone(this.nativeRef, value);
        }
        private native void native_SetPhone(long _nativeRef, String value);

        @Override
        public void SetEmail(String value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SetEmail(this.nativeRef, value);
        }
        private native void native_SetEmail(long _nativeRef, String value);

        /**
         * Gender is passed as a raw int with no range check on the Java side. Any value reaches
         * native code unchanged, and GetGender returns an int the same way.
         */
        @Override
        public void SetGender(int value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_SetGender(this.nativeRef, value);
        }
        private native void native_SetGender(long _nativeRef, int value);
    }
}
