/*
 * Stand-in for JniLib, the native recogniser and renderer library, not the library itself.
 * A target file is loaded and its code is its file name without folder and extension; the code
 * of the most recently added target is "recognised" once, while the camera is open, an NV21 frame
 * of the size set by setCameraDimensions has been processed. The renderer's init and step do no work.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char targetCode[256] = "";
static volatile int cameraOpen = 0;
static volatile int frameSeen = 0;
static int frameBytes = 0;

/* com.velvaro.FroyoCamera */

JNIEXPORT void JNICALL Java_com_velvaro_FroyoCamera_nativeInit(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_velvaro_FroyoCamera_nativeOpen(JNIEnv *env, jobject obj) {
	cameraOpen = 1;
}

JNIEXPORT void JNICALL Java_com_velvaro_FroyoCamera_nativeClose(JNIEnv *env, jobject obj) {
	cameraOpen = 0;
	frameSeen = 0;
}

JNIEXPORT void JNICALL Java_com_velvaro_FroyoCamera_setCameraDimensions(JNIEnv *env, jobject obj,
		jint width, jint height) {
	frameBytes = width * height * 3 / 2;
}

JNIEXPORT void JNICALL Java_com_velvaro_FroyoCamera_processData(JNIEnv *env, jobject obj,
		jbyteArray data, jboolean frontCamera, jint rotation) {
	if (cameraOpen && targetCode[0] != '\0' && data != NULL
			&& (*env)->GetArrayLength(env, data) == frameBytes)
		frameSeen = 1;
}

/* com.velvaro.ZapcodeScan */

JNIEXPORT void JNICALL Java_com_velvaro_ZapcodeScan_nativeInit(JNIEnv *env, jclass cls) {}

JNIEXPORT jint JNICALL Java_com_velvaro_ZapcodeScan_addTarget(JNIEnv *env, jclass cls, jstring name) {
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *file = fopen(path, "rb");
	jint loaded = 0;
	if (file != NULL) {
		char buffer[4096];
		while (fread(buffer, 1, sizeof buffer, file) > 0) {}
		loaded = !ferror(file);
		fclose(file);
	}
	if (loaded) {
		const char *base = strrchr(path, '/');
		base = base ? base + 1 : path;
		size_t length = strcspn(base, ".");
		if (length >= sizeof targetCode)
			length = sizeof targetCode - 1;
		memcpy(targetCode, base, length);
		targetCode[length] = '\0';
	}
	(*env)->ReleaseStringUTFChars(env, name, path);
	return loaded;
}

/* com.obsazo.VelvaroSDK.AndroidBridge */

JNIEXPORT void JNICALL Java_com_obsazo_VelvaroSDK_AndroidBridge_init(JNIEnv *env, jclass cls,
		jint width, jint height) {}

JNIEXPORT void JNICALL Java_com_obsazo_VelvaroSDK_AndroidBridge_step(JNIEnv *env, jclass cls) {}

JNIEXPORT jstring JNICALL Java_com_obsazo_VelvaroSDK_AndroidBridge_GetTrackingResultCode(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, cameraOpen && frameSeen ? targetCode : "");
}
