/*
 * xdevice.c - a stand-in for the maker's native library "xdevice" (its tracking engine and device
 * driver), which can't be had here. It implements the JNI natives declared by NativeXDeviceApi,
 * XDeviceDecoder, BlobApi and DeviceConnection and keeps its state in memory. It does only what
 * the SDK's jobs need: device handles, channels, controller state, device messages and
 * firmware-upgrade progress handed back to Java, a clock, yaw, the controller decoders and the
 * camera's event queue; every other call answers "not available" (-1, false, "") and changes
 * nothing.
 * With the environment variable XDEVICE_TRACE set, every call prints one line to stderr.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define API(name)  Java_com_beldetia_sdk_NativeXDeviceApi_##name
#define CONN(name) Java_com_beldetia_hardware_DeviceConnection_##name
#define DEC(name)  Java_com_beldetia_natives_XDeviceDecoder_##name
#define BLOB(name) Java_com_beldetia_natives_BlobApi_##name

#define MAX_HANDLES 256   /* controller state is kept for handles 0..255 */
#define STATE_BYTES 44    /* int32 buttons, six float axes, float rotation x,y,z,w */
#define EVENT_SLOTS 64    /* BlobApi event ring buffer */
#define DFU_CHUNK   4096
#define XDEVICE_API "com/beldetia/sdk/XDeviceApi"

/* One lock guards every table below. It is never held while calling into Java. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCK()   pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

/* ---------------- helpers ---------------- */

static void trace(const char *fmt, ...)
{
    char line[512];
    va_list ap;
    if (!getenv("XDEVICE_TRACE"))
        return;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    fprintf(stderr, "xdevice: %s\n", line);
}

/* Java string as (modified) UTF-8, or NULL for a null string; release with utf_free. */
static const char *utf(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void utf_free(JNIEnv *env, jstring s, const char *c)
{
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

#define OR_NULL(s) ((s) ? (s) : "(null)")

static uint32_t rd_u32(const jbyte *p)
{
    const uint8_t *u = (const uint8_t *)p;
    return u[0] | (uint32_t)u[1] << 8 | (uint32_t)u[2] << 16 | (uint32_t)u[3] << 24;
}

static float rd_f32(const jbyte *p) { uint32_t u = rd_u32(p); float f; memcpy(&f, &u, 4); return f; }

static void wr_u32(jbyte *p, uint32_t v)
{
    int k;
    for (k = 0; k < 4; k++)
        p[k] = (jbyte)(v >> (8 * k) & 0xff);
}

static void wr_f32(jbyte *p, float f) { uint32_t u; memcpy(&u, &f, 4); wr_u32(p, u); }

/* True when [off, off + count) lies inside the Java byte array. */
static int range_ok(JNIEnv *env, jbyteArray a, jint off, jint count)
{
    return a && off >= 0 && count >= 0 && off <= (*env)->GetArrayLength(env, a) - count;
}

/* Field setters for Java objects; a missing field is skipped, a float array gets at most n values. */
static void set_int_field(JNIEnv *env, jobject obj, const char *name, jint v)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "I");
    if (fid)
        (*env)->SetIntField(env, obj, fid, v);
    else
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

static void set_float_field(JNIEnv *env, jobject obj, const char *name, const jfloat *v, jsize n)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "[F");
    jfloatArray arr = fid ? (jfloatArray)(*env)->GetObjectField(env, obj, fid) : NULL;
    if (!fid)
        (*env)->ExceptionClear(env);
    if (arr) {
        if ((*env)->GetArrayLength(env, arr) < n)
            n = (*env)->GetArrayLength(env, arr);
        (*env)->SetFloatArrayRegion(env, arr, 0, n, v);
        (*env)->DeleteLocalRef(env, arr);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* ---------------- channels: (type, handle, channel) -> value ---------------- */

enum { CH_INT, CH_BOOL, CH_FLOAT, CH_STRING };

struct channel {
    int type, handle, channel;
    jint i;       /* int and bool */
    jfloat f;
    char *s;      /* owned copy */
};

static struct channel *g_chan;
static size_t g_nchan, g_capchan;

/* Finds the entry, or adds it when create is set (NULL if out of memory). Call with the lock. */
static struct channel *chan_find(int type, jint h, jint ch, int create)
{
    size_t k;
    for (k = 0; k < g_nchan; k++)
        if (g_chan[k].type == type && g_chan[k].handle == h && g_chan[k].channel == ch)
            return &g_chan[k];
    if (!create)
        return NULL;
    if (g_nchan == g_capchan) {
        size_t cap = g_capchan ? 2 * g_capchan : 32;
        struct channel *n = realloc(g_chan, cap * sizeof *n);
        if (!n)
            return NULL;
        g_chan = n;
        g_capchan = cap;
    }
    memset(&g_chan[g_nchan], 0, sizeof *g_chan);
    g_chan[g_nchan].type = type;
    g_chan[g_nchan].handle = h;
    g_chan[g_nchan].channel = ch;
    return &g_chan[g_nchan++];
}

static void chan_set(int type, jint h, jint ch, jint i, jfloat f)
{
    struct channel *e;
    LOCK();
    if ((e = chan_find(type, h, ch, 1)) != NULL) {
        e->i = i;
        e->f = f;
    }
    UNLOCK();
}

/* The stored int/bool (or float) value, else the default. */
static jint chan_int(int type, jint h, jint ch, jint def)
{
    struct channel *e;
    LOCK();
    if ((e = chan_find(type, h, ch, 0)) != NULL)
        def = e->i;
    UNLOCK();
    return def;
}

static jfloat chan_float(jint h, jint ch, jfloat def)
{
    struct channel *e;
    LOCK();
    if ((e = chan_find(CH_FLOAT, h, ch, 0)) != NULL)
        def = e->f;
    UNLOCK();
    return def;
}

/* ---------------- controller state per handle ---------------- */

struct ctl_state {
    jint buttons;
    jfloat axes[6], accel[3], gyro[3], pos[3], rot[4];
};

static struct ctl_state g_state[MAX_HANDLES];   /* all zeros until set */

static int handle_ok(jint h) { return h >= 0 && h < MAX_HANDLES; }

/* Sets n floats of the part of handle h's state at offset (offsetof(struct ctl_state, ...)). */
static jint set_part(jint h, size_t offset, const jfloat *v, size_t n)
{
    if (!handle_ok(h))
        return -1;
    LOCK();
    memcpy((char *)&g_state[h] + offset, v, n * sizeof *v);
    UNLOCK();
    return 0;
}

/* Packet: little-endian uint16 buttons, then up to six int16 axes scaled by 1/32767 (missing
 * axes are 0, -32768 is clamped to -1). Returns -1 for an empty packet or a bad range. */
static int decode_packet(JNIEnv *env, jbyteArray buf, jint off, jint count, jint *buttons, jfloat axes[6])
{
    jbyte p[14];
    jint n, k;
    if (count < 2 || !range_ok(env, buf, off, count))
        return -1;
    n = count < 14 ? count : 14;
    (*env)->GetByteArrayRegion(env, buf, off, n, p);
    *buttons = (uint8_t)p[0] | (uint8_t)p[1] << 8;
    for (k = 0; k < 6; k++) {
        int16_t raw = 3 + 2 * k < n ? (int16_t)((uint8_t)p[2 + 2 * k] | (uint8_t)p[3 + 2 * k] << 8) : 0;
        axes[k] = raw < -32767 ? -1.0f : raw / 32767.0f;
    }
    return 0;
}

/* Decodes a packet into the 44-byte layout; the rotation bytes stay zero. */
static jint decode_to_bytes(JNIEnv *env, jbyteArray out, jbyteArray buf, jint off, jint count)
{
    jbyte o[STATE_BYTES] = { 0 };
    jint buttons, k;
    jfloat axes[6];
    if (!out || (*env)->GetArrayLength(env, out) < STATE_BYTES
            || decode_packet(env, buf, off, count, &buttons, axes) < 0)
        return -1;
    wr_u32(o, (uint32_t)buttons);
    for (k = 0; k < 6; k++)
        wr_f32(o + 4 + 4 * k, axes[k]);
    (*env)->SetByteArrayRegion(env, out, 0, STATE_BYTES, o);
    return 0;
}

/* ================= NativeXDeviceApi ================= */

static jint g_context;   /* 0 until internalGetContext(true), then 1 */

JNIEXPORT jint JNICALL API(internalInit)(JNIEnv *env, jclass c) { trace("internalInit()"); return 0; }

JNIEXPORT jint JNICALL API(internalExit)(JNIEnv *env, jclass c) { trace("internalExit()"); return 0; }

JNIEXPORT jint JNICALL API(internalGetContext)(JNIEnv *env, jclass c, jboolean create)
{
    jint id;
    trace("internalGetContext(create=%d)", create);
    LOCK();
    if (create)
        g_context = 1;
    id = g_context;
    UNLOCK();
    return id;
}

JNIEXPORT jint JNICALL API(internalGetInputDeviceHandle)(JNIEnv *env, jclass c, jstring name)
{
    static const char *names[] = { "XCobra-0", "XCobra-1", "VRDevice", "XHawk-0" };
    const char *s = utf(env, name);
    jint h = -1, k;
    for (k = 0; s && k < 4; k++)
        if (strcmp(s, names[k]) == 0)
            h = k;
    trace("internalGetInputDeviceHandle(name=%s) -> %d", OR_NULL(s), h);
    utf_free(env, name, s);
    return h;
}

JNIEXPORT jint JNICALL API(internalGetInt)(JNIEnv *env, jclass c, jint h, jint ch, jint def)
{
    trace("internalGetInt(handle=%d, channel=%d, default=%d)", h, ch, def);
    return chan_int(CH_INT, h, ch, def);
}

JNIEXPORT void JNICALL API(internalSetInt)(JNIEnv *env, jclass c, jint h, jint ch, jint v)
{
    trace("internalSetInt(handle=%d, channel=%d, value=%d)", h, ch, v);
    chan_set(CH_INT, h, ch, v, 0.0f);
}

JNIEXPORT jboolean JNICALL API(internalGetBool)(JNIEnv *env, jclass c, jint h, jint ch, jboolean def)
{
    trace("internalGetBool(handle=%d, channel=%d, default=%d)", h, ch, def);
    return chan_int(CH_BOOL, h, ch, def) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL API(internalSetBool)(JNIEnv *env, jclass c, jint h, jint ch, jboolean v)
{
    trace("internalSetBool(handle=%d, channel=%d, value=%d)", h, ch, v);
    chan_set(CH_BOOL, h, ch, v ? 1 : 0, 0.0f);
}

JNIEXPORT jfloat JNICALL API(internalGetFloat)(JNIEnv *env, jclass c, jint h, jint ch, jfloat def)
{
    trace("internalGetFloat(handle=%d, channel=%d, default=%g)", h, ch, def);
    return chan_float(h, ch, def);
}

JNIEXPORT void JNICALL API(internalSetFloat)(JNIEnv *env, jclass c, jint h, jint ch, jfloat v)
{
    trace("internalSetFloat(handle=%d, channel=%d, value=%g)", h, ch, v);
    chan_set(CH_FLOAT, h, ch, 0, v);
}

/* Returns a new string with the stored value, else the default object itself (null stays null). */
JNIEXPORT jstring JNICALL API(internalGetString)(JNIEnv *env, jclass c, jint h, jint ch, jstring def)
{
    struct channel *e;
    char *copy = NULL;
    jstring r = def;
    const char *d = getenv("XDEVICE_TRACE") ? utf(env, def) : NULL;
    trace("internalGetString(handle=%d, channel=%d, default=%s)", h, ch, OR_NULL(d));
    utf_free(env, def, d);
    LOCK();
    if ((e = chan_find(CH_STRING, h, ch, 0)) != NULL && e->s)
        copy = strdup(e->s);
    UNLOCK();
    if (copy)
        r = (*env)->NewStringUTF(env, copy);
    free(copy);
    return r;
}

/* A null value removes the stored string, so later gets return their default again. */
JNIEXPORT void JNICALL API(internalSetString)(JNIEnv *env, jclass c, jint h, jint ch, jstring v)
{
    const char *s = utf(env, v);
    char *copy = s ? strdup(s) : NULL;
    struct channel *e;
    trace("internalSetString(handle=%d, channel=%d, value=%s)", h, ch, OR_NULL(s));
    utf_free(env, v, s);
    LOCK();
    if ((e = chan_find(CH_STRING, h, ch, copy != NULL)) != NULL) {
        free(e->s);
        e->s = copy;
        copy = NULL;
    }
    UNLOCK();
    free(copy);
}

JNIEXPORT jint JNICALL API(internalGetInputState)(JNIEnv *env, jclass c, jint h, jobject state)
{
    struct ctl_state s;
    trace("internalGetInputState(handle=%d)", h);
    if (!handle_ok(h) || !state)
        return -1;
    LOCK();
    s = g_state[h];
    UNLOCK();
    set_int_field(env, state, "buttons", s.buttons);
    set_float_field(env, state, "axes", s.axes, 6);
    set_float_field(env, state, "accelerometer", s.accel, 3);
    set_float_field(env, state, "gyroscope", s.gyro, 3);
    set_float_field(env, state, "position", s.pos, 3);
    set_float_field(env, state, "rotation", s.rot, 4);
    return 0;
}

/* Buttons and axes from the start of the buffer, rotation x,y,z,w from its last 16 bytes (the
 * HMD rotation listener sends 68 bytes with the quaternion at 52..67). */
JNIEXPORT jint JNICALL API(internalUpdateInputBuffer)(JNIEnv *env, jclass c, jint h, jbyteArray data,
                                                      jint off, jint len)
{
    jbyte head[28], tail[16];
    int k;
    trace("internalUpdateInputBuffer(handle=%d, offset=%d, len=%d)", h, off, len);
    if (!handle_ok(h) || len < STATE_BYTES || !range_ok(env, data, off, len))
        return -1;
    (*env)->GetByteArrayRegion(env, data, off, 28, head);
    (*env)->GetByteArrayRegion(env, data, off + len - 16, 16, tail);
    LOCK();
    g_state[h].buttons = (jint)rd_u32(head);
    for (k = 0; k < 6; k++)
        g_state[h].axes[k] = rd_f32(head + 4 + 4 * k);
    for (k = 0; k < 4; k++)
        g_state[h].rot[k] = rd_f32(tail + 4 * k);
    UNLOCK();
    return 0;
}

JNIEXPORT jint JNICALL API(internalSetTrackerPose)(JNIEnv *env, jclass c, jint h,
                                                   jfloat x, jfloat y, jfloat z)
{
    const jfloat v[3] = { x, y, z };
    trace("internalSetTrackerPose(handle=%d, x=%g, y=%g, z=%g)", h, x, y, z);
    return set_part(h, offsetof(struct ctl_state, pos), v, 3);
}

/* Looks up a static method of XDeviceApi; on failure clears the exception and returns NULL. */
static jmethodID api_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    jmethodID mid;
    *cls = (*env)->FindClass(env, XDEVICE_API);
    mid = *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
    if (!mid)
        (*env)->ExceptionClear(env);
    return mid;
}

/* Hands the message back to Java, as the engine does. An exception thrown there stays pending. */
JNIEXPORT jint JNICALL API(internalSendMessage)(JNIEnv *env, jclass c, jint h, jint msg, jint w, jint l)
{
    jclass cls;
    jmethodID mid = api_method(env, &cls, "sendDeviceMessage", "(IIII)I");
    jint r = -1;
    trace("internalSendMessage(handle=%d, msg=%d, wParam=%d, lParam=%d)", h, msg, w, l);
    if (mid)
        r = (*env)->CallStaticIntMethod(env, cls, mid, h, msg, w, l);
    if (cls)
        (*env)->DeleteLocalRef(env, cls);
    return r;
}

/* Reads the file in chunks: sendDfuMessage(h, read/size, 1) after each, then (h, 1, 2). An
 * unreadable file (or a read error) reports (h, 0, -1) and returns false. */
JNIEXPORT jboolean JNICALL API(internalProcessDfu)(JNIEnv *env, jclass c, jint h, jint type, jstring path)
{
    const char *p = utf(env, path);
    FILE *fp = p ? fopen(p, "rb") : NULL;
    char chunk[DFU_CHUNK];
    struct stat st;
    long long size = 0, done = 0;
    size_t n;
    int ok;
    jclass cls;
    jmethodID mid = api_method(env, &cls, "sendDfuMessage", "(IFI)V");

    trace("internalProcessDfu(handle=%d, type=%d, path=%s)", h, type, OR_NULL(p));
    utf_free(env, path, p);
    if (fp && fstat(fileno(fp), &st) == 0)
        size = st.st_size;
    while (fp && (n = fread(chunk, 1, sizeof chunk, fp)) > 0) {
        done += (long long)n;
        if (mid)
            (*env)->CallStaticVoidMethod(env, cls, mid, h,
                                         done < size ? (jfloat)((double)done / size) : 1.0f, 1);
        if ((*env)->ExceptionCheck(env))   /* the listener threw: stop and let it propagate */
            break;
    }
    ok = fp && !ferror(fp) && !(*env)->ExceptionCheck(env);
    if (fp)
        fclose(fp);
    if (mid && !(*env)->ExceptionCheck(env))
        (*env)->CallStaticVoidMethod(env, cls, mid, h, ok ? 1.0f : 0.0f, ok ? 2 : -1);
    if (cls)
        (*env)->DeleteLocalRef(env, cls);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL API(internalGetTickCount1us)(JNIEnv *env, jclass c)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    trace("internalGetTickCount1us()");
    return (jlong)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* Yaw in degrees about the vertical Y axis of q = (x, y, z, w); sets *ok to 0 for a bad array. */
static jfloat hmd_yaw(JNIEnv *env, jfloatArray q, int *ok)
{
    jfloat v[4];
    if (!(*ok = q && (*env)->GetArrayLength(env, q) >= 4))
        return 0.0f;
    (*env)->GetFloatArrayRegion(env, q, 0, 4, v);
    return (jfloat)(atan2(2.0 * (v[3] * v[1] + v[0] * v[2]), 1.0 - 2.0 * (v[0] * v[0] + v[1] * v[1]))
                    * 180.0 / M_PI);
}

JNIEXPORT jfloat JNICALL API(internalGetHmdYaw)(JNIEnv *env, jclass c, jfloatArray q)
{
    int ok;
    jfloat yaw = hmd_yaw(env, q, &ok);
    trace("internalGetHmdYaw() -> %g", yaw);
    return yaw;
}

JNIEXPORT jfloat JNICALL API(internalGetHmdYaw0)(JNIEnv *env, jclass c, jfloatArray q, jfloat yaw0)
{
    int ok;
    jfloat yaw = hmd_yaw(env, q, &ok);
    trace("internalGetHmdYaw0(yaw0=%g) -> %g", yaw0, ok ? yaw - yaw0 : 0.0f);
    return ok ? yaw - yaw0 : 0.0f;
}

/* ---- not available: -1 / false / "" / nothing, and no state changes ---- */

#define NA_INT(CLS, name, params, fmt, ...) \
    JNIEXPORT jint JNICALL CLS(name)(JNIEnv *env, jclass c, params) \
    { trace(#name "(" fmt ") -> -1 (not available)", __VA_ARGS__); return -1; }
#define NA_BOOL(CLS, name, params, fmt, ...) \
    JNIEXPORT jboolean JNICALL CLS(name)(JNIEnv *env, jclass c, params) \
    { trace(#name "(" fmt ") -> false (not available)", __VA_ARGS__); return JNI_FALSE; }
#define P(...) __VA_ARGS__
#define SET(o) ((o) ? "set" : "null")

NA_INT(API, internalGetInputState1, P(jint h, jobject state), "handle=%d", h)
NA_INT(API, internalResetInputState, P(jint h), "handle=%d", h)
NA_INT(API, internalUpdateInputState, P(jint h), "handle=%d", h)
NA_INT(API, internalUpdateChannelInputBuffer, P(jint h, jint sub, jbyteArray d, jint off, jint len),
       "handle=%d, subChannel=%d, offset=%d, len=%d", h, sub, off, len)
NA_INT(API, internalSendRecenterMessage, P(jint h, jfloat yaw, jint flags),
       "handle=%d, yaw=%g, flags=%d", h, yaw, flags)
NA_INT(API, internalGetHmdPredictionPosition, P(jfloatArray pos), "position=%s", SET(pos))
NA_INT(API, internalGetNodePosition, P(jint h, jint curve, jint node, jfloatArray pos),
       "handle=%d, curve=%d, nodeType=%d", h, curve, node)
NA_INT(API, internalGetNodePositionAndTime, P(jint h, jint curve, jint node, jfloatArray pos, jintArray t),
       "handle=%d, curve=%d, nodeType=%d", h, curve, node)
NA_BOOL(API, internalGetPredictionEvent, P(jint h, jlong ts, jobject event),
        "handle=%d, timeStamp=%lld", h, (long long)ts)
NA_BOOL(API, internalGetRecenterEvent, P(jobject param, jobject event), "param=%s", SET(param))
NA_BOOL(API, internalGetCalibrationResult, P(jint h, jobject result), "handle=%d", h)
NA_BOOL(API, internalSetHeadRotation, P(jfloatArray data), "data=%s", SET(data))
NA_BOOL(API, internalSetHmdRotationRawData, P(jobject frame), "frame=%s", SET(frame))
NA_BOOL(API, internalSetDecoderFeature, P(jint flag), "flag=0x%x", flag)
NA_BOOL(API, internalUnSetDecoderFeature, P(jint flag), "flag=0x%x", flag)

JNIEXPORT void JNICALL API(internalUserCallback)(JNIEnv *env, jclass c, jint h, jint type, jint v)
{
    trace("internalUserCallback(handle=%d, type=%d, value=%d) (not available)", h, type, v);
}

JNIEXPORT void JNICALL API(internalStartDataUpdateNotification)(JNIEnv *env, jclass c)
{
    trace("internalStartDataUpdateNotification() (not available)");
}

JNIEXPORT jstring JNICALL API(internalSyncGetUpdateInfo)(JNIEnv *env, jclass c)
{
    trace("internalSyncGetUpdateInfo() -> \"\" (not available)");
    return (*env)->NewStringUTF(env, "");
}

/* ================= DeviceConnection ================= */

JNIEXPORT jint JNICALL CONN(internalUpdateControllerButtons)(JNIEnv *env, jclass c, jint h, jint b)
{
    trace("internalUpdateControllerButtons(handle=%d, buttons=0x%x)", h, b);
    if (!handle_ok(h))
        return -1;
    LOCK();
    g_state[h].buttons = b;
    UNLOCK();
    return 0;
}

#define UPDATE3(name, part) \
    JNIEXPORT jint JNICALL CONN(name)(JNIEnv *env, jclass c, jint h, jfloat x, jfloat y, jfloat z) \
    { \
        const jfloat v[3] = { x, y, z }; \
        trace(#name "(handle=%d, x=%g, y=%g, z=%g)", h, x, y, z); \
        return set_part(h, offsetof(struct ctl_state, part), v, 3); \
    }

UPDATE3(internalUpdateControllerAccelerometer, accel)
UPDATE3(internalUpdateControllerGyroscope, gyro)
UPDATE3(internalUpdateControllerPosition, pos)

JNIEXPORT jint JNICALL CONN(internalUpdateControllerRotation)(JNIEnv *env, jclass c, jint h,
                                                              jfloat x, jfloat y, jfloat z, jfloat w)
{
    const jfloat v[4] = { x, y, z, w };
    trace("internalUpdateControllerRotation(handle=%d, x=%g, y=%g, z=%g, w=%g)", h, x, y, z, w);
    return set_part(h, offsetof(struct ctl_state, rot), v, 4);
}

NA_INT(CONN, internalUpdateAutoRecenter, P(jint h, jboolean enabled, jfloat radius),
       "handle=%d, enabled=%d, radius=%g", h, enabled, radius)
NA_INT(CONN, internalUpdateControllerState, P(jint h), "handle=%d", h)
NA_INT(CONN, internalUpdateControllerTouchpad, P(jint h, jint fingers, jboolean pressed, jfloat x, jfloat y),
       "handle=%d, fingerCount=%d, pressed=%d, x=%g, y=%g", h, fingers, pressed, x, y)
NA_INT(CONN, internalUpdateTrackingResult, P(jint h, jint blobs, jintArray ids, jfloatArray xys),
       "handle=%d, blobCount=%d", h, blobs)

/* ================= XDeviceDecoder ================= */

JNIEXPORT jint JNICALL DEC(decodeControllerState_101)(JNIEnv *env, jclass c, jbyteArray out,
                                                      jbyteArray buf, jint off, jint count)
{
    trace("decodeControllerState_01(offset=%d, count=%d)", off, count);
    return decode_to_bytes(env, out, buf, off, count);
}

JNIEXPORT jint JNICALL DEC(decodeControllerState_102Auto)(JNIEnv *env, jclass c, jint dev, jbyteArray out,
                                                          jbyteArray buf, jint off, jint count)
{
    trace("decodeControllerState_02Auto(deviceId=%d, offset=%d, count=%d)", dev, off, count);
    return decode_to_bytes(env, out, buf, off, count);
}

JNIEXPORT jint JNICALL DEC(decodeControllerState_103Daydream)(JNIEnv *env, jclass c, jint dev, jbyteArray out,
                                                              jbyteArray buf, jint off, jint count)
{
    trace("decodeControllerState_03Daydream(deviceId=%d, offset=%d, count=%d)", dev, off, count);
    return decode_to_bytes(env, out, buf, off, count);
}

JNIEXPORT jint JNICALL DEC(decodeControllerState)(JNIEnv *env, jclass c, jobject state, jint dev, jint type,
                                                  jbyteArray buf, jint off, jint count)
{
    jint buttons;
    jfloat axes[6];
    trace("decodeControllerState(deviceId=%d, type=%d, offset=%d, count=%d)", dev, type, off, count);
    if (!state || decode_packet(env, buf, off, count, &buttons, axes) < 0)
        return -1;
    set_int_field(env, state, "buttons", buttons);
    set_float_field(env, state, "axes", axes, 6);
    return 0;
}

/* ================= BlobApi ================= */

static jint g_events[EVENT_SLOTS];
static int g_ev_head, g_ev_count;   /* the oldest event is at g_ev_head */
static long long g_stream_bytes;

JNIEXPORT jint JNICALL BLOB(init)(JNIEnv *env, jclass c, jobject stream, jstring path)
{
    const char *p = getenv("XDEVICE_TRACE") ? utf(env, path) : NULL;
    trace("init(stream=%s, filePath=%s)", SET(stream), OR_NULL(p));
    utf_free(env, path, p);
    return 0;
}

JNIEXPORT void JNICALL BLOB(processBlob)(JNIEnv *env, jclass c) { trace("processBlob()"); }

JNIEXPORT void JNICALL BLOB(syncTime)(JNIEnv *env, jclass c) { trace("syncTime()"); }

/* Queues 0 (insert) for id 0, 1 (remove) for id 1, 2 (sleep) or 3 (wake up) for id 2 with
 * param != 0 or 0; other ids queue nothing. A full queue drops its oldest event. */
JNIEXPORT jboolean JNICALL BLOB(sendMsg)(JNIEnv *env, jclass c, jint id, jint param)
{
    jint ev;
    trace("sendMsg(msgID=%d, param=%d)", id, param);
    if (id == 0 || id == 1)
        ev = id;
    else if (id == 2)
        ev = param != 0 ? 2 : 3;
    else
        return JNI_FALSE;
    LOCK();
    if (g_ev_count == EVENT_SLOTS) {
        g_ev_head = (g_ev_head + 1) % EVENT_SLOTS;
        g_ev_count--;
    }
    g_events[(g_ev_head + g_ev_count++) % EVENT_SLOTS] = ev;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL BLOB(revMsg)(JNIEnv *env, jclass c)
{
    jint ev = -1;
    LOCK();
    if (g_ev_count > 0) {
        ev = g_events[g_ev_head];
        g_ev_head = (g_ev_head + 1) % EVENT_SLOTS;
        g_ev_count--;
    }
    UNLOCK();
    trace("revMsg() -> %d", ev);
    return ev;
}

/* Adds count to the bytes received and returns the total (capped at INT32_MAX); a null buffer
 * or a range outside it adds nothing and returns -1. */
JNIEXPORT jint JNICALL BLOB(pushStream)(JNIEnv *env, jclass c, jbyteArray buf, jint off, jint count)
{
    long long total;
    trace("pushStream(offset=%d, count=%d)", off, count);
    if (!range_ok(env, buf, off, count))
        return -1;
    LOCK();
    total = g_stream_bytes += count;
    UNLOCK();
    return total > INT32_MAX ? INT32_MAX : (jint)total;
}

JNIEXPORT jint JNICALL BLOB(getProductAttribute)(JNIEnv *env, jclass c, jint vid, jobject attr)
{
    trace("getProductAttribute(vid=0x%04x)", vid);
    if (vid != 0x1F3B || !attr)
        return -1;
    set_int_field(env, attr, "vid", 0x1F3B);
    set_int_field(env, attr, "pid", 0);
    set_int_field(env, attr, "packetSize", 64);
    set_int_field(env, attr, "reportSize", 64);
    return 0;
}
