/*
 * The app's native data model, shared by all its JNI libraries: a handle handed to Java is a
 * pointer to one of these structs, and any of the libraries may read it.
 */
#ifndef SLEEPSMART_H
#define SLEEPSMART_H

#include <jni.h>
#include <stdint.h>

#define JNI_FN(cls, name) Java_com_pritatra_sleepsmart_sleepsmartcoach_nativewrapper_##cls##_##name

#define MINUTE_MS 60000LL
#define HOUR_MS 3600000LL

typedef struct {
    double heightInch, heightCm, weightLbs, weightKgs, bmi;
    jlong age, idealSleepAmount, date, wakeTime;
    char *gender, *name;
} UserProfile;

typedef struct {
    jlong pillowStart, pillowEnd, headOn, headOff;
    jlong sleepStart, sleepEnd, sleepTotal;
    double pillowMotionScore, sleepMotionScore;
    int pillowWakeCount, sleepWakeCount;
    jlong *pillowWakeDurations, *sleepWakeDurations;
} DailySleepData;

typedef struct {
    double averageSoundDecibel;
    jlong sdgDate;
} SoundData;

enum { EMOJI_HAPPY, EMOJI_NEUTRAL, EMOJI_SAD, EMOJI_POOR_SLEEP, EMOJI_STRESSED, EMOJI_TIRED, EMOJI_EXERCISE,
       EMOJI_TRAVEL, EMOJI_SICK, EMOJI_FRUITS_VEG, EMOJI_ALCOHOL, EMOJI_CAFFEINE, EMOJI_COUNT };

typedef struct {
    unsigned char flags[EMOJI_COUNT];
    jlong date;
} EmojiLog;

typedef struct {
    int type, recId;
    jlong date;
    char *recommendation;
} CoachingLog;

/* Local midnight of the evening on which a night that starts at pillowStart begins; 0 when unset. */
jlong sdg_date(jlong pillowStart);

DailySleepData *daily_new(void);
void daily_free(DailySleepData *d);
void daily_copy(DailySleepData *to, const DailySleepData *from);
jlong *durations_copy(const jlong *from, int count);

char *string_from_java(JNIEnv *env, jstring s);
jstring string_to_java(JNIEnv *env, const char *s);
char *string_copy(const char *s);

#endif
