/*
 * JNI library of WrapperSoundAnalyzer: the average sound level of one sleep from the minute
 * levels recorded between its pillow times. Each result is a new record that the analyzer keeps
 * until it is destroyed.
 */
#include <stdlib.h>

#include "sleepsmart.h"

typedef struct {
    double average;
    int count;
    SoundData **results;
} SoundAnalyzer;

#define A(h) ((SoundAnalyzer *) (intptr_t) (h))
#define FN(name) JNI_FN(WrapperSoundAnalyzer, name)

JNIEXPORT jlong JNICALL FN(ConstructSoundAnalyzer)(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(SoundAnalyzer));
}

JNIEXPORT void JNICALL FN(DestructSoundAnalyzer)(JNIEnv *env, jobject thiz, jlong h) {
    if (!h) return;
    for (int i = 0; i < A(h)->count; i++) free(A(h)->results[i]);
    free(A(h)->results);
    free(A(h));
}

JNIEXPORT jint JNICALL FN(Analyze)(JNIEnv *env, jobject thiz, jlong h, jlongArray timeArray, jdoubleArray levelArray,
                                   jdoubleArray maxArray, jint n, jlong sleepStart, jlong sleepEnd) {
    if (n <= 0) return -1;
    jlong *time = (*env)->GetLongArrayElements(env, timeArray, NULL);
    jdouble *level = (*env)->GetDoubleArrayElements(env, levelArray, NULL);
    double sum = 0;
    int minutes = 0;
    for (int i = 0; i < n; i++) {
        if (time[i] < sleepStart || time[i] > sleepEnd) continue;
        sum += level[i];
        minutes++;
    }
    (*env)->ReleaseDoubleArrayElements(env, levelArray, level, JNI_ABORT);
    (*env)->ReleaseLongArrayElements(env, timeArray, time, JNI_ABORT);
    if (minutes == 0) return -1;

    SoundAnalyzer *a = A(h);
    SoundData *result = malloc(sizeof(SoundData));
    result->averageSoundDecibel = sum / minutes;
    result->sdgDate = sdg_date(sleepStart);
    a->average = result->averageSoundDecibel;
    a->results = realloc(a->results, sizeof(SoundData *) * (a->count + 1));
    a->results[a->count++] = result;
    return 1;
}

JNIEXPORT jlong JNICALL FN(GetSoundData)(JNIEnv *env, jobject thiz, jlong h) {
    return A(h)->count ? (jlong) (intptr_t) A(h)->results[A(h)->count - 1] : 0;
}

JNIEXPORT jdouble JNICALL FN(GetAverageSoundDecibel)(JNIEnv *env, jobject thiz, jlong h) { return A(h)->average; }
