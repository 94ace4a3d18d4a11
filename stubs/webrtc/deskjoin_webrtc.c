/*
 * Stand-in for the deskjoin_webrtc JNI library, which the app builds on libdatachannel (WebRTC:
 * ICE, DTLS-SRTP, RTP depacketising, a data channel); none of that is served here. It implements
 * WebRTCMediaReceiver's native methods over a plain local TCP socket to the desktop stand-in.
 *
 * Signalling: the desktop's Offer SDP carries "a=x-deskjoin-port:<port>", where it listens on
 * the control connection's remote address; the answer names the codec. Framing on the socket,
 * both ways: one kind byte, a 32-bit big-endian length, the body.
 *   'V' desktop -> app: key flag (1 byte), RTP timestamp (8 bytes BE), parameter set length
 *       (4 bytes BE), the parameter sets, then the rest of the access unit.
 *   'M' both ways: an RTP auxiliary message (cursor data in, pointer input out).
 *   'K' app -> desktop: a key frame request, empty body.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct {
    jobject receiver;
    char codec[16];
    char local[128];
    char remote[128];
    int port;
    int fd;
    int reading;
    int closing;
    int waiting;
    int free_on_exit;
    pthread_t reader;
    pthread_mutex_t write_lock;
} link_t;

static JavaVM *vm;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    (void) reserved;
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void copy_string(JNIEnv *env, jstring text, char *target, size_t size) {
    const char *chars = text == NULL ? "" : (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(target, size, "%s", chars);
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, text, chars);
}

static int read_fully(int fd, void *buffer, size_t size) {
    size_t done = 0;
    while (done < size) {
        ssize_t count = read(fd, (char *) buffer + done, size - done);
        if (count <= 0) return -1;
        done += (size_t) count;
    }
    return 0;
}

static int write_frame(link_t *link, char kind, const void *body, uint32_t size) {
    unsigned char header[5] = {(unsigned char) kind, size >> 24, size >> 16, size >> 8, size};
    int ok;
    pthread_mutex_lock(&link->write_lock);
    ok = link->fd >= 0 && write(link->fd, header, 5) == 5
         && (size == 0 || write(link->fd, body, size) == (ssize_t) size);
    pthread_mutex_unlock(&link->write_lock);
    return ok;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *data, uint32_t size) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, (const jbyte *) data);
    return array;
}

static uint32_t be32(const unsigned char *data) {
    return (uint32_t) data[0] << 24 | (uint32_t) data[1] << 16 | (uint32_t) data[2] << 8 | data[3];
}

static void release_link(JNIEnv *env, link_t *link) {
    if (link->fd >= 0) close(link->fd);
    (*env)->DeleteGlobalRef(env, link->receiver);
    pthread_mutex_destroy(&link->write_lock);
    free(link);
}

/* Delivers what the desktop sends until the link ends; a loss not caused by close is a failure. */
static void *read_link(void *argument) {
    link_t *link = argument;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jclass type = (*env)->GetObjectClass(env, link->receiver);
    jmethodID on_video = (*env)->GetMethodID(env, type, "onNativeVideo", "([B[BJZ)V");
    jmethodID on_mouse = (*env)->GetMethodID(env, type, "onNativeMouse", "([B)V");
    jmethodID on_failure = (*env)->GetMethodID(env, type, "onNativeFailure", "(Ljava/lang/String;)V");
    unsigned char header[5];
    while (read_fully(link->fd, header, 5) == 0) {
        uint32_t size = be32(header + 1);
        unsigned char *body = malloc(size > 0 ? size : 1);
        if (body == NULL || read_fully(link->fd, body, size) != 0) {
            free(body);
            break;
        }
        if (header[0] == 'V' && size >= 13 && be32(body + 9) <= size - 13) {
            uint32_t sets = be32(body + 9);
            int64_t timestamp = 0;
            for (int index = 1; index < 9; index++) timestamp = timestamp << 8 | body[index];
            jbyteArray parameter_sets = sets == 0 ? NULL : bytes(env, body + 13, sets);
            jbyteArray payload = bytes(env, body + 13 + sets, size - 13 - sets);
            (*env)->CallVoidMethod(env, link->receiver, on_video, payload, parameter_sets,
                                   (jlong) timestamp, body[0] ? JNI_TRUE : JNI_FALSE);
            (*env)->DeleteLocalRef(env, payload);
            if (parameter_sets != NULL) (*env)->DeleteLocalRef(env, parameter_sets);
        } else if (header[0] == 'M') {
            jbyteArray message = bytes(env, body, size);
            (*env)->CallVoidMethod(env, link->receiver, on_mouse, message);
            (*env)->DeleteLocalRef(env, message);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        free(body);
    }
    if (!link->closing) {
        jstring reason = (*env)->NewStringUTF(env, "RTP link lost");
        (*env)->CallVoidMethod(env, link->receiver, on_failure, reason);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    if (link->free_on_exit) release_link(env, link);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_net_tellatia_deskjoinscreen_WebRTCMediaReceiver_nativeCreate(
        JNIEnv *env, jobject self, jstring codec, jstring local, jstring remote, jint interface_index) {
    (void) interface_index;
    link_t *link = calloc(1, sizeof(link_t));
    if (link == NULL) return 0;
    link->receiver = (*env)->NewGlobalRef(env, self);
    link->fd = -1;
    pthread_mutex_init(&link->write_lock, NULL);
    copy_string(env, codec, link->codec, sizeof link->codec);
    copy_string(env, local, link->local, sizeof link->local);
    copy_string(env, remote, link->remote, sizeof link->remote);
    return (jlong) (intptr_t) link;
}

JNIEXPORT jstring JNICALL Java_net_tellatia_deskjoinscreen_WebRTCMediaReceiver_nativeAnswerOffer(
        JNIEnv *env, jclass type, jlong handle, jstring offer) {
    (void) type;
    link_t *link = (link_t *) (intptr_t) handle;
    char text[4096];
    copy_string(env, offer, text, sizeof text);
    const char *port = strstr(text, "a=x-deskjoin-port:");
    if (port == NULL || (link->port = atoi(port + strlen("a=x-deskjoin-port:"))) <= 0) return NULL;
    char answer[512];
    snprintf(answer, sizeof answer, "v=0\r\ns=deskjoin-receiver\r\na=x-deskjoin-codec:%s\r\n"
             "a=x-deskjoin-host:%s\r\n", link->codec, link->local);
    return (*env)->NewStringUTF(env, answer);
}

/* Connects to the desktop; a close meanwhile aborts the connect and leaves the freeing to this wait. */
JNIEXPORT jboolean JNICALL Java_net_tellatia_deskjoinscreen_WebRTCMediaReceiver_nativeWaitUntilReady(
        JNIEnv *env, jclass type, jlong handle) {
    (void) type;
    link_t *link = (link_t *) (intptr_t) handle;
    char port[16];
    struct addrinfo hints = {0}, *addresses = NULL;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof port, "%d", link->port);
    if (getaddrinfo(link->remote, port, &hints, &addresses) != 0) return JNI_FALSE;
    pthread_mutex_lock(&link->write_lock);
    link->fd = socket(addresses->ai_family, SOCK_STREAM, 0);
    link->waiting = 1;
    pthread_mutex_unlock(&link->write_lock);
    int ok = link->fd >= 0 && connect(link->fd, addresses->ai_addr, addresses->ai_addrlen) == 0;
    freeaddrinfo(addresses);
    pthread_mutex_lock(&link->write_lock);
    link->waiting = 0;
    if (!ok && link->fd >= 0) {
        close(link->fd);
        link->fd = -1;
    }
    int closed = link->free_on_exit;
    pthread_mutex_unlock(&link->write_lock);
    if (closed) release_link(env, link);
    return ok && !closed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_net_tellatia_deskjoinscreen_WebRTCMediaReceiver_nativeActivate(
        JNIEnv *env, jclass type, jlong handle) {
    (void) env;
    (void) type;
    link_t *link = (link_t *) (intptr_t) handle;
    if (link->fd >= 0 && !link->reading) {
        link->reading = pthread_create(&link->reader, NULL, read_link, link) == 0;
    }
}

JNIEXPORT jboolean JNICALL Java_net_tellatia_deskjoinscreen_WebRTCMediaReceiver_nativeSendMouse(
        JNIEnv *env, jclass type, jlong handle, jbyteArray payload, jboolean reliable) {
    (void) type;
    (void) reliable;
    link_t *link = (link_t *) (intptr_t) handle;
    jsize size = (*env)->GetArrayLength(env, payload);
    jbyte *data = (*env)->GetByteArrayElements(env, payload, NULL);
    int ok = write_frame(link, 'M', data, (uint32_t) size);
    (*env)->ReleaseByteArrayElements(env, payload, data, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_net_tellatia_deskjoinscreen_WebRTCMediaReceiver_nativeRequestKeyFrame(
        JNIEnv *env, jclass type, jlong handle) {
    (void) env;
    (void) type;
    write_frame((link_t *) (intptr_t) handle, 'K', NULL, 0);
}

/* Ends the link; when a wait is under way, or the reader itself closes (from a failure callback),
 * that one frees it on its way out. */
JNIEXPORT void JNICALL Java_net_tellatia_deskjoinscreen_WebRTCMediaReceiver_nativeClose(
        JNIEnv *env, jclass type, jlong handle) {
    (void) type;
    link_t *link = (link_t *) (intptr_t) handle;
    pthread_mutex_lock(&link->write_lock);
    link->closing = 1;
    if (link->fd >= 0) shutdown(link->fd, SHUT_RDWR);
    int waiting = link->free_on_exit = link->waiting;
    pthread_mutex_unlock(&link->write_lock);
    if (waiting) return;
    if (link->reading && pthread_equal(pthread_self(), link->reader)) {
        pthread_detach(link->reader);
        link->free_on_exit = 1;
        return;
    }
    if (link->reading) pthread_join(link->reader, NULL);
    release_link(env, link);
}
