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

/* one static callback with a byte or short first argument (both pass as int), then data and length */
static void call(jmethodID m, int first, const uint8_t *data, int len)
{
    JNIEnv *env;
    jbyteArray a;

    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
    (*env)->CallStaticVoidMethod(env, helper, m, first, a, (jint)len);
    (*env)->DeleteLocalRef(env, a);
}

void mesh_gatt_packet(uint8_t type, const uint8_t *data, int len)
{
    call(gatt_packet, (jbyte)type, data, len);
}

void mesh_event(int16_t event, const uint8_t *data, int len)
{
    call(process_event, event, data, len);
}

void mesh_lock(void)
{
    pthread_mutex_lock(&lock);
}

void mesh_unlock(void)
{
    pthread_mutex_unlock(&lock);
}
