/*
 * Stand-in for the core's native library: only FR.se and FR.dc of com.misarel.everisk.util.FR.
 * Built by the pom (maven-antrun) with gcc into target/libfr.so; test use only.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* FR.se(String path): true when the file exists. */
JNIEXPORT jboolean JNICALL
Java_com_misarel_everisk_util_FR_se(JNIEnv *env, jclass clazz, jstring path)
{
    const char *cpath;
    int exists;

    (void) clazz;
    if (path == NULL) {
        return JNI_FALSE;
    }
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        return JNI_FALSE;
    }
    exists = access(cpath, F_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return exists ? JNI_TRUE : JNI_FALSE;
}

/* FR.dc(): true when a tracer is attached (TracerPid of /proc/self/status is not 0). */
JNIEXPORT jboolean JNICALL
Java_com_misarel_everisk_util_FR_dc(JNIEnv *env, jclass clazz)
{
    char line[256];
    long tracer = 0;
    FILE *status;

    (void) env;
    (void) clazz;
    status = fopen("/proc/self/status", "r");
    if (status == NULL) {
        return JNI_FALSE;
    }
    while (fgets(line, sizeof(line), status) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            tracer = strtol(line + 10, NULL, 10);
            break;
        }
    }
    fclose(status);
    return tracer != 0 ? JNI_TRUE : JNI_FALSE;
}
