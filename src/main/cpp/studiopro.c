/* JNI side of SoundFont: one handle is one fluid_synth_t with one loaded bank. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <fluidsynth.h>

#define CHANNELS 32

typedef struct {
    fluid_settings_t *settings;
    fluid_synth_t *synth;
    int sfont, count;
    int *ids;            /* bank << 8 | program, one per preset */
    char (*names)[21];   /* SF2 preset names are at most 20 bytes */
    float gain[CHANNELS], mix[CHANNELS];
    float *scratch;
    int scratchFrames;
} Font;

static Font *font(jlong handle) { return (Font *) (intptr_t) handle; }

static void level(Font *f, int ch) {
    float g = f->gain[ch] * f->mix[ch];
    /* Centibels of attenuation; FluidSynth clips the sum at 1440 (144 dB), which is silence here. */
    double cb = g > 0 ? -200.0 * log10(g) : 1440.0;
    fluid_synth_set_gen(f->synth, ch, GEN_ATTENUATION, (float) (cb < 0 ? 0 : cb > 1440 ? 1440 : cb));
}

static void release(Font *f) {
    if (f->synth) delete_fluid_synth(f->synth);
    if (f->settings) delete_fluid_settings(f->settings);
    free(f->ids);
    free(f->names);
    free(f->scratch);
    free(f);
}

JNIEXPORT jlong JNICALL Java_com_bratetra_studiopro_SoundFont_open(JNIEnv *env, jclass c, jstring path, jint rate) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (!file) return 0;
    Font *f = calloc(1, sizeof(Font));
    int ok = f && fluid_is_soundfont(file);
    if (ok) {
        f->settings = new_fluid_settings();
        ok = f->settings != NULL;
    }
    if (ok) {
        fluid_settings_setnum(f->settings, "synth.sample-rate", rate);
        fluid_settings_setint(f->settings, "synth.midi-channels", CHANNELS);
        fluid_settings_setint(f->settings, "synth.reverb.active", 0);
        fluid_settings_setint(f->settings, "synth.chorus.active", 0);
        f->synth = new_fluid_synth(f->settings);
        ok = f->synth != NULL;
    }
    if (ok) {
        f->sfont = fluid_synth_sfload(f->synth, file, 0);
        ok = f->sfont != FLUID_FAILED;
    }
    (*env)->ReleaseStringUTFChars(env, path, file);
    fluid_sfont_t *sfont = ok ? fluid_synth_get_sfont_by_id(f->synth, f->sfont) : NULL;
    if (!sfont) {
        if (f) release(f);
        return 0;
    }
    fluid_preset_t *p;
    fluid_sfont_iteration_start(sfont);
    while (fluid_sfont_iteration_next(sfont)) f->count++;
    f->ids = calloc(f->count + 1, sizeof(int));
    f->names = calloc(f->count + 1, sizeof(*f->names));
    if (!f->ids || !f->names) { release(f); return 0; }
    fluid_sfont_iteration_start(sfont);
    for (int i = 0; i < f->count && (p = fluid_sfont_iteration_next(sfont)); i++) {
        f->ids[i] = fluid_preset_get_banknum(p) << 8 | fluid_preset_get_num(p);
        strncpy(f->names[i], fluid_preset_get_name(p), 20);
    }
    for (int ch = 0; ch < CHANNELS; ch++) {
        /* All channels melodic: presets are chosen by bank and program, drum kits are bank 128. */
        fluid_synth_set_channel_type(f->synth, ch, CHANNEL_TYPE_MELODIC);
        f->gain[ch] = f->mix[ch] = 1;
    }
    return (jlong) (intptr_t) f;
}

JNIEXPORT void JNICALL Java_com_bratetra_studiopro_SoundFont_release(JNIEnv *env, jclass c, jlong handle) {
    release(font(handle));
}

JNIEXPORT jint JNICALL Java_com_bratetra_studiopro_SoundFont_count(JNIEnv *env, jclass c, jlong handle) {
    return font(handle)->count;
}

JNIEXPORT jstring JNICALL Java_com_bratetra_studiopro_SoundFont_name(JNIEnv *env, jclass c, jlong handle, jint index) {
    /* Latin-1 bytes, trimmed like Sf2Stream's names. */
    const unsigned char *name = (const unsigned char *) font(handle)->names[index];
    jchar text[20];
    int start = 0, end = strlen((const char *) name);
    while (start < end && name[start] <= ' ') start++;
    while (end > start && name[end - 1] <= ' ') end--;
    for (int i = start; i < end; i++) text[i - start] = name[i];
    return (*env)->NewString(env, text, end - start);
}

JNIEXPORT jint JNICALL Java_com_bratetra_studiopro_SoundFont_presetId(JNIEnv *env, jclass c, jlong handle, jint index) {
    return font(handle)->ids[index];
}

JNIEXPORT void JNICALL Java_com_bratetra_studiopro_SoundFont_render(JNIEnv *env, jclass c, jlong handle,
        jfloatArray buffer, jint offset, jint frames) {
    Font *f = font(handle);
    if (frames <= 0) return;
    if (frames > f->scratchFrames) {
        float *more = realloc(f->scratch, sizeof(float) * 2 * frames);
        if (!more) return;
        f->scratch = more;
        f->scratchFrames = frames;
    }
    fluid_synth_write_float(f->synth, frames, f->scratch, 0, 2, f->scratch, 1, 2);
    float *out = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
    if (!out) return;
    float *at = out + 2 * offset;
    for (int i = 0; i < 2 * frames; i++) at[i] += f->scratch[i];
    (*env)->ReleasePrimitiveArrayCritical(env, buffer, out, 0);
}

JNIEXPORT void JNICALL Java_com_bratetra_studiopro_SoundFont_note(JNIEnv *env, jclass c, jlong handle,
        jint ch, jint key, jint velocity) {
    if (velocity <= 0) fluid_synth_noteoff(font(handle)->synth, ch, key);
    else fluid_synth_noteon(font(handle)->synth, ch, key, velocity > 127 ? 127 : velocity);
}

JNIEXPORT void JNICALL Java_com_bratetra_studiopro_SoundFont_pitch(JNIEnv *env, jclass c, jlong handle, jint ch, jint value) {
    fluid_synth_pitch_bend(font(handle)->synth, ch, value);
}

JNIEXPORT void JNICALL Java_com_bratetra_studiopro_SoundFont_silence(JNIEnv *env, jclass c, jlong handle, jint ch) {
    fluid_synth_all_sounds_off(font(handle)->synth, ch);
}

JNIEXPORT void JNICALL Java_com_bratetra_studiopro_SoundFont_channel(JNIEnv *env, jclass c, jlong handle,
        jint ch, jint preset, jfloat gain, jfloat pan) {
    Font *f = font(handle);
    if (preset >= 0 && preset < f->count)
        fluid_synth_program_select(f->synth, ch, f->sfont, f->ids[preset] >> 8, f->ids[preset] & 0xff);
    f->gain[ch] = gain;
    level(f, ch);
    fluid_synth_set_gen(f->synth, ch, GEN_PAN, pan * 500);
}

JNIEXPORT void JNICALL Java_com_bratetra_studiopro_SoundFont_setMixGain(JNIEnv *env, jclass c, jlong handle, jint ch, jfloat gain) {
    Font *f = font(handle);
    f->mix[ch] = gain;
    level(f, ch);
}

JNIEXPORT void JNICALL Java_com_bratetra_studiopro_SoundFont_control(JNIEnv *env, jclass c, jlong handle,
        jint ch, jint controller, jint value) {
    fluid_synth_cc(font(handle)->synth, ch, controller, value);
}
