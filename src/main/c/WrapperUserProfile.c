/* JNI library of WrapperUserProfile: a user's profile, zeroed when new, strings copied. */
#include <stdlib.h>

#include "sleepsmart.h"

#define P(h) ((UserProfile *) (intptr_t) (h))
#define FN(name) JNI_FN(WrapperUserProfile, name)

JNIEXPORT jlong JNICALL FN(ConstructUserProfile)(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(UserProfile));
}

JNIEXPORT void JNICALL FN(DestructUserProfile)(JNIEnv *env, jobject thiz, jlong h) {
    if (!h) return;
    free(P(h)->gender);
    free(P(h)->name);
    free(P(h));
}

JNIEXPORT void JNICALL FN(SetHeight)(JNIEnv *env, jobject thiz, jlong h, jdouble inches, jdouble cm) {
    P(h)->heightInch = inches;
    P(h)->heightCm = cm;
}

JNIEXPORT void JNICALL FN(SetWeight)(JNIEnv *env, jobject thiz, jlong h, jdouble lbs, jdouble kgs) {
    P(h)->weightLbs = lbs;
    P(h)->weightKgs = kgs;
}

JNIEXPORT void JNICALL FN(SetAge)(JNIEnv *env, jobject thiz, jlong h, jlong age) { P(h)->age = age; }

JNIEXPORT void JNICALL FN(SetGender)(JNIEnv *env, jobject thiz, jlong h, jstring gender) {
    free(P(h)->gender);
    P(h)->gender = string_from_java(env, gender);
}

JNIEXPORT void JNICALL FN(SetBMI)(JNIEnv *env, jobject thiz, jlong h, jdouble bmi) { P(h)->bmi = bmi; }

JNIEXPORT void JNICALL FN(SetIdealSleepAmount)(JNIEnv *env, jobject thiz, jlong h, jlong amount) {
    P(h)->idealSleepAmount = amount;
}

JNIEXPORT void JNICALL FN(SetDate)(JNIEnv *env, jobject thiz, jlong h, jlong date) { P(h)->date = date; }

JNIEXPORT void JNICALL FN(SetName)(JNIEnv *env, jobject thiz, jlong h, jstring name) {
    free(P(h)->name);
    P(h)->name = string_from_java(env, name);
}

JNIEXPORT void JNICALL FN(SetWakeTime)(JNIEnv *env, jobject thiz, jlong h, jlong wakeTime) { P(h)->wakeTime = wakeTime; }

JNIEXPORT jdouble JNICALL FN(GetHeightInch)(JNIEnv *env, jobject thiz, jlong h) { return P(h)->heightInch; }
JNIEXPORT jdouble JNICALL FN(GetHeightCM)(JNIEnv *env, jobject thiz, jlong h) { return P(h)->heightCm; }
JNIEXPORT jdouble JNICALL FN(GetWeightLbs)(JNIEnv *env, jobject thiz, jlong h) { return P(h)->weightLbs; }
JNIEXPORT jdouble JNICALL FN(GetWeightKGs)(JNIEnv *env, jobject thiz, jlong h) { return P(h)->weightKgs; }
JNIEXPORT jlong JNICALL FN(GetAge)(JNIEnv *env, jobject thiz, jlong h) { return P(h)->age; }
JNIEXPORT jstring JNICALL FN(GetGender)(JNIEnv *env, jobject thiz, jlong h) { return string_to_java(env, P(h)->gender); }
JNIEXPORT jlong JNICALL FN(GetIdealSleepAmount)(JNIEnv *env, jobject thiz, jlong h) { return P(h)->idealSleepAmount; }
JNIEXPORT jlong JNICALL FN(GetWakeTime)(JNIEnv *env, jobject thiz, jlong h) { return P(h)->wakeTime; }
JNIEXPORT jlong JNICALL FN(GetDate)(JNIEnv *env, jobject thiz, jlong h) { return P(h)->date; }
JNIEXPORT jdouble JNICALL FN(GetBMI)(JNIEnv *env, jobject thiz, jlong h) { return P(h)->bmi; }
JNIEXPORT jstring JNICALL FN(GetName)(JNIEnv *env, jobject thiz, jlong h) { return string_to_java(env, P(h)->name); }
