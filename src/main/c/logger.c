/* The native log behind com.torrono.tv.lib.plugin.log.Logger: one file opened at init, appended to
 * by write, read whole by read, emptied and closed by clear. The handle is the FILE pointer. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <unistd.h>

JNIEXPORT jlong JNICALL Java_com_torrono_tv_lib_plugin_log_Logger_native_1init(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "a+");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f == NULL ? -1 : (jlong) (intptr_t) f;
}

JNIEXPORT void JNICALL Java_com_torrono_tv_lib_plugin_log_Logger_native_1write(JNIEnv *env, jclass cls, jlong handle, jstring msg) {
    FILE *f = (FILE *) (intptr_t) handle;
    const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
    fseek(f, 0, SEEK_END);
    fputs(m, f);
    fflush(f);
    (*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT jstring JNICALL Java_com_torrono_tv_lib_plugin_log_Logger_native_1read(JNIEnv *env, jclass cls, jlong handle) {
    FILE *f = (FILE *) (intptr_t) handle;
    fflush(f);
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    char *buf = malloc(size + 1);
    fseek(f, 0, SEEK_SET);
    size_t n = fread(buf, 1, size, f);
    buf[n] = 0;
    jstring text = (*env)->NewStringUTF(env, buf);
    free(buf);
    return text;
}

JNIEXPORT void JNICALL Java_com_torrono_tv_lib_plugin_log_Logger_native_1clear(JNIEnv *env, jclass cls, jlong handle) {
    FILE *f = (FILE *) (intptr_t) handle;
    if (ftruncate(fileno(f), 0) != 0) perror("logger");
    fclose(f);
}
