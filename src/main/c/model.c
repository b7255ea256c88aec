/* Helpers shared by the app's JNI libraries. */
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "sleepsmart.h"

jlong sdg_date(jlong pillowStart) {
    if (pillowStart == 0) return 0;
    jlong evening = pillowStart - 12 * HOUR_MS;
    time_t seconds = (time_t) (evening / 1000 - (evening % 1000 < 0 ? 1 : 0));
    struct tm local;
    localtime_r(&seconds, &local);
    local.tm_hour = 0;
    local.tm_min = 0;
    local.tm_sec = 0;
    local.tm_isdst = -1;
    return (jlong) mktime(&local) * 1000;
}

DailySleepData *daily_new(void) {
    return calloc(1, sizeof(DailySleepData));
}

void daily_free(DailySleepData *d) {
    if (!d) return;
    free(d->pillowWakeDurations);
    free(d->sleepWakeDurations);
    free(d);
}

jlong *durations_copy(const jlong *from, int count) {
    if (count <= 0 || !from) return NULL;
    jlong *to = malloc(sizeof(jlong) * count);
    memcpy(to, from, sizeof(jlong) * count);
    return to;
}

void daily_copy(DailySleepData *to, const DailySleepData *from) {
    free(to->pillowWakeDurations);
    free(to->sleepWakeDurations);
    *to = *from;
    to->pillowWakeDurations = durations_copy(from->pillowWakeDurations, from->pillowWakeCount);
    to->sleepWakeDurations = durations_copy(from->sleepWakeDurations, from->sleepWakeCount);
}

char *string_copy(const char *s) {
    if (!s) return NULL;
    size_t n = strlen(s) + 1;
    char *c = malloc(n);
    memcpy(c, s, n);
    return c;
}

char *string_from_java(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *c = string_copy(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return c;
}

jstring string_to_java(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s ? s : "");
}
