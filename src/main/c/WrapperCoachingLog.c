/* JNI library of WrapperCoachingLog: one recommendation the coach gave, with its kind and date. */
#include <stdlib.h>

#include "sleepsmart.h"

#define C(h) ((CoachingLog *) (intptr_t) (h))
#define FN(name) JNI_FN(WrapperCoachingLog, name)

JNIEXPORT jlong JNICALL FN(ConstructCoachingLog)(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(CoachingLog));
}

JNIEXPORT void JNICALL FN(DestructCoachingLog)(JNIEnv *env, jobject thiz, jlong h) {
    if (!h) return;
    free(C(h)->recommendation);
    free(C(h));
}

JNIEXPORT void JNICALL FN(SetType)(JNIEnv *env, jobject thiz, jlong h, jint type) { C(h)->type = type; }
JNIEXPORT void JNICALL FN(SetDate)(JNIEnv *env, jobject thiz, jlong h, jlong date) { C(h)->date = date; }

JNIEXPORT void JNICALL FN(SetRecommendation)(JNIEnv *env, jobject thiz, jlong h, jstring rec) {
    free(C(h)->recommendation);
    C(h)->recommendation = string_from_java(env, rec);
}

JNIEXPORT jint JNICALL FN(GetType)(JNIEnv *env, jobject thiz, jlong h) { return C(h)->type; }
JNIEXPORT void JNICALL FN(SetRecID)(JNIEnv *env, jobject thiz, jlong h, jint id) { C(h)->recId = id; }
JNIEXPORT jint JNICALL FN(GetRecID)(JNIEnv *env, jobject thiz, jlong h) { return C(h)->recId; }
JNIEXPORT jstring JNICALL FN(GetRecommendation)(JNIEnv *env, jobject thiz, jlong h) { return string_to_java(env, C(h)->recommendation); }
JNIEXPORT jlong JNICALL FN(GetDate)(JNIEnv *env, jobject thiz, jlong h) { return C(h)->date; }
