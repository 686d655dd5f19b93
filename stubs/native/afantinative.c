/*
 * Stand-in for the app's native library "afantinative" (not available). The real library decodes
 * the app's hidden strings and computes request signatures; this one decodes nothing and signs
 * nothing: every method answers an empty string.
 * Java side: com.obtezo.zuoyeshenqi.afanti.utils.Code.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_obtezo_zuoyeshenqi_afanti_utils_Code_DD(JNIEnv *env, jobject self, jstring s) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_obtezo_zuoyeshenqi_afanti_utils_Code_getA(JNIEnv *env, jobject self, jlong d,
        jstring s1, jstring s2, jstring s4) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_obtezo_zuoyeshenqi_afanti_utils_Code_getB(JNIEnv *env, jobject self, jlong d,
        jstring s1, jstring s2, jstring s3, jstring s4) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_obtezo_zuoyeshenqi_afanti_utils_Code_getC(JNIEnv *env, jobject self, jlong d,
        jstring s1, jstring s2, jstring s3, jstring s4, jstring s5) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_obtezo_zuoyeshenqi_afanti_utils_Code_getAllSign(JNIEnv *env, jobject self,
        jstring version, jint timestamp) {
    return empty(env);
}
