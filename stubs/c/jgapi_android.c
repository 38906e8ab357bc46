/*
 * Stand-in for the IM SDK's native library libjgapi_android.so: each static native method of
 * im.xinda.youdu.jgapi forwards to the Java stand-in SDK in stubs/java.
 */
#include <jni.h>
