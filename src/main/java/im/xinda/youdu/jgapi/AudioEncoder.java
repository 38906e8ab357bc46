/*
 * Exposes a native audio encoder through a JNI proxy. Encode forwards the PCM bytes and power to
 * native code with the stored nativeRef, and destroy() or finalize() frees the native encoder at
 * most once.
 */
package im.xinda.youdu.jgapi;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频编码器对象，用于将PCM数据编码后写入文件。可以通过Api的CreateAudioEncoder函数获得。
 */
public abstract class AudioEncoder {

    /**
     * 对PCM数据进行编码。
     */
    public abstract int Encode(byte[] data, int power);

    private static final class CppProxy extends AudioEncoder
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
         * data and power pass straight to native code, and its int result is returned unchanged,
         * with no meaning given to it on the Java side.
         */
        @Override
        public int Encode(byte[] data, int power)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_Encode(this.nativeRef, data, power);
        }
        private native int native_Encode(long _nativeRef, byte[] data, int power);
    }
}
