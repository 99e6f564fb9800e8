/*
 * Stand-in for libtalkthrough.so, the app's on-device speech engine, which is not to be had here
 * (see README). It implements NativeWhisper.run by handing the recognition to Debian's pocketsphinx
 * (libpocketsphinx-dev, pocketsphinx-en-us): it reads the 16 kHz 16-bit mono PCM that decodeAudio
 * wrote, recognises the words with their times and probabilities, and returns WhisperResult JSON
 * (rows with tokens, speech spans, duration). The model and VAD files are only checked to be
 * readable; `terms` has no counterpart in pocketsphinx and is ignored.
 */
#include <jni.h>
#include <pocketsphinx.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MODELDIR "/usr/share/pocketsphinx/model/en-us"
#define FRAMES 100.0 /* pocketsphinx frames a second */

typedef struct { char *data; size_t len, cap; } Text;

static void put(Text *t, const char *s) {
    size_t n = strlen(s);
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->data = realloc(t->data, t->cap);
    }
    memcpy(t->data + t->len, s, n + 1);
    t->len += n;
}

static jbyteArray fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    return NULL;
}

static int readable(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f) fclose(f);
    return f != NULL;
}

typedef struct { char word[128]; double start, end, probability; } Word;

JNIEXPORT jbyteArray JNICALL Java_com_mitenor_talkthrough_NativeWhisper_run(
    JNIEnv *env, jobject self, jstring model, jstring vad, jstring audio, jobjectArray terms, jobject control) {
    const char *modelPath = (*env)->GetStringUTFChars(env, model, NULL);
    const char *vadPath = (*env)->GetStringUTFChars(env, vad, NULL);
    int models = readable(modelPath) && readable(vadPath);
    (*env)->ReleaseStringUTFChars(env, model, modelPath);
    (*env)->ReleaseStringUTFChars(env, vad, vadPath);
    if (!models) return fail(env, "无法读取离线语音模型。");

    const char *audioPath = (*env)->GetStringUTFChars(env, audio, NULL);
    FILE *pcm = fopen(audioPath, "rb");
    (*env)->ReleaseStringUTFChars(env, audio, audioPath);
    if (!pcm) return fail(env, "无法读取要转写的音频。");
    fseek(pcm, 0, SEEK_END);
    long total = ftell(pcm) / 2;
    fseek(pcm, 0, SEEK_SET);

    jclass type = (*env)->GetObjectClass(env, control);
    jmethodID setPercent = (*env)->GetMethodID(env, type, "setPercent", "(I)V");
    jmethodID isStopped = (*env)->GetMethodID(env, type, "isStopped", "()Z");

    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE,
        "-hmm", MODELDIR "/en-us",
        "-lm", MODELDIR "/en-us.lm.bin",
        "-dict", MODELDIR "/cmudict-en-us.dict",
        "-remove_silence", "no",
        "-logfn", "/dev/null",
        NULL);
    ps_decoder_t *ps = config ? ps_init(config) : NULL;
    if (!ps) {
        fclose(pcm);
        if (config) cmd_ln_free_r(config);
        return fail(env, "无法启动语音识别。");
    }

    int16 buffer[4096];
    long done = 0;
    size_t n;
    int stopped = 0;
    ps_start_utt(ps);
    while ((n = fread(buffer, sizeof(int16), 4096, pcm)) > 0) {
        ps_process_raw(ps, buffer, n, FALSE, FALSE);
        done += n;
        (*env)->CallVoidMethod(env, control, setPercent, (jint) (total > 0 ? done * 100 / total : 100));
        if ((*env)->CallBooleanMethod(env, control, isStopped)) { stopped = 1; break; }
    }
    ps_end_utt(ps);
    fclose(pcm);

    Word *words = malloc(sizeof(Word) * 1024);
    size_t count = 0, room = 1024;
    logmath_t *lmath = ps_get_logmath(ps);
    for (ps_seg_t *seg = stopped ? NULL : ps_seg_iter(ps); seg; seg = ps_seg_next(seg)) {
        const char *word = ps_seg_word(seg);
        /* <s>, </s>, <sil> and fillers such as [NOISE] or ++UH++ are not words */
        if (word[0] == '<' || word[0] == '[' || word[0] == '+') continue;
        int sf, ef;
        int32 ascr, lscr, lback;
        ps_seg_frames(seg, &sf, &ef);
        if (count == room) words = realloc(words, sizeof(Word) * (room *= 2));
        Word *w = &words[count++];
        snprintf(w->word, sizeof w->word, "%s", word);
        char *variant = strchr(w->word, '('); /* "read(2)": a second pronunciation */
        if (variant) *variant = 0;
        w->start = sf / FRAMES;
        w->end = (ef + 1) / FRAMES;
        w->probability = logmath_exp(lmath, ps_seg_prob(seg, &ascr, &lscr, &lback));
    }
    ps_free(ps);
    cmd_ln_free_r(config);

    /* rows break where the speaker pauses a second or more; speech spans join words closer than 0.3 s */
    Text json = {0};
    char item[512];
    put(&json, "{\"rows\":[");
    for (size_t i = 0; i < count;) {
        size_t j = i + 1;
        while (j < count && words[j].start - words[j - 1].end < 1.0) j++;
        put(&json, i ? ",{\"text\":\"" : "{\"text\":\"");
        for (size_t k = i; k < j; k++) { put(&json, " "); put(&json, words[k].word); }
        snprintf(item, sizeof item, "\",\"start\":%.2f,\"end\":%.2f,\"tokens\":[", words[i].start, words[j - 1].end);
        put(&json, item);
        for (size_t k = i; k < j; k++) {
            snprintf(item, sizeof item, "%s{\"text\":\" %s\",\"start\":%.2f,\"end\":%.2f,\"probability\":%.4f}",
                k > i ? "," : "", words[k].word, words[k].start, words[k].end, words[k].probability);
            put(&json, item);
        }
        put(&json, "]}");
        i = j;
    }
    put(&json, "],\"speech\":[");
    for (size_t i = 0; i < count;) {
        size_t j = i + 1;
        while (j < count && words[j].start - words[j - 1].end < 0.3) j++;
        snprintf(item, sizeof item, "%s[%.2f,%.2f]", i ? "," : "", words[i].start, words[j - 1].end);
        put(&json, item);
        i = j;
    }
    snprintf(item, sizeof item, "],\"duration\":%.2f}", total / 16000.0);
    put(&json, item);
    free(words);

    jbyteArray result = (*env)->NewByteArray(env, (jsize) json.len);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) json.len, (const jbyte *) json.data);
    free(json.data);
    return result;
}
