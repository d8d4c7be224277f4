/*
 * Stand-in for the NDK's <android/hardware_buffer.h> on the host: only what libhbmsvmanager_jni
 * calls. The functions are implemented in stubs/jni/hardware_buffer_stub.c over host memory.
 */
#ifndef HBMSV_STUB_ANDROID_HARDWARE_BUFFER_H
#define HBMSV_STUB_ANDROID_HARDWARE_BUFFER_H

#include <stdint.h>

typedef struct AHardwareBuffer AHardwareBuffer;

typedef struct ARect {
    int32_t left;
    int32_t top;
    int32_t right;
    int32_t bottom;
} ARect;

typedef struct AHardwareBuffer_Desc {
    uint32_t width;
    uint32_t height;
    uint32_t layers;
    uint32_t format;
    uint64_t usage;
    uint32_t stride;
    uint32_t rfu0;
    uint64_t rfu1;
} AHardwareBuffer_Desc;

enum {
    AHARDWAREBUFFER_FORMAT_R8G8B8A8_UNORM = 1,
};

enum {
    AHARDWAREBUFFER_USAGE_CPU_WRITE_RARELY = 2UL << 4,
};

void AHardwareBuffer_describe(const AHardwareBuffer *buffer, AHardwareBuffer_Desc *outDesc);
int AHardwareBuffer_lock(AHardwareBuffer *buffer, uint64_t usage, int32_t fence, const ARect *rect,
        void **outVirtualAddress);
int AHardwareBuffer_unlock(AHardwareBuffer *buffer, int32_t *fence);

#endif
