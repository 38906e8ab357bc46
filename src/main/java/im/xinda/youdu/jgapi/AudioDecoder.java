/*
 * Exposes a native audio decoder through a JNI proxy. IsHeaderValid and Decode forward to native
 * methods with the stored nativeRef, and destroy() or finalize() frees the native decoder at most
 * once.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频解码器对象，用于将语音文件中的数据解码为PCM数据。可以通过Api的CreateAudioDecoder函数获得。
 */
public abstract class AudioDecoder {

    /**
     * 判断音频文件的文件头格式是否合法。
     */
    public abstract boolean IsHeaderValid();
    /**
     * 解码一段数据，返回解码后的字节。
     */
    public abstract byte[] Decode(int size);

    private static final class CppProxy extends AudioDecoder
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
        /**
         * Header validity is decided entirely by native code; Java only returns its boolean.
         */
        @Override
        public boolean IsHeaderValid()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_IsHeaderValid(this.nativeRef);
        }
        private native boolean native_IsHeaderValid(long _nativeRef);

        /**
         * size goes to native code unchanged, and the decoded bytes come back as a Java byte[].
         * Nothing in this method ties the array's length to size, so callers should use the
         * returned length.
         */
        @Override
        public byte[] Decode(int size)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_Decode(this.nativeRef, size);
        }
        private native byte[] native_Decode(long _nativeRef, int size);
    }
}
