/* JNI library of WrapperSoundData: a night's average sound level and its sleep date. */
#include <stdlib.h>

#include "sleepsmart.h"

#define S(h) ((SoundData *) (intptr_t) (h))
#define FN(name) JNI_FN(WrapperSoundData, name)

JNIEXPORT jlong JNICALL FN(ConstructSoundData)(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(SoundData));
}

JNIEXPORT void JNICALL FN(DestructSoundData)(JNIEnv *env, jobject thiz, jlong h) { free(S(h)); }

JNIEXPORT void JNICALL FN(SetAverageSoundDecibel)(JNIEnv *env, jobject thiz, jlong h, jdouble db) {
    S(h)->averageSoundDecibel = db;
}

JNIEXPORT void JNICALL FN(SetSDGDate)(JNIEnv *env, jobject thiz, jlong h, jlong date) { S(h)->sdgDate = date; }
JNIEXPORT jdouble JNICALL FN(GetAverageSoundDecibel)(JNIEnv *env, jobject thiz, jlong h) { return S(h)->averageSoundDecibel; }
JNIEXPORT jlong JNICALL FN(GetSDGDate)(JNIEnv *env, jobject thiz, jlong h) { return S(h)->sdgDate; }
