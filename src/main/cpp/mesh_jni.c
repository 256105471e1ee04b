/* mesh_jni.c: JNI glue of native-lib: the two static callbacks of PlSigMeshNativeHelper, made on
 * the calling thread, and the recursive lock held by every JNI entry. */
#include <jni.h>
#include <pthread.h>
#include "mesh.h"

static JavaVM *vm;
static jclass helper;
static jmethodID gatt_packet, process_event;
static pthread_mutex_t lock;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    JNIEnv *env;
    pthread_mutexattr_t a;

    vm = jvm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    helper = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/ralrirex/sigmesh/lib/PlSigMeshNativeHelper"));
    gatt_packet = (*env)->GetStaticMethodID(env, helper, "ProcessGattPacket", "(B[BI)V");
    process_event = (*env)->GetStaticMethodID(env, helper, "ProcessEvent", "(S[BI)V");
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&lock, &a);
    return JNI_VERSION_1_6;
}

static jbyteArray array(JNIEnv *env, const uint8_t *data, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);

    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
    return a;
}

void mesh_gatt_packet(uint8_t type, const uint8_t *data, int len)
{
    JNIEnv *env;
    jbyteArray a;

    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    a = array(env, data, len);
    (*env)->CallStaticVoidMethod(env, helper, gatt_packet, (jbyte)type, a, (jint)len);
    (*env)->DeleteLocalRef(env, a);
}

void mesh_event(int16_t event, const uint8_t *data, int len)
{
    JNIEnv *env;
    jbyteArray a;

    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    a = array(env, data, len);
    (*env)->CallStaticVoidMethod(env, helper, process_event, (jshort)event, a, (jint)len);
    (*env)->DeleteLocalRef(env, a);
}

void mesh_lock(void)
{
    pthread_mutex_lock(&lock);
}

void mesh_unlock(void)
{
    pthread_mutex_unlock(&lock);
}
