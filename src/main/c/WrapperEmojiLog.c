/* JNI library of WrapperEmojiLog: the moods and activities logged at one time. */
#include <stdlib.h>

#include "sleepsmart.h"

#define E(h) ((EmojiLog *) (intptr_t) (h))
#define FN(name) JNI_FN(WrapperEmojiLog, name)
#define EMOJI(Name, INDEX) \
    JNIEXPORT void JNICALL FN(Set##Name)(JNIEnv *env, jobject thiz, jlong h, jboolean on) { E(h)->flags[INDEX] = on ? 1 : 0; } \
    JNIEXPORT jboolean JNICALL FN(Is##Name)(JNIEnv *env, jobject thiz, jlong h) { return E(h)->flags[INDEX] ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT jlong JNICALL FN(ConstructEmojiLog)(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(EmojiLog));
}

JNIEXPORT void JNICALL FN(DestructEmojiLog)(JNIEnv *env, jobject thiz, jlong h) { free(E(h)); }

JNIEXPORT void JNICALL FN(SetDate)(JNIEnv *env, jobject thiz, jlong h, jlong date) { E(h)->date = date; }
JNIEXPORT jlong JNICALL FN(GetDate)(JNIEnv *env, jobject thiz, jlong h) { return E(h)->date; }

EMOJI(Happy, EMOJI_HAPPY)
EMOJI(Neutral, EMOJI_NEUTRAL)
EMOJI(Sad, EMOJI_SAD)
EMOJI(PoorSleep, EMOJI_POOR_SLEEP)
EMOJI(Stressed, EMOJI_STRESSED)
EMOJI(Tired, EMOJI_TIRED)
EMOJI(Exercise, EMOJI_EXERCISE)
EMOJI(Travel, EMOJI_TRAVEL)
EMOJI(Sick, EMOJI_SICK)
EMOJI(FruitsVeg, EMOJI_FRUITS_VEG)
EMOJI(Alcohol, EMOJI_ALCOHOL)
EMOJI(Caffeine, EMOJI_CAFFEINE)
