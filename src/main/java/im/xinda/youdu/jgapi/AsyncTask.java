/*
 * Wraps a native task in the single abstract method Execute. CppProxy forwards Execute to native
 * code through nativeRef and, like the other proxies, frees its native object at most once,
 * through destroy() or, if that never happens, finalize().
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 需要异步执行的任务对象接口。
 */
public abstract class AsyncTask {
    /**
     * 执行任务。
     */
    public abstract void Execute();

    private static final class CppProxy extends AsyncTask
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }
        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void Execute()
        {
            // Execute takes and returns nothing, so any work and its outcome stay in native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_Execute(this.nativeRef);
        }
        private native void native_Execute(long _nativeRef);
    }
}
