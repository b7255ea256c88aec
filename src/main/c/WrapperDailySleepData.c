/*
 * JNI library of WrapperDailySleepData: one detected sleep. Its sleep date, sleep duration and
 * pillow-time duration follow from its times.
 */
#include <stdlib.h>

#include "sleepsmart.h"

#define D(h) ((DailySleepData *) (intptr_t) (h))
#define FN(name) JNI_FN(WrapperDailySleepData, name)

static void set_wakes(JNIEnv *env, int *count, jlong **durations, jint wakeCount, jlongArray array) {
    free(*durations);
    *durations = NULL;
    *count = wakeCount > 0 ? wakeCount : 0;
    if (*count == 0) return;
    *durations = calloc(*count, sizeof(jlong));
    if (array) {
        jsize length = (*env)->GetArrayLength(env, array);
        (*env)->GetLongArrayRegion(env, array, 0, length < *count ? length : *count, *durations);
    }
}

static jlong wake_at(int count, const jlong *durations, jint index) {
    return index >= 0 && index < count ? durations[index] : 0;
}

JNIEXPORT jlong JNICALL FN(ConstructDailySleepData)(JNIEnv *env, jobject thiz) { return (jlong) (intptr_t) daily_new(); }
JNIEXPORT void JNICALL FN(DestructDailySleepData)(JNIEnv *env, jobject thiz, jlong h) { daily_free(D(h)); }

JNIEXPORT void JNICALL FN(SetPillowMotionScore)(JNIEnv *env, jobject thiz, jlong h, jdouble score) { D(h)->pillowMotionScore = score; }

JNIEXPORT void JNICALL FN(SetPillowWakeMetrics)(JNIEnv *env, jobject thiz, jlong h, jint wakeCount, jlongArray durations) {
    set_wakes(env, &D(h)->pillowWakeCount, &D(h)->pillowWakeDurations, wakeCount, durations);
}

JNIEXPORT void JNICALL FN(SetPillowTimeStartAndEnd)(JNIEnv *env, jobject thiz, jlong h, jlong start, jlong end) {
    D(h)->pillowStart = start;
    D(h)->pillowEnd = end;
}

JNIEXPORT void JNICALL FN(SetSleepMotionScore)(JNIEnv *env, jobject thiz, jlong h, jdouble score) { D(h)->sleepMotionScore = score; }

JNIEXPORT void JNICALL FN(SetSleepWakeMetrics)(JNIEnv *env, jobject thiz, jlong h, jint wakeCount, jlongArray durations) {
    set_wakes(env, &D(h)->sleepWakeCount, &D(h)->sleepWakeDurations, wakeCount, durations);
}

JNIEXPORT void JNICALL FN(SetSleepTimeStartAndEnd)(JNIEnv *env, jobject thiz, jlong h, jlong start, jlong end) {
    D(h)->sleepStart = start;
    D(h)->sleepEnd = end;
}

JNIEXPORT void JNICALL FN(SetSleepTimeTotal)(JNIEnv *env, jobject thiz, jlong h, jlong total) { D(h)->sleepTotal = total; }

JNIEXPORT void JNICALL FN(SetTimeOfHeadOnPillowAndNot)(JNIEnv *env, jobject thiz, jlong h, jlong on, jlong off) {
    D(h)->headOn = on;
    D(h)->headOff = off;
}

JNIEXPORT jlong JNICALL FN(GetPillowTimeStart)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->pillowStart; }
JNIEXPORT jlong JNICALL FN(GetPillowTimeEnd)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->pillowEnd; }
JNIEXPORT jlong JNICALL FN(GetTimeOfHeadOnPillow)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->headOn; }
JNIEXPORT jlong JNICALL FN(GetTimeOfHeadNotOnPillow)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->headOff; }
JNIEXPORT jint JNICALL FN(GetWakeCountPillow)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->pillowWakeCount; }

JNIEXPORT jlong JNICALL FN(GetWakeDurationPillow)(JNIEnv *env, jobject thiz, jlong h, jint index) {
    return wake_at(D(h)->pillowWakeCount, D(h)->pillowWakeDurations, index);
}

JNIEXPORT jlong JNICALL FN(GetSleepTimeStart)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->sleepStart; }
JNIEXPORT jlong JNICALL FN(GetSleepTimeEnd)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->sleepEnd; }
JNIEXPORT jlong JNICALL FN(GetSleepTimeTotal)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->sleepTotal; }
JNIEXPORT jlong JNICALL FN(GetSleepDuration)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->sleepEnd - D(h)->sleepStart; }
JNIEXPORT jdouble JNICALL FN(GetSleepMotionScore)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->sleepMotionScore; }
JNIEXPORT jint JNICALL FN(GetWakeCountSleep)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->sleepWakeCount; }

JNIEXPORT jlong JNICALL FN(GetWakeDurationSleep)(JNIEnv *env, jobject thiz, jlong h, jint index) {
    return wake_at(D(h)->sleepWakeCount, D(h)->sleepWakeDurations, index);
}

JNIEXPORT jlong JNICALL FN(GetSDGDate)(JNIEnv *env, jobject thiz, jlong h) { return sdg_date(D(h)->pillowStart); }
JNIEXPORT jlong JNICALL FN(GetPillowTimeDuration)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->pillowEnd - D(h)->pillowStart; }
JNIEXPORT jdouble JNICALL FN(GetPillowMotionScore)(JNIEnv *env, jobject thiz, jlong h) { return D(h)->pillowMotionScore; }
