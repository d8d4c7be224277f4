/*
 * Stand-in for the device's graphics buffers (the NDK's AHardwareBuffer calls) on the host. Each
 * Java HardwareBuffer gets host memory sized from the Java object (getWidth, getHeight,
 * getFormat), found again by object identity, and freed once the object has been collected.
 * BitmapStandIn (stubs/java/com/android/hbmsvmanager/host) reads that memory back through
 * pixels(), as the graphics stack wraps a buffer in a bitmap on a device.
 */
#include <android/hardware_buffer_jni.h>
#include <pthread.h>
#include <stdlib.h>

struct AHardwareBuffer {
    jweak object;
    AHardwareBuffer_Desc desc;
    uint8_t *pixels;
    struct AHardwareBuffer *next;
};

static struct AHardwareBuffer *sBuffers;
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

static jint callIntMethod(JNIEnv *env, jobject object, const char *name) {
    jclass clazz = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, clazz, name, "()I");
    return method == NULL ? 0 : (*env)->CallIntMethod(env, object, method);
}

/* The memory of the Java object, or NULL; frees that of collected objects. Holds sLock. */
static struct AHardwareBuffer *find(JNIEnv *env, jobject hardwareBufferObj) {
    struct AHardwareBuffer **link = &sBuffers;
    struct AHardwareBuffer *found = NULL;
    while (*link != NULL) {
        struct AHardwareBuffer *buffer = *link;
        if ((*env)->IsSameObject(env, buffer->object, NULL)) {
            *link = buffer->next;
            (*env)->DeleteWeakGlobalRef(env, buffer->object);
            free(buffer->pixels);
            free(buffer);
            continue;
        }
        if ((*env)->IsSameObject(env, buffer->object, hardwareBufferObj)) {
            found = buffer;
        }
        link = &buffer->next;
    }
    return found;
}

AHardwareBuffer *AHardwareBuffer_fromHardwareBuffer(JNIEnv *env, jobject hardwareBufferObj) {
    if (hardwareBufferObj == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&sLock);
    struct AHardwareBuffer *found = find(env, hardwareBufferObj);
    if (found == NULL) {
        jint width = callIntMethod(env, hardwareBufferObj, "getWidth");
        jint height = callIntMethod(env, hardwareBufferObj, "getHeight");
        found = calloc(1, sizeof(*found));
        if (found != NULL && width > 0 && height > 0) {
            found->desc.width = (uint32_t) width;
            found->desc.height = (uint32_t) height;
            found->desc.layers = 1;
            found->desc.format = (uint32_t) callIntMethod(env, hardwareBufferObj, "getFormat");
            found->desc.stride = (uint32_t) width;
            found->pixels = calloc((size_t) width * height, 4);
        }
        if (found == NULL || found->pixels == NULL) {
            free(found);
            found = NULL;
        } else {
            found->object = (*env)->NewWeakGlobalRef(env, hardwareBufferObj);
            found->next = sBuffers;
            sBuffers = found;
        }
    }
    pthread_mutex_unlock(&sLock);
    return found;
}

void AHardwareBuffer_describe(const AHardwareBuffer *buffer, AHardwareBuffer_Desc *outDesc) {
    *outDesc = buffer->desc;
}

int AHardwareBuffer_lock(AHardwareBuffer *buffer, uint64_t usage, int32_t fence, const ARect *rect,
        void **outVirtualAddress) {
    (void) usage;
    (void) fence;
    (void) rect;
    *outVirtualAddress = buffer->pixels;
    return 0;
}

int AHardwareBuffer_unlock(AHardwareBuffer *buffer, int32_t *fence) {
    (void) buffer;
    if (fence != NULL) {
        *fence = -1;
    }
    return 0;
}

/* A copy of the buffer's RGBA_8888 bytes, or null when no memory is held for it. */
JNIEXPORT jbyteArray JNICALL Java_com_android_hbmsvmanager_host_BitmapStandIn_pixels(
        JNIEnv *env, jclass clazz, jobject hardwareBufferObj) {
    (void) clazz;
    jbyteArray pixels = NULL;
    pthread_mutex_lock(&sLock);
    struct AHardwareBuffer *buffer = hardwareBufferObj == NULL ? NULL : find(env, hardwareBufferObj);
    if (buffer != NULL) {
        jsize size = (jsize) ((size_t) buffer->desc.stride * buffer->desc.height * 4);
        pixels = (*env)->NewByteArray(env, size);
        if (pixels != NULL) {
            (*env)->SetByteArrayRegion(env, pixels, 0, size, (const jbyte *) buffer->pixels);
        }
    }
    pthread_mutex_unlock(&sLock);
    return pixels;
}
