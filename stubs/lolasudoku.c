/* Stand-in for the game's native library liblolasudoku, which is not part of this project: it only
 * links SharedPrefsHelper to native code, keeping the weak reference and calling back nativeInit. */
#include <jni.h>

static jobject helperReference;

JNIEXPORT void JNICALL Java_com_solsalix_bundle_lolasfruity_SharedPrefsHelper_initJNI(
		JNIEnv *env, jobject helper, jobject weakReference) {
	if (helperReference != NULL) {
		(*env)->DeleteGlobalRef(env, helperReference);
	}
	helperReference = (*env)->NewGlobalRef(env, weakReference);
	jclass helperClass = (*env)->GetObjectClass(env, helper);
	jmethodID nativeInit = (*env)->GetStaticMethodID(env, helperClass, "nativeInit", "()V");
	(*env)->CallStaticVoidMethod(env, helperClass, nativeInit);
}
