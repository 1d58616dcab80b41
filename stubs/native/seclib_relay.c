/* Stand-in for the native relay library libSAP_sconeW_masi(_M).so: hands SecLibJNI's natives to com.solvalor.relay.RelayCore (stubs/java). */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jclass core;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass c;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    c = (*env)->FindClass(env, "com/solvalor/relay/RelayCore");
    if (c == NULL) {
        return JNI_ERR;
    }
    core = (*env)->NewGlobalRef(env, c);
    return JNI_VERSION_1_6;
}

/* Calls the static RelayCore method of the same name with SecLibJNI's object first; sig lists the rest. */
static jint call(JNIEnv *env, const char *name, const char *sig, ...) {
    char full[256];
    jmethodID m;
    va_list args;
    jint r;
    snprintf(full, sizeof(full), "(Lcom/solvalor/seclib/SecLibJNI;%s", sig);
    m = (*env)->GetStaticMethodID(env, core, name, full);
    if (m == NULL) {
        return -1;
    }
    va_start(args, sig);
    r = (*env)->CallStaticIntMethodV(env, core, m, args);
    va_end(args);
    return r;
}

#define SECLIB(name) JNICALL Java_com_solvalor_seclib_SecLibJNI_##name
#define STR "Ljava/lang/String;"
#define VEC "Ljava/util/Vector;"
#define CFG "Lcom/solvalor/seclib/CoreConfig;"
#define PEER "Lcom/solvalor/seclib/PeerInfo;"
#define CONN "Lcom/solvalor/seclib/ConnInfo;"

JNIEXPORT jint SECLIB(initializeCorei)(JNIEnv *e, jobject s, jobject cfg) {
    return call(e, "initializeCorei", CFG ")I", s, cfg);
}
JNIEXPORT jint SECLIB(initializeCoreCachedi)(JNIEnv *e, jobject s, jobject cfg) {
    return call(e, "initializeCoreCachedi", CFG ")I", s, cfg);
}
JNIEXPORT jint SECLIB(terminateCore_1exi)(JNIEnv *e, jobject s) {
    return call(e, "terminateCore_exi", ")I", s);
}
JNIEXPORT jint SECLIB(networkChangedi)(JNIEnv *e, jobject s, jchar type) {
    return call(e, "networkChangedi", "C)I", s, type);
}
JNIEXPORT jint SECLIB(sendKeepAlivei)(JNIEnv *e, jobject s, jstring group, jint a, jint b, jint c, jint d, jint f) {
    return call(e, "sendKeepAlivei", STR "IIIII)I", s, group, a, b, c, d, f);
}
JNIEXPORT jint SECLIB(getStatusi)(JNIEnv *e, jobject s) {
    return call(e, "getStatusi", ")I", s);
}
JNIEXPORT jboolean SECLIB(getIsLoggedini)(JNIEnv *e, jobject s) {
    jmethodID m = (*e)->GetStaticMethodID(e, core, "getIsLoggedini", "(Lcom/solvalor/seclib/SecLibJNI;)Z");
    return m == NULL ? JNI_FALSE : (*e)->CallStaticBooleanMethod(e, core, m, s);
}
JNIEXPORT jint SECLIB(getGroupListi)(JNIEnv *e, jobject s, jobject groups) {
    return call(e, "getGroupListi", VEC ")I", s, groups);
}
JNIEXPORT jint SECLIB(getGroupPeerListi)(JNIEnv *e, jobject s, jstring group, jobject peers) {
    return call(e, "getGroupPeerListi", STR VEC ")I", s, group, peers);
}
JNIEXPORT jint SECLIB(getPeerInfoi)(JNIEnv *e, jobject s, jstring group, jstring inst, jstring peer, jobject info) {
    return call(e, "getPeerInfoi", STR STR STR PEER ")I", s, group, inst, peer, info);
}
JNIEXPORT jint SECLIB(sendSMS_1exi)(JNIEnv *e, jobject s, jstring group, jstring app, jstring peer, jstring text, jint len) {
    return call(e, "sendSMS_exi", STR STR STR STR "I)I", s, group, app, peer, text, len);
}
JNIEXPORT jint SECLIB(connecti)(JNIEnv *e, jobject s, jstring group, jstring app, jstring peer, jobject info) {
    return call(e, "connecti", STR STR STR CONN ")I", s, group, app, peer, info);
}
JNIEXPORT jint SECLIB(closei)(JNIEnv *e, jobject s, jint id, jint type) {
    return call(e, "closei", "II)I", s, id, type);
}
JNIEXPORT jint SECLIB(sendi)(JNIEnv *e, jobject s, jint id, jbyteArray buf, jint len, jboolean enc, jint t) {
    return call(e, "sendi", "I[BIZI)I", s, id, buf, len, enc, t);
}
JNIEXPORT jint SECLIB(sendoffseti)(JNIEnv *e, jobject s, jint id, jbyteArray buf, jint a, jint b, jint c, jboolean enc, jint t) {
    return call(e, "sendoffseti", "I[BIIIZI)I", s, id, buf, a, b, c, enc, t);
}
JNIEXPORT jint SECLIB(recvi)(JNIEnv *e, jobject s, jint id, jbyteArray buf, jint max, jint t) {
    return call(e, "recvi", "I[BII)I", s, id, buf, max, t);
}
