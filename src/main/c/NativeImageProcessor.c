/*
 * NativeImageProcessor: the per-pixel work of the editor's effects. EditorActivity loads it with
 * System.loadLibrary("NativeImageProcessor").
 */
#include <jni.h>

static unsigned int clamp(float v) {
    if (v <= 0.0f)
        return 0;
    if (v >= 255.0f)
        return 255;
    return (unsigned int) (v + 0.5f);
}

/*
 * PhotoSource.applyMatrix(int[] pixels, float[] matrix): pixels are ARGB as Bitmap.getPixels gives
 * them. matrix has three rows of four, for red, green and blue out: r, g, b in and an offset.
 * Alpha is kept.
 */
JNIEXPORT void JNICALL
Java_com_fensara_teldelix_effect_source_PhotoSource_applyMatrix(JNIEnv *env, jclass cls, jintArray pixels, jfloatArray matrix) {
    jsize count = (*env)->GetArrayLength(env, pixels);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    jfloat *m = (*env)->GetFloatArrayElements(env, matrix, NULL);
    jsize i;

    for (i = 0; i < count; i++) {
        unsigned int c = (unsigned int) p[i];
        float r = (float) ((c >> 16) & 0xff);
        float g = (float) ((c >> 8) & 0xff);
        float b = (float) (c & 0xff);
        unsigned int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3]);
        unsigned int ng = clamp(m[4] * r + m[5] * g + m[6] * b + m[7]);
        unsigned int nb = clamp(m[8] * r + m[9] * g + m[10] * b + m[11]);
        p[i] = (jint) ((c & 0xff000000u) | (nr << 16) | (ng << 8) | nb);
    }

    /* The pixels are copied back; the matrix was only read. */
    (*env)->ReleaseFloatArrayElements(env, matrix, m, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}
