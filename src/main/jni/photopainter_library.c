/* SKELETON - being written; every body below is replaced by the real work. */
#include <jni.h>

#define BP(name) Java_aspiration_studio_photo_painter_obj_BrushPainter_##name

JNIEXPORT void JNICALL BP(calculateStrokes)(JNIEnv *env, jclass cls, jobject strokeQueue, jobject source, jobject color,
		jobject allowMask, jobject edgeMask, jint minBrush, jfloat stepSize, jobject scaledSource,
		jshortArray dirMap, jshortArray depthMap, jint maskColor) {}
JNIEXPORT void JNICALL BP(drawEdge)(JNIEnv *env, jclass cls, jobject color, jobject mask, jshortArray dirMap,
		jshortArray depthMap, jfloat blendStrength, jint maskColor) {}
JNIEXPORT jboolean JNICALL BP(createAllowArea)(JNIEnv *env, jclass cls, jobject model, jobject mask, jint x, jint y) { return JNI_FALSE; }
JNIEXPORT void JNICALL BP(applymask)(JNIEnv *env, jclass cls, jobject b1, jobject b2, jobject mask) {}
JNIEXPORT jboolean JNICALL BP(createNextPoint)(JNIEnv *env, jclass cls, jfloatArray basePoint, jfloatArray stepPoint,
		jshortArray dirMap, jshortArray depthMap, jfloat blendStrength, jfloat strength, jint width, jint height) { return JNI_FALSE; }
JNIEXPORT void JNICALL BP(colorMap)(JNIEnv *env, jclass cls, jobject gaussian, jobject colormask, jint kernelSize, jint dice) {}
JNIEXPORT void JNICALL Java_aspiration_studio_photo_painter_ui_ImageAdapter_colorMap(JNIEnv *env, jclass cls, jobject gaussian,
		jobject colormask, jint kernelSize, jint dice) {}
JNIEXPORT void JNICALL Java_aspiration_studio_photo_painter_obj_InPainter_criminisiinpaint(JNIEnv *env, jobject self, jobject img,
		jobject result, jint patchSize) {}
