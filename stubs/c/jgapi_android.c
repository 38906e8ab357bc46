/*
 * Stand-in for the IM SDK's native library libjgapi_android.so: each static native method of
 * im.xinda.youdu.jgapi forwards to the Java stand-in SDK in stubs/java
 * (im.xinda.youdu.standin.sdk.StandinSdk), whose objects extend the jgapi abstract classes.
 */
#include <jni.h>

#define SDK_CLASS "im/xinda/youdu/standin/sdk/StandinSdk"

/* Looks up a static method of the stand-in SDK; on failure a Java exception is pending. */
static jmethodID sdk_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, SDK_CLASS);
    if (*cls == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT jobject JNICALL
Java_im_xinda_youdu_jgapi_Api_CreateApi(JNIEnv *env, jclass c, jobject platformApi, jobject apiCallback)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "createApi",
            "(Lim/xinda/youdu/jgapi/PlatformApi;Lim/xinda/youdu/jgapi/ApiCallback;)Lim/xinda/youdu/jgapi/Api;");
    if (m == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, cls, m, platformApi, apiCallback);
}

JNIEXPORT void JNICALL
Java_im_xinda_youdu_jgapi_Api_SetCloudDnsAddress(JNIEnv *env, jclass c, jstring serverUrl, jstring localFile, jint cacheHours)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "setCloudDnsAddress", "(Ljava/lang/String;Ljava/lang/String;I)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, m, serverUrl, localFile, cacheHours);
}

JNIEXPORT jstring JNICALL
Java_im_xinda_youdu_jgapi_CipherHttp_FileId(JNIEnv *env, jclass c, jstring filePath)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "fileId", "(Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, filePath);
}

JNIEXPORT jboolean JNICALL
Java_im_xinda_youdu_jgapi_CipherHttp_EncryptFile(JNIEnv *env, jclass c, jstring src, jstring out, jstring key)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "encryptFile", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
    if (m == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, cls, m, src, out, key);
}

JNIEXPORT jboolean JNICALL
Java_im_xinda_youdu_jgapi_CipherHttp_DecryptFile(JNIEnv *env, jclass c, jstring src, jstring out, jstring key)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "decryptFile", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
    if (m == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, cls, m, src, out, key);
}

JNIEXPORT jbyteArray JNICALL
Java_im_xinda_youdu_jgapi_CipherHttp_DecryptFileToBinary(JNIEnv *env, jclass c, jstring src, jstring key)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "decryptFileToBinary", "(Ljava/lang/String;Ljava/lang/String;)[B");
    if (m == NULL) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, src, key);
}

JNIEXPORT jstring JNICALL
Java_im_xinda_youdu_jgapi_CipherHttp_FileIdFromBinary(JNIEnv *env, jclass c, jbyteArray data)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "fileIdFromBinary", "([B)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, data);
}

JNIEXPORT jboolean JNICALL
Java_im_xinda_youdu_jgapi_CipherHttp_ZipAndEncryptFile(JNIEnv *env, jclass c, jstring src, jstring out, jstring key)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "zipAndEncryptFile", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
    if (m == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, cls, m, src, out, key);
}

JNIEXPORT jboolean JNICALL
Java_im_xinda_youdu_jgapi_CipherHttp_DecryptAndUnzipFile(JNIEnv *env, jclass c, jstring src, jstring extractTo, jstring key)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "decryptAndUnzipFile", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
    if (m == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, cls, m, src, extractTo, key);
}

JNIEXPORT jstring JNICALL
Java_im_xinda_youdu_jgapi_CipherHttp_EncryptKey(JNIEnv *env, jclass c)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "encryptKey", "()Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT jstring JNICALL
Java_im_xinda_youdu_jgapi_CipherHttp_ZipAesBase64(JNIEnv *env, jclass c, jstring src, jstring key)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "zipAesBase64", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, src, key);
}

JNIEXPORT jint JNICALL
Java_im_xinda_youdu_jgapi_HttpResp_LastErrorCode(JNIEnv *env, jclass c)
{
    jclass cls;
    jmethodID m = sdk_method(env, &cls, "lastErrorCode", "()I");
    if (m == NULL) return -1;
    return (*env)->CallStaticIntMethod(env, cls, m);
}
