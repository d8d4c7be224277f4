/*
 * Stand-in for the NDK's <android/hardware_buffer_jni.h> on the host.
 */
#ifndef HBMSV_STUB_ANDROID_HARDWARE_BUFFER_JNI_H
#define HBMSV_STUB_ANDROID_HARDWARE_BUFFER_JNI_H

#include <android/hardware_buffer.h>
#include <jni.h>

AHardwareBuffer *AHardwareBuffer_fromHardwareBuffer(JNIEnv *env, jobject hardwareBufferObj);

#endif
