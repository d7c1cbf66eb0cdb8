/*
 * Stand-in for libpriveno-apklib.so: the maker's native speech engine and the speech server behind
 * it, which can't be had here. It implements every native method of the Java classes (the same JNI
 * names serve 001_speech and 002_speech) and does the work itself: recognition with Debian's
 * pocketsphinx and its en-us model, synthesis with Debian's espeak-ng.
 *
 * The Java side keeps the settings in fields read here by name and is called back through its
 * private handleOn* methods from a session thread of this library.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <ctype.h>
#include <pocketsphinx.h>
#include <sphinxbase/err.h>
#include <espeak-ng/speak_lib.h>

#define VERSION "apklib-stub 1.0 (pocketsphinx, espeak-ng)"
#define MODEL_DIR "/usr/share/pocketsphinx/model/en-us"
#define ERROR_NO_RESULT 4
#define ERROR_SERVER_INTERNAL 6
#define ERROR_SERVER_SPEECH_TEXT_BAD 9
#define ERROR_SERVER_UNSUPPORT_SERVICE 11
#define ERROR_SERVER_USERDICT_EMPTY 12
#define ERROR_AUDIO_DATA_WAIT_TIMEOUT 15
#define NBEST_MAX 5
#define NBEST_SCALE (1024.0 / 20.0)
#define PARTIAL_FRAMES 10
#define TTS_RATE 16000
#define TTS_CHUNK 1600

static JavaVM *g_vm;
static __thread int tl_session_thread;
static int g_session_counter;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    err_set_logfp(NULL);
    return JNI_VERSION_1_6;
}

/* ---- helpers ---- */

static void new_session_id(char *id, size_t size) {
    snprintf(id, size, "%lx-%04x", (unsigned long)time(NULL), __sync_add_and_fetch(&g_session_counter, 1));
}

/* A field that the class lacks counts as unset: its NoSuchFieldError is cleared. */
static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
    if (!id) (*env)->ExceptionClear(env);
    return id;
}

static char *get_string(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = field(env, obj, name, "Ljava/lang/String;");
    jstring value = id ? (*env)->GetObjectField(env, obj, id) : NULL;
    if (!value) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static int get_int(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = field(env, obj, name, "I");
    return id ? (*env)->GetIntField(env, obj, id) : 0;
}

static double get_double(JNIEnv *env, jobject obj, const char *name, double unset) {
    jfieldID id = field(env, obj, name, "D");
    return id ? (*env)->GetDoubleField(env, obj, id) : unset;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void call(JNIEnv *env, jobject obj, jmethodID method) {
    (*env)->CallVoidMethod(env, obj, method);
    check(env);
}

static void call_error(JNIEnv *env, jobject obj, jmethodID method, int code, const char *message) {
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallVoidMethod(env, obj, method, code, text);
    check(env);
    (*env)->DeleteLocalRef(env, text);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static jint locked_int(pthread_mutex_t *lock, int *value) {
    pthread_mutex_lock(lock);
    jint v = *value;
    pthread_mutex_unlock(lock);
    return v;
}

static void add_ms(struct timespec *ts, long ms) {
    ts->tv_sec += ms / 1000;
    ts->tv_nsec += (ms % 1000) * 1000000L;
    if (ts->tv_nsec >= 1000000000L) { ts->tv_sec++; ts->tv_nsec -= 1000000000L; }
}

/* ---- sessions ---- */

typedef struct frame { struct frame *next; int n; short samples[]; } frame_t;

/* Sessions of one class (SpeechRecognizer, SpeechRecognizerLong, TextToSpeech): one at a time. */
typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int running;            /* from a successful start until handleOnInactive */
    int started, ended;     /* session threads started and ended, for joinJNI */
    int stop, cancel;
    frame_t *head, *tail;
    int sent, recv;
    char id[32];
    char service[64];
    ps_decoder_t *ps;
    char *lm_search;
} sessions_t;

static void add(sessions_t *r, int *counter, int n) {
    pthread_mutex_lock(&r->lock);
    *counter += n;
    pthread_mutex_unlock(&r->lock);
}

/* One recognition session, owned by its thread. */
typedef struct {
    sessions_t *r;
    int continuous;
    jobject obj;
    jclass string_class;
    jmethodID ready, inactive, begin, end, partial, final, final_conf, error;
    int rate, timeout, vad, conf_cut;
    char *grammar;          /* JSGF of the user dictionary for the WORD services, else NULL */
    int dict_empty;
    FILE *recording;
    short previous;         /* last 8000 Hz sample, for upsampling */
} session_t;

static void clear_queue(sessions_t *r) {
    while (r->head) {
        frame_t *next = r->head->next;
        free(r->head);
        r->head = next;
    }
    r->tail = NULL;
}

/* A new session, under the lock. */
static void begin(sessions_t *r) {
    r->running = 1;
    r->stop = r->cancel = 0;
    clear_queue(r);
    r->sent = r->recv = 0;
    new_session_id(r->id, sizeof(r->id));
    r->started++;
}

/* The end of a session thread: no longer running, handleOnInactive, then ended for joinJNI. */
static void finish(JNIEnv *env, sessions_t *r, jobject obj, jmethodID inactive) {
    pthread_mutex_lock(&r->lock);
    r->running = 0;
    clear_queue(r);
    pthread_mutex_unlock(&r->lock);
    call(env, obj, inactive);
    pthread_mutex_lock(&r->lock);
    r->ended++;
    pthread_cond_broadcast(&r->cond);
    pthread_mutex_unlock(&r->lock);
}

/* ---- recognition ---- */

static sessions_t g_short = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER };
static sessions_t g_long = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER };

/* The user dictionary, one phrase a line, as a grammar of those phrases. */
static char *user_dict_grammar(const char *dict, int *empty) {
    char *grammar = malloc(strlen(dict) * 3 + 64);
    char *out = grammar + sprintf(grammar, "#JSGF V1.0;\ngrammar userdict;\npublic <phrase> = ");
    int count = 0;
    const char *line = dict;
    while (*line) {
        size_t len = strcspn(line, "\r\n");
        const char *start = line, *end = line + len;
        while (start < end && isspace((unsigned char)*start)) start++;
        while (end > start && isspace((unsigned char)end[-1])) end--;
        if (end > start) {
            if (count++) out += sprintf(out, " | ");
            while (start < end) *out++ = tolower((unsigned char)*start++);
        }
        line += len;
        if (*line) line++;
    }
    strcpy(out, ";\n");
    *empty = count == 0;
    return grammar;
}

static void deliver_partial(JNIEnv *env, session_t *s, char **last) {
    const char *hyp = ps_get_hyp(s->r->ps, NULL);
    if (!hyp || !*hyp || (*last && !strcmp(hyp, *last))) return;
    free(*last);
    *last = strdup(hyp);
    add(s->r, &s->r->recv, strlen(hyp));
    jstring text = (*env)->NewStringUTF(env, hyp);
    (*env)->CallVoidMethod(env, s->obj, s->partial, text);
    check(env);
    (*env)->DeleteLocalRef(env, text);
}

/* Ends the utterance and hands back its N-best texts, best first, or ERROR_NO_RESULT. */
static void deliver_result(JNIEnv *env, session_t *s) {
    ps_decoder_t *ps = s->r->ps;
    char *texts[NBEST_MAX];
    int32 scores[NBEST_MAX];
    int count = 0;
    ps_end_utt(ps);
    const char *hyp = ps_get_hyp(ps, NULL);
    if (hyp && *hyp) {
        /* The final hypothesis first, then the other texts of the N-best list, each with its best
         * path score (the list is ordered best first and repeats texts). */
        texts[count++] = strdup(hyp);
        int scored = 0, have_top = 0;
        int32 top = 0;
        ps_nbest_t *nbest;
        for (nbest = ps_nbest(ps); nbest && count < NBEST_MAX; nbest = ps_nbest_next(nbest)) {
            int32 score;
            const char *text = ps_nbest_hyp(nbest, &score);
            if (!text || !*text) continue;
            if (!have_top) { top = score; have_top = 1; }
            int i;
            for (i = 0; i < count && strcmp(texts[i], text); i++) ;
            if (i == count) { texts[count] = strdup(text); scores[count++] = score; }
            else if (i == 0 && !scored) { scores[0] = score; scored = 1; }
        }
        if (nbest) ps_nbest_free(nbest);
        if (!scored) scores[0] = top;
    }
    /* Confidences: the texts' shares of the summed likelihoods, the final hypothesis as the best.
     * Path scores are kept at 1/1024 of the log base's scale and, as in the decoder's lattice
     * posteriors, divided by its acoustic scale of 20. */
    double log_base = log(logmath_get_base(ps_get_logmath(ps)));
    double weights[NBEST_MAX], sum = 0;
    for (int i = 0; i < count; i++) {
        int32 diff = scores[i] - scores[0];
        weights[i] = i == 0 || diff >= 0 ? 1.0 : exp(diff * NBEST_SCALE * log_base);
        sum += weights[i];
    }
    int kept = 0, conf[NBEST_MAX];
    for (int i = 0; i < count; i++) {
        int c = (int)(100.0 * weights[i] / sum + 0.5);
        if (c >= s->conf_cut) { conf[kept] = c; texts[kept++] = texts[i]; }
        else free(texts[i]);
    }
    if (!kept) {
        call_error(env, s->obj, s->error, ERROR_NO_RESULT, "no result");
        return;
    }
    jobjectArray array = (*env)->NewObjectArray(env, kept, s->string_class, NULL);
    jintArray confidences = (*env)->NewIntArray(env, kept);
    int bytes = 0;
    for (int i = 0; i < kept; i++) {
        jstring text = (*env)->NewStringUTF(env, texts[i]);
        (*env)->SetObjectArrayElement(env, array, i, text);
        (*env)->DeleteLocalRef(env, text);
        bytes += strlen(texts[i]);
        free(texts[i]);
    }
    (*env)->SetIntArrayRegion(env, confidences, 0, kept, conf);
    add(s->r, &s->r->recv, bytes);
    (*env)->CallVoidMethod(env, s->obj, s->final, array);
    check(env);
    (*env)->CallVoidMethod(env, s->obj, s->final_conf, array, confidences);
    check(env);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, confidences);
}

/* Decodes the queued frames until the session ends. */
static void recognize(JNIEnv *env, session_t *s) {
    sessions_t *r = s->r;
    ps_decoder_t *ps = r->ps;
    char *last_partial = NULL;
    int begun = 0, frames = 0;
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    add_ms(&deadline, s->timeout);
    ps_start_utt(ps);
    for (;;) {
        pthread_mutex_lock(&r->lock);
        int timed_out = 0;
        while (!r->head && !r->stop && !r->cancel && !timed_out)
            timed_out = s->timeout > 0 ? pthread_cond_timedwait(&r->cond, &r->lock, &deadline) != 0
                                       : pthread_cond_wait(&r->cond, &r->lock) != 0;
        frame_t *f = r->cancel ? NULL : r->head;
        if (f && !(r->head = f->next)) r->tail = NULL;
        int cancel = r->cancel;
        pthread_mutex_unlock(&r->lock);
        if (cancel) {
            ps_end_utt(ps);
            break;
        }
        if (!f) {
            if (timed_out) {
                ps_end_utt(ps);
                call_error(env, s->obj, s->error, ERROR_AUDIO_DATA_WAIT_TIMEOUT, "no audio data");
            } else {
                /* Input ended: the utterance in progress is finished. */
                if (begun) call(env, s->obj, s->end);
                deliver_result(env, s);
            }
            break;
        }
        clock_gettime(CLOCK_REALTIME, &deadline);
        add_ms(&deadline, s->timeout);

        if (s->recording) {
            for (int i = 0; i < f->n; i++) {
                unsigned char le[2] = { f->samples[i] & 0xff, (f->samples[i] >> 8) & 0xff };
                fwrite(le, 1, 2, s->recording);
            }
        }
        if (s->rate == 8000) {
            short *up = malloc(sizeof(short) * f->n * 2);
            for (int i = 0; i < f->n; i++) {
                up[2 * i] = (s->previous + f->samples[i]) / 2;
                up[2 * i + 1] = s->previous = f->samples[i];
            }
            ps_process_raw(ps, up, f->n * 2, FALSE, FALSE);
            free(up);
        } else {
            ps_process_raw(ps, f->samples, f->n, FALSE, FALSE);
        }
        int in_speech = ps_get_in_speech(ps);
        if (in_speech && !begun) {
            begun = 1;
            frames = 0;
            call(env, s->obj, s->begin);
        }
        /* With VAD, silence before the begin point is not sent. */
        if (!s->vad || begun) add(r, &r->sent, f->n * 2);
        free(f);
        if (begun && ++frames % PARTIAL_FRAMES == 0) deliver_partial(env, s, &last_partial);
        if (begun && !in_speech) {
            call(env, s->obj, s->end);
            deliver_result(env, s);
            if (!s->continuous) break;
            begun = 0;
            free(last_partial);
            last_partial = NULL;
            ps_start_utt(ps);
        }
    }
    free(last_partial);
}

static void *recognition_thread(void *arg) {
    session_t *s = arg;
    sessions_t *r = s->r;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    tl_session_thread = 1;
    call(env, s->obj, s->ready);
    if (s->dict_empty) {
        call_error(env, s->obj, s->error, ERROR_SERVER_USERDICT_EMPTY, "user dictionary is empty");
    } else if (s->grammar && (ps_set_jsgf_string(r->ps, "userdict", s->grammar) < 0
                              || ps_set_search(r->ps, "userdict") < 0)) {
        call_error(env, s->obj, s->error, ERROR_SERVER_INTERNAL, "user dictionary rejected");
    } else {
        if (!s->grammar) ps_set_search(r->ps, r->lm_search);
        recognize(env, s);
    }
    if (s->recording) fclose(s->recording);

    finish(env, r, s->obj, s->inactive);

    (*env)->DeleteGlobalRef(env, s->obj);
    (*env)->DeleteGlobalRef(env, s->string_class);
    free(s->grammar);
    free(s);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static jboolean start_listening(JNIEnv *env, jobject obj, sessions_t *r, int continuous, int vad) {
    pthread_mutex_lock(&r->lock);
    int busy = r->running;
    pthread_mutex_unlock(&r->lock);
    if (busy) return JNI_FALSE;
    if (!r->ps) {
        cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", MODEL_DIR "/en-us",
                                       "-lm", MODEL_DIR "/en-us.lm.bin",
                                       "-dict", MODEL_DIR "/cmudict-en-us.dict", NULL);
        if (!config || !(r->ps = ps_init(config))) return JNI_FALSE;
        r->lm_search = strdup(ps_get_search(r->ps));
    }

    session_t *s = calloc(1, sizeof(session_t));
    s->r = r;
    s->continuous = continuous;
    s->obj = (*env)->NewGlobalRef(env, obj);
    s->string_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
    s->ready = method(env, obj, "handleOnReady", "()V");
    s->inactive = method(env, obj, "handleOnInactive", "()V");
    s->begin = method(env, obj, "handleOnBeginPointDetect", "()V");
    s->end = method(env, obj, "handleOnEndPointDetect", "()V");
    s->partial = method(env, obj, "handleOnPartialResult", "(Ljava/lang/String;)V");
    s->final = method(env, obj, "handleOnFinalResult", "([Ljava/lang/String;)V");
    s->final_conf = method(env, obj, "handleOnFinalResultConf", "([Ljava/lang/String;[I)V");
    s->error = method(env, obj, "handleOnError", "(ILjava/lang/String;)V");
    s->rate = get_int(env, obj, "mSampleRate");
    s->timeout = get_int(env, obj, "mTimeout");
    s->conf_cut = get_int(env, obj, "mNBestConfCut");
    s->vad = vad;
    char *service = get_string(env, obj, "mService");
    if (!strcmp(service, "WORD") || !strcmp(service, "EWORD")) {
        char *dict = get_string(env, obj, "mUserDict");
        s->grammar = user_dict_grammar(dict, &s->dict_empty);
        free(dict);
    }

    pthread_mutex_lock(&r->lock);
    begin(r);
    snprintf(r->service, sizeof(r->service), "%s", service);
    pthread_mutex_unlock(&r->lock);
    free(service);

    if (get_int(env, obj, "mRecordingFlag")) {
        char *dir = get_string(env, obj, "mRecordingPath");
        char path[4096];
        snprintf(path, sizeof(path), "%s/%s.pcm", dir, r->id);
        s->recording = fopen(path, "wb");
        free(dir);
    }

    pthread_t thread;
    pthread_create(&thread, NULL, recognition_thread, s);
    pthread_detach(thread);
    return JNI_TRUE;
}

/* Queues a copy of the frame for the session thread and returns its level; never waits. */
static jint add_speech(JNIEnv *env, sessions_t *r, jshortArray speech) {
    jsize n = (*env)->GetArrayLength(env, speech);
    frame_t *f = malloc(sizeof(frame_t) + sizeof(short) * n);
    f->next = NULL;
    f->n = n;
    (*env)->GetShortArrayRegion(env, speech, 0, n, f->samples);
    double power = 0;
    for (int i = 0; i < n; i++) power += (double)f->samples[i] * f->samples[i];
    jint energy = n ? (jint)sqrt(power / n) : 0;

    pthread_mutex_lock(&r->lock);
    if (r->running && !r->stop && !r->cancel && n > 0) {
        if (r->tail) r->tail->next = f; else r->head = f;
        r->tail = f;
        f = NULL;
        pthread_cond_broadcast(&r->cond);
    }
    pthread_mutex_unlock(&r->lock);
    free(f);
    return energy;
}

static jboolean end_session(sessions_t *r, int cancel) {
    pthread_mutex_lock(&r->lock);
    int running = r->running;
    if (running) {
        if (cancel) r->cancel = 1; else r->stop = 1;
        pthread_cond_broadcast(&r->cond);
    }
    pthread_mutex_unlock(&r->lock);
    return running ? JNI_TRUE : JNI_FALSE;
}

/* Waits for the session thread, unless called from a session thread (a listener's callback). */
static void join_session(sessions_t *r) {
    if (tl_session_thread) return;
    pthread_mutex_lock(&r->lock);
    while (r->ended < r->started) pthread_cond_wait(&r->cond, &r->lock);
    pthread_mutex_unlock(&r->lock);
}

static jstring session_id(JNIEnv *env, sessions_t *r) {
    pthread_mutex_lock(&r->lock);
    jstring s = (*env)->NewStringUTF(env, r->id);
    pthread_mutex_unlock(&r->lock);
    return s;
}

/* The JNI names shared by 001's and 002's SpeechRecognizer and SpeechRecognizerLong. */
#define RECOGNIZER_METHODS(CLASS, R) \
JNIEXPORT jstring JNICALL Java_com_priveno_speech_recognition_##CLASS##_getVersion(JNIEnv *env, jclass c) { \
    return (*env)->NewStringUTF(env, VERSION); } \
JNIEXPORT jstring JNICALL Java_com_priveno_speech_recognition_##CLASS##_getSessionID(JNIEnv *env, jclass c) { \
    return session_id(env, &R); } \
JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_##CLASS##_stopListeningJNI(JNIEnv *env, jobject o) { \
    return end_session(&R, 0); } \
JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_##CLASS##_cancelJNI(JNIEnv *env, jobject o) { \
    return end_session(&R, 1); } \
JNIEXPORT void JNICALL Java_com_priveno_speech_recognition_##CLASS##_joinJNI(JNIEnv *env, jobject o) { \
    join_session(&R); } \
JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_##CLASS##_isRunningJNI(JNIEnv *env, jobject o) { \
    return locked_int(&R.lock, &R.running) ? JNI_TRUE : JNI_FALSE; } \
JNIEXPORT jint JNICALL Java_com_priveno_speech_recognition_##CLASS##_addSpeech(JNIEnv *env, jobject o, jshortArray a) { \
    return add_speech(env, &R, a); } \
JNIEXPORT jint JNICALL Java_com_priveno_speech_recognition_##CLASS##_getSentDataSizeSessionJNI(JNIEnv *env, jobject o) { \
    return locked_int(&R.lock, &R.sent); } \
JNIEXPORT jint JNICALL Java_com_priveno_speech_recognition_##CLASS##_getRecvDataSizeSessionJNI(JNIEnv *env, jobject o) { \
    return locked_int(&R.lock, &R.recv); }

RECOGNIZER_METHODS(SpeechRecognizer, g_short)
RECOGNIZER_METHODS(SpeechRecognizerLong, g_long)

/* SpeechRecognizer keeps its VAD flag as text in mReserve10. */
JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_startListeningJNI(
        JNIEnv *env, jobject obj, jobject packageInfo) {
    char *reserve10 = get_string(env, obj, "mReserve10");
    int vad = !strcmp(reserve10, "true");
    free(reserve10);
    return start_listening(env, obj, &g_short, 0, vad);
}

/* SpeechRecognizerLong keeps it in the static VAD, which 002's class lacks. */
JNIEXPORT jboolean JNICALL Java_com_priveno_speech_recognition_SpeechRecognizerLong_startListeningJNI(
        JNIEnv *env, jobject obj, jobject packageInfo) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetStaticFieldID(env, cls, "VAD", "Z");
    if (!id) (*env)->ExceptionClear(env);
    int vad = id && (*env)->GetStaticBooleanField(env, cls, id);
    return start_listening(env, obj, &g_long, 1, vad);
}

/* Logs the last session through android.util.Log. */
JNIEXPORT void JNICALL Java_com_priveno_speech_recognition_SpeechRecognizer_sendSpeechLoggingJNI(
        JNIEnv *env, jobject obj) {
    char message[256];
    pthread_mutex_lock(&g_short.lock);
    snprintf(message, sizeof(message), "session %s service %s sent %d recv %d",
             g_short.id, g_short.service, g_short.sent, g_short.recv);
    pthread_mutex_unlock(&g_short.lock);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "SpeechLogging");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    check(env);
}

/* ---- text to speech ---- */

static sessions_t g_tts = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER };

static pthread_mutex_t g_espeak_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_espeak_rate;

typedef struct {
    jobject obj;
    jmethodID ready, speech, speech_end, inactive, error;
    char *text, *language;
    int male;
    double speed, volume;
    short *audio;
    int count, capacity;
} tts_session_t;

static int tts_cancelled(void) {
    return locked_int(&g_tts.lock, &g_tts.cancel);
}

static int synth_callback(short *wav, int count, espeak_EVENT *events) {
    tts_session_t *t = events->user_data;
    if (wav && count > 0) {
        if (t->count + count > t->capacity) {
            t->capacity = (t->count + count) * 2;
            t->audio = realloc(t->audio, sizeof(short) * t->capacity);
        }
        memcpy(t->audio + t->count, wav, sizeof(short) * count);
        t->count += count;
    }
    return tts_cancelled();
}

/* ko_KR asks for a Korean voice, en_US for an American English one. */
static int set_voice(tts_session_t *t) {
    char language[64];
    snprintf(language, sizeof(language), "%s", t->language);
    for (char *c = language; *c; c++) *c = *c == '_' ? '-' : tolower((unsigned char)*c);
    espeak_VOICE voice;
    memset(&voice, 0, sizeof(voice));
    voice.languages = language;
    voice.gender = t->male ? 1 : 2;
    if (espeak_SetVoiceByProperties(&voice) == EE_OK) return 1;
    char *dash = strchr(language, '-');
    if (!dash) return 0;
    *dash = 0;
    return espeak_SetVoiceByProperties(&voice) == EE_OK;
}

static void hand_over(JNIEnv *env, tts_session_t *t) {
    int out = (int)((long long)t->count * TTS_RATE / g_espeak_rate);
    for (int start = 0; start < out && !tts_cancelled(); start += TTS_CHUNK) {
        int n = out - start < TTS_CHUNK ? out - start : TTS_CHUNK;
        short chunk[TTS_CHUNK];
        for (int i = 0; i < n; i++) {
            double pos = (double)(start + i) * g_espeak_rate / TTS_RATE;
            int k = (int)pos;
            double frac = pos - k;
            short a = t->audio[k], b = k + 1 < t->count ? t->audio[k + 1] : a;
            chunk[i] = (short)lrint(a + (b - a) * frac);
        }
        jshortArray array = (*env)->NewShortArray(env, n);
        (*env)->SetShortArrayRegion(env, array, 0, n, chunk);
        add(&g_tts, &g_tts.recv, n * 2);
        (*env)->CallVoidMethod(env, t->obj, t->speech, array, n);
        check(env);
        (*env)->DeleteLocalRef(env, array);
    }
}

static void *tts_thread(void *arg) {
    tts_session_t *t = arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    tl_session_thread = 1;
    if (!*t->text) {
        call_error(env, t->obj, t->error, ERROR_SERVER_SPEECH_TEXT_BAD, "speech text is empty");
    } else {
        pthread_mutex_lock(&g_espeak_lock);
        if (!g_espeak_rate) {
            g_espeak_rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0);
            espeak_SetSynthCallback(synth_callback);
        }
        int voice = g_espeak_rate > 0 && set_voice(t);
        if (voice) {
            int rate = (int)(espeakRATE_NORMAL * t->speed);
            espeak_SetParameter(espeakRATE, rate < espeakRATE_MINIMUM ? espeakRATE_MINIMUM
                                : rate > espeakRATE_MAXIMUM ? espeakRATE_MAXIMUM : rate, 0);
            espeak_SetParameter(espeakVOLUME, t->volume < 0 ? 100 : (int)(t->volume * 100), 0);
            espeak_Synth(t->text, strlen(t->text) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, t);
        }
        pthread_mutex_unlock(&g_espeak_lock);
        if (!voice) {
            call_error(env, t->obj, t->error, ERROR_SERVER_UNSUPPORT_SERVICE, "unsupported language");
        } else if (!tts_cancelled()) {
            call(env, t->obj, t->ready);
            hand_over(env, t);
            if (!tts_cancelled()) call(env, t->obj, t->speech_end);
        }
    }

    finish(env, &g_tts, t->obj, t->inactive);

    (*env)->DeleteGlobalRef(env, t->obj);
    free(t->text);
    free(t->language);
    free(t->audio);
    free(t);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_priveno_speech_tts_TextToSpeech_getVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jstring JNICALL Java_com_priveno_speech_tts_TextToSpeech_getSessionID(JNIEnv *env, jclass c) {
    return session_id(env, &g_tts);
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_tts_TextToSpeech_makeTTSDataJNI(
        JNIEnv *env, jobject obj, jobject packageInfo) {
    pthread_mutex_lock(&g_tts.lock);
    if (g_tts.running) {
        pthread_mutex_unlock(&g_tts.lock);
        return JNI_FALSE;
    }
    tts_session_t *t = calloc(1, sizeof(tts_session_t));
    t->obj = (*env)->NewGlobalRef(env, obj);
    t->ready = method(env, obj, "handleOnReady", "()V");
    t->speech = method(env, obj, "handleOnSpeech", "([SI)V");
    t->speech_end = method(env, obj, "handleOnSpeechEnd", "()V");
    t->inactive = method(env, obj, "handleOnInactive", "()V");
    t->error = method(env, obj, "handleOnError", "(ILjava/lang/String;)V");
    t->text = get_string(env, obj, "mSpeechText");
    t->language = get_string(env, obj, "mLanguage");
    char *voice = get_string(env, obj, "mSpeechVoice");
    t->male = !strncmp(voice, "MAN_", 4);
    free(voice);
    t->speed = get_double(env, obj, "mSpeechSpeed", 1.0);
    t->volume = get_double(env, obj, "mSpeechVolume", -1.0);

    begin(&g_tts);
    g_tts.sent = strlen(t->text);
    pthread_mutex_unlock(&g_tts.lock);

    pthread_t thread;
    pthread_create(&thread, NULL, tts_thread, t);
    pthread_detach(thread);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_tts_TextToSpeech_cancelJNI(JNIEnv *env, jobject obj) {
    return end_session(&g_tts, 1);
}

JNIEXPORT void JNICALL Java_com_priveno_speech_tts_TextToSpeech_joinJNI(JNIEnv *env, jobject obj) {
    join_session(&g_tts);
}

JNIEXPORT jboolean JNICALL Java_com_priveno_speech_tts_TextToSpeech_isRunningJNI(JNIEnv *env, jobject obj) {
    return locked_int(&g_tts.lock, &g_tts.running) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_priveno_speech_tts_TextToSpeech_getSentDataSizeSessionJNI(JNIEnv *env, jobject obj) {
    return locked_int(&g_tts.lock, &g_tts.sent);
}

JNIEXPORT jint JNICALL Java_com_priveno_speech_tts_TextToSpeech_getRecvDataSizeSessionJNI(JNIEnv *env, jobject obj) {
    return locked_int(&g_tts.lock, &g_tts.recv);
}
