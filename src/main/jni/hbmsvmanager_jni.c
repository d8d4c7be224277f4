/*
 * libhbmsvmanager_jni: reads a calibrated compensation image into a HardwareBuffer.
 */
#include <android/hardware_buffer.h>
#include <android/hardware_buffer_jni.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <sys/stat.h>

#define BYTES_PER_PIXEL 4

/*
 * Fills the buffer from the named file, which must hold exactly width x height x 4 bytes of
 * RGBA_8888. Returns 0 on success and non-zero on any failure.
 */
JNIEXPORT jint JNICALL Java_com_android_hbmsvmanager_HbmSvManager_readCompensationImage(
        JNIEnv *env, jobject thiz, jobject hardwareBuffer, jstring fileName) {
    (void) thiz;
    if (hardwareBuffer == NULL || fileName == NULL) {
        return -1;
    }
    AHardwareBuffer *buffer = AHardwareBuffer_fromHardwareBuffer(env, hardwareBuffer);
    if (buffer == NULL) {
        return -2;
    }
    AHardwareBuffer_Desc desc;
    AHardwareBuffer_describe(buffer, &desc);
    if (desc.format != AHARDWAREBUFFER_FORMAT_R8G8B8A8_UNORM) {
        return -3;
    }

    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    if (path == NULL) {
        return -4;
    }
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (file == NULL) {
        return -5;
    }

    int result = 0;
    size_t rowBytes = (size_t) desc.width * BYTES_PER_PIXEL;
    struct stat st;
    if (fstat(fileno(file), &st) != 0 || (uint64_t) st.st_size != (uint64_t) rowBytes * desc.height) {
        result = -6;
    } else {
        void *pixels = NULL;
        if (AHardwareBuffer_lock(buffer, AHARDWAREBUFFER_USAGE_CPU_WRITE_RARELY, -1, NULL,
                &pixels) != 0 || pixels == NULL) {
            result = -7;
        } else {
            // Rows in the buffer are stride pixels apart.
            for (uint32_t row = 0; row < desc.height; row++) {
                uint8_t *dst = (uint8_t *) pixels + (size_t) row * desc.stride * BYTES_PER_PIXEL;
                if (fread(dst, 1, rowBytes, file) != rowBytes) {
                    result = -8;
                    break;
                }
            }
            AHardwareBuffer_unlock(buffer, NULL);
        }
    }
    fclose(file);
    return result;
}
