/*
 * Stand-in for libquickjs-jni.so, the QuickJS engine's JNI library (not served here). Each of the
 * nine natives of dev.nymph.auto.runner.QuickJsNative is handed to a quickjs.JsRuntime
 * (stubs/quickjs/JsRuntime.kt), which evaluates on GraalJS. The runtime handle is a JNI global
 * reference to that JsRuntime. Built by the Maven build into target/native/libquickjs-jni.so.
 */
#include <jni.h>
#include <stdint.h>

static jclass runtimeClass;
static jmethodID mCreate, mClose, mEval, mSetVarsObject, mSetVar, mSyncVars, mSetGlobal, mInterrupt, mReset;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    /* Found through the class loader of QuickJsNative, which loads this library. */
    jclass c = (*env)->FindClass(env, "quickjs/JsRuntime");
    if (c == NULL) return JNI_ERR;
    runtimeClass = (*env)->NewGlobalRef(env, c);
    mCreate = (*env)->GetStaticMethodID(env, c, "create", "(Ljava/lang/Object;)Lquickjs/JsRuntime;");
    mClose = (*env)->GetMethodID(env, c, "close", "()V");
    mEval = (*env)->GetMethodID(env, c, "eval", "(Ljava/lang/String;)Ljava/lang/String;");
    mSetVarsObject = (*env)->GetMethodID(env, c, "setVarsObject", "(Ljava/lang/String;)V");
    mSetVar = (*env)->GetMethodID(env, c, "setVar", "(Ljava/lang/String;Ljava/lang/String;)V");
    mSyncVars = (*env)->GetMethodID(env, c, "syncVars", "()Ljava/lang/String;");
    mSetGlobal = (*env)->GetMethodID(env, c, "setGlobal", "(Ljava/lang/String;Ljava/lang/String;)V");
    mInterrupt = (*env)->GetMethodID(env, c, "interrupt", "()V");
    mReset = (*env)->GetMethodID(env, c, "reset", "()V");
    return JNI_VERSION_1_6;
}

#define RT(ptr) ((jobject) (intptr_t) (ptr))

JNIEXPORT jlong JNICALL Java_dev_nymph_auto_runner_QuickJsNative_create(JNIEnv *env, jobject self, jobject callback) {
    jobject rt = (*env)->CallStaticObjectMethod(env, runtimeClass, mCreate, callback);
    if (rt == NULL || (*env)->ExceptionCheck(env)) return 0;
    return (jlong) (intptr_t) (*env)->NewGlobalRef(env, rt);
}

JNIEXPORT void JNICALL Java_dev_nymph_auto_runner_QuickJsNative_destroy(JNIEnv *env, jobject self, jlong ptr) {
    (*env)->CallVoidMethod(env, RT(ptr), mClose);
    (*env)->DeleteGlobalRef(env, RT(ptr));
}

JNIEXPORT jstring JNICALL Java_dev_nymph_auto_runner_QuickJsNative_eval(JNIEnv *env, jobject self, jlong ptr, jstring code) {
    return (*env)->CallObjectMethod(env, RT(ptr), mEval, code);
}

JNIEXPORT void JNICALL Java_dev_nymph_auto_runner_QuickJsNative_setVarsObject(JNIEnv *env, jobject self, jlong ptr, jstring mapJson) {
    (*env)->CallVoidMethod(env, RT(ptr), mSetVarsObject, mapJson);
}

JNIEXPORT void JNICALL Java_dev_nymph_auto_runner_QuickJsNative_setVar(JNIEnv *env, jobject self, jlong ptr, jstring name, jstring valueJson) {
    (*env)->CallVoidMethod(env, RT(ptr), mSetVar, name, valueJson);
}

JNIEXPORT jstring JNICALL Java_dev_nymph_auto_runner_QuickJsNative_syncVars(JNIEnv *env, jobject self, jlong ptr) {
    return (*env)->CallObjectMethod(env, RT(ptr), mSyncVars);
}

JNIEXPORT void JNICALL Java_dev_nymph_auto_runner_QuickJsNative_setGlobal(JNIEnv *env, jobject self, jlong ptr, jstring name, jstring valueJson) {
    (*env)->CallVoidMethod(env, RT(ptr), mSetGlobal, name, valueJson);
}

JNIEXPORT void JNICALL Java_dev_nymph_auto_runner_QuickJsNative_interrupt(JNIEnv *env, jobject self, jlong ptr) {
    (*env)->CallVoidMethod(env, RT(ptr), mInterrupt);
}

JNIEXPORT void JNICALL Java_dev_nymph_auto_runner_QuickJsNative_reset(JNIEnv *env, jobject self, jlong ptr) {
    (*env)->CallVoidMethod(env, RT(ptr), mReset);
}
