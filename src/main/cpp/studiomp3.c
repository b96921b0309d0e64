/* JNI side of Mp3Encoder: stereo 320 kbps CBR over LAME. */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

JNIEXPORT jlong JNICALL Java_com_bratetra_studiopro_Mp3Encoder_open(JNIEnv *env, jclass c, jint rate, jint kbps) {
    lame_global_flags *lame = lame_init();
    if (!lame) return 0;
    lame_set_in_samplerate(lame, rate);
    lame_set_num_channels(lame, 2);
    lame_set_VBR(lame, vbr_off);
    lame_set_brate(lame, kbps);
    /* The output is a stream, so the Info tag frame could never be filled in afterwards. */
    lame_set_bWriteVbrTag(lame, 0);
    if (lame_init_params(lame) < 0) { lame_close(lame); return 0; }
    return (jlong) (intptr_t) lame;
}

/* samples holds interleaved stereo frames in -1..1 (what Renderer.exportMp3 passes). */
JNIEXPORT jint JNICALL Java_com_bratetra_studiopro_Mp3Encoder_encode(JNIEnv *env, jclass c, jlong handle,
        jfloatArray samples, jint frames, jbyteArray output) {
    jint size = (*env)->GetArrayLength(env, output);
    if (frames < 0 || 2L * frames > (*env)->GetArrayLength(env, samples)) return -1;
    float *in = (*env)->GetFloatArrayElements(env, samples, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int bytes = in && out ? lame_encode_buffer_interleaved_ieee_float((lame_global_flags *) (intptr_t) handle,
            in, frames, (unsigned char *) out, size) : -1;
    if (out) (*env)->ReleaseByteArrayElements(env, output, out, bytes > 0 ? 0 : JNI_ABORT);
    if (in) (*env)->ReleaseFloatArrayElements(env, samples, in, JNI_ABORT);
    return bytes;
}

JNIEXPORT jint JNICALL Java_com_bratetra_studiopro_Mp3Encoder_flush(JNIEnv *env, jclass c, jlong handle, jbyteArray output) {
    jint size = (*env)->GetArrayLength(env, output);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    if (!out) return -1;
    int bytes = lame_encode_flush((lame_global_flags *) (intptr_t) handle, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, output, out, bytes > 0 ? 0 : JNI_ABORT);
    return bytes;
}

JNIEXPORT void JNICALL Java_com_bratetra_studiopro_Mp3Encoder_release(JNIEnv *env, jclass c, jlong handle) {
    lame_close((lame_global_flags *) (intptr_t) handle);
}
