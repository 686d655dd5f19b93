/*
 * Stand-in for the app's native library "uninstall-jni" (not available). The real library watches
 * for the app's uninstallation from a forked process; this one watches nothing.
 * Java side: com.obtezo.common.utils.UninstallListener.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_obtezo_common_utils_UninstallListener_listen(JNIEnv *env, jclass cls) {
}
