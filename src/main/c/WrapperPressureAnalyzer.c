/*
 * JNI library of WrapperPressureAnalyzer: finds each sleep in a stretch of pillow minutes.
 *
 * Every sample is one minute: the air pressure in the pillow (4096 counts per hPa) and its
 * peak-to-peak movement in the same counts. The head is on the pillow while the pressure stands
 * clearly above the empty pillow's; a sleep runs from the head going on to its last going off,
 * with absences out of bed under an hour inside it. Asleep is lying still, from the first still
 * stretch to the last.
 */
#include <stdlib.h>
#include <string.h>

#include "sleepsmart.h"

#define ON_PILLOW_COUNTS (2 * 4096)      /* head load above the empty pillow: 2 hPa */
#define STILL_COUNTS (4096 + 2048)       /* movement under 1.5 hPa is lying still */
#define MOTION_SCALE (2 * 4096)          /* movement at which the calm score reaches 0 */
#define MIN_ON_MINUTES 60                /* a sleep needs an hour on the pillow */
#define MAX_OUT_OF_BED_MINUTES 60        /* a longer absence ends the sleep */
#define MAX_SAMPLE_GAP_MS (5 * MINUTE_MS) /* missing data also ends it */
#define SLEEP_ONSET_MINUTES 10           /* still this long is asleep */
#define MIN_WAKE_MINUTES 4               /* restless or away this long in sleep is a wake-up */

typedef struct {
    jlong wakeTime, idealSleepAmount;
    int count;
    DailySleepData **sleeps;
} PressureAnalyzer;

#define A(h) ((PressureAnalyzer *) (intptr_t) (h))
#define FN(name) JNI_FN(WrapperPressureAnalyzer, name)

static void clear_sleeps(PressureAnalyzer *a) {
    for (int i = 0; i < a->count; i++) daily_free(a->sleeps[i]);
    free(a->sleeps);
    a->sleeps = NULL;
    a->count = 0;
}

static int compare_ints(const void *x, const void *y) {
    jint a = *(const jint *) x, b = *(const jint *) y;
    return (a > b) - (a < b);
}

/* 100 for a pillow that never moved, 0 when it moved by MOTION_SCALE or more every minute. */
static double calm_score(const jint *zone, const unsigned char *use, int from, int to) {
    double sum = 0;
    int n = 0;
    for (int i = from; i <= to; i++) {
        double m = use[i] ? (zone[i] < MOTION_SCALE ? zone[i] : MOTION_SCALE) : MOTION_SCALE;
        sum += m / MOTION_SCALE;
        n++;
    }
    return n ? 100.0 * (1.0 - sum / n) : 0;
}

/* Runs of minutes in [from, to] where flag is 0, at least minLength long: count and durations. */
static int gaps(const unsigned char *flag, int from, int to, int minLength, jlong **durations, jlong *totalMs) {
    int count = 0, run = 0;
    *durations = NULL;
    *totalMs = 0;
    for (int i = from; i <= to + 1; i++) {
        if (i <= to && !flag[i]) {
            run++;
            continue;
        }
        if (run >= minLength) {
            *durations = realloc(*durations, sizeof(jlong) * (count + 1));
            (*durations)[count++] = run * MINUTE_MS;
            *totalMs += run * MINUTE_MS;
        }
        run = 0;
    }
    return count;
}

static void add_sleep(PressureAnalyzer *a, const jlong *time, const jint *zone, const unsigned char *on,
                      const unsigned char *still, int s, int e) {
    int onMinutes = 0;
    for (int i = s; i <= e; i++) onMinutes += on[i];
    if (onMinutes < MIN_ON_MINUTES) return;

    int onset = -1, last = -1;
    for (int i = s, run = 0; i <= e; i++) {
        run = still[i] ? run + 1 : 0;
        if (run == SLEEP_ONSET_MINUTES) {
            if (onset < 0) onset = i - SLEEP_ONSET_MINUTES + 1;
            last = i;
        } else if (run > SLEEP_ONSET_MINUTES) {
            last = i;
        }
    }
    if (onset < 0) return;

    DailySleepData *d = daily_new();
    jlong absentMs, awakeMs;
    d->pillowStart = time[s];
    d->pillowEnd = time[e] + MINUTE_MS;
    d->headOn = onMinutes * MINUTE_MS;
    d->headOff = (e - s + 1 - onMinutes) * MINUTE_MS;
    d->pillowWakeCount = gaps(on, s, e, 1, &d->pillowWakeDurations, &absentMs);
    d->pillowMotionScore = calm_score(zone, on, s, e);
    d->sleepStart = time[onset];
    d->sleepEnd = time[last] + MINUTE_MS;
    d->sleepWakeCount = gaps(still, onset, last, MIN_WAKE_MINUTES, &d->sleepWakeDurations, &awakeMs);
    d->sleepTotal = d->sleepEnd - d->sleepStart - awakeMs;
    d->sleepMotionScore = calm_score(zone, on, onset, last);

    a->sleeps = realloc(a->sleeps, sizeof(DailySleepData *) * (a->count + 1));
    a->sleeps[a->count++] = d;
}

JNIEXPORT jlong JNICALL FN(ConstructPressureAnalyzer)(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(PressureAnalyzer));
}

JNIEXPORT void JNICALL FN(DestructPressureAnalyzer)(JNIEnv *env, jobject thiz, jlong h) {
    if (!h) return;
    clear_sleeps(A(h));
    free(A(h));
}

JNIEXPORT jint JNICALL FN(SleepCount)(JNIEnv *env, jobject thiz, jlong h) { return A(h)->count; }

JNIEXPORT jlong JNICALL FN(GetDailySleepData)(JNIEnv *env, jobject thiz, jlong h, jint index) {
    return index >= 0 && index < A(h)->count ? (jlong) (intptr_t) A(h)->sleeps[index] : 0;
}

/* The wake-up time (ms since midnight) and the ideal amount of sleep (ms) of the user. */
JNIEXPORT void JNICALL FN(SetIdealSleepMetrics)(JNIEnv *env, jobject thiz, jlong h, jlong wakeTime, jlong amount) {
    A(h)->wakeTime = wakeTime;
    A(h)->idealSleepAmount = amount;
}

JNIEXPORT jint JNICALL FN(Analyze)(JNIEnv *env, jobject thiz, jlong h, jlongArray timeArray, jintArray pressureArray,
                                   jintArray zoneArray, jint n) {
    PressureAnalyzer *a = A(h);
    clear_sleeps(a);
    if (n <= 0) return -1;

    jlong *time = malloc(sizeof(jlong) * n);
    jint *pressure = malloc(sizeof(jint) * n);
    jint *zone = malloc(sizeof(jint) * n);
    jint *sorted = malloc(sizeof(jint) * n);
    unsigned char *on = malloc(n), *still = malloc(n);
    (*env)->GetLongArrayRegion(env, timeArray, 0, n, time);
    (*env)->GetIntArrayRegion(env, pressureArray, 0, n, pressure);
    (*env)->GetIntArrayRegion(env, zoneArray, 0, n, zone);

    /* The empty pillow's pressure: the low end of all readings. */
    memcpy(sorted, pressure, sizeof(jint) * n);
    qsort(sorted, n, sizeof(jint), compare_ints);
    jint empty = sorted[n / 20];
    for (int i = 0; i < n; i++) {
        on[i] = pressure[i] - empty > ON_PILLOW_COUNTS;
        still[i] = on[i] && zone[i] < STILL_COUNTS;
    }

    for (int i = 0; i < n;) {
        while (i < n && !on[i]) i++;
        if (i == n) break;
        int s = i, last = i, away = 0;
        for (i = s + 1; i < n; i++) {
            if (time[i] - time[i - 1] > MAX_SAMPLE_GAP_MS) break;
            if (on[i]) {
                last = i;
                away = 0;
            } else if (++away > MAX_OUT_OF_BED_MINUTES) {
                break;
            }
        }
        add_sleep(a, time, zone, on, still, s, last);
        i = last + 1;
    }

    free(time);
    free(pressure);
    free(zone);
    free(sorted);
    free(on);
    free(still);
    return a->count > 0 ? 1 : -1;
}
