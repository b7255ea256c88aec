/*
 * JNI library of WrapperCoachingEngine: the coach's advice. The engine keeps copies of the
 * profile, nights, sound levels, moods and activities it is given, words each recommendation
 * that they call for in English or Korean, and gives the most pressing one that its coaching
 * history does not hold from the last week.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#include "sleepsmart.h"

#define DAY_MS (24 * HOUR_MS)
#define RECENT_MS (7 * DAY_MS)   /* nights, moods and advice of the last week count */
#define MAX_NIGHTS 7
#define LANGUAGE_KOREAN 2

enum { TYPE_SLEEP_AMOUNT = 1, TYPE_SLEEP_QUALITY, TYPE_ENVIRONMENT, TYPE_LIFESTYLE };

typedef struct {
    UserProfile profile;
    int hasProfile;
    EmojiLog *emojis;
    int emojiCount;
    CoachingLog *history;
    int historyCount;
    DailySleepData *nights;
    int nightCount;
    SoundData *sounds;
    int soundCount;
    CoachingLog *current;
} CoachingEngine;

typedef struct {
    int recId, type, priority;
    char text[1024];
} Candidate;

#define E(h) ((CoachingEngine *) (intptr_t) (h))
#define FN(name) JNI_FN(WrapperCoachingEngine, name)
#define GROW(array, count) (array = realloc(array, sizeof(*(array)) * ((count) + 1)))

static jlong now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void free_log(CoachingLog *log) {
    if (!log) return;
    free(log->recommendation);
    free(log);
}

JNIEXPORT jlong JNICALL FN(ConstructCoachingEngine)(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(CoachingEngine));
}

JNIEXPORT void JNICALL FN(DestructCoachingEngine)(JNIEnv *env, jobject thiz, jlong h) {
    CoachingEngine *e = E(h);
    if (!e) return;
    free(e->profile.gender);
    free(e->profile.name);
    free(e->emojis);
    for (int i = 0; i < e->historyCount; i++) free(e->history[i].recommendation);
    free(e->history);
    for (int i = 0; i < e->nightCount; i++) {
        free(e->nights[i].pillowWakeDurations);
        free(e->nights[i].sleepWakeDurations);
    }
    free(e->nights);
    free(e->sounds);
    free_log(e->current);
    free(e);
}

JNIEXPORT void JNICALL FN(InsertUserProfile)(JNIEnv *env, jobject thiz, jlong h, jlong profileHandle) {
    CoachingEngine *e = E(h);
    const UserProfile *p = (const UserProfile *) (intptr_t) profileHandle;
    free(e->profile.gender);
    free(e->profile.name);
    e->profile = *p;
    e->profile.gender = string_copy(p->gender);
    e->profile.name = string_copy(p->name);
    e->hasProfile = 1;
}

JNIEXPORT void JNICALL FN(PushEmojiLog)(JNIEnv *env, jobject thiz, jlong h, jlong logHandle) {
    CoachingEngine *e = E(h);
    GROW(e->emojis, e->emojiCount);
    e->emojis[e->emojiCount++] = *(const EmojiLog *) (intptr_t) logHandle;
}

JNIEXPORT void JNICALL FN(PushCoachingLog)(JNIEnv *env, jobject thiz, jlong h, jlong logHandle) {
    CoachingEngine *e = E(h);
    const CoachingLog *log = (const CoachingLog *) (intptr_t) logHandle;
    GROW(e->history, e->historyCount);
    e->history[e->historyCount] = *log;
    e->history[e->historyCount++].recommendation = string_copy(log->recommendation);
}

JNIEXPORT void JNICALL FN(InsertDailySleepData)(JNIEnv *env, jobject thiz, jlong h, jlong dataHandle) {
    CoachingEngine *e = E(h);
    GROW(e->nights, e->nightCount);
    memset(&e->nights[e->nightCount], 0, sizeof(DailySleepData));
    daily_copy(&e->nights[e->nightCount++], (const DailySleepData *) (intptr_t) dataHandle);
}

JNIEXPORT void JNICALL FN(InsertSoundData)(JNIEnv *env, jobject thiz, jlong h, jlong dataHandle) {
    CoachingEngine *e = E(h);
    GROW(e->sounds, e->soundCount);
    e->sounds[e->soundCount++] = *(const SoundData *) (intptr_t) dataHandle;
}

static int compare_newest_first(const void *x, const void *y) {
    jlong a = ((const DailySleepData *) x)->pillowStart, b = ((const DailySleepData *) y)->pillowStart;
    return (a < b) - (a > b);
}

static void add(Candidate *list, int *count, int recId, int type, int priority) {
    list[*count].recId = recId;
    list[*count].type = type;
    list[*count].priority = priority;
    (*count)++;
}

#define SAY(korean, english, ...) \
    snprintf(list[count - 1].text, sizeof(list[count - 1].text), ko ? (korean) : (english), __VA_ARGS__)

static int emoji_count(const CoachingEngine *e, int which, jlong since) {
    int n = 0;
    for (int i = 0; i < e->emojiCount; i++) {
        if (e->emojis[i].date >= since && e->emojis[i].flags[which]) n++;
    }
    return n;
}

/* Every recommendation the data call for, each with its priority. */
static int candidates(CoachingEngine *e, int ko, jlong now, Candidate *list) {
    int count = 0;

    qsort(e->nights, e->nightCount, sizeof(DailySleepData), compare_newest_first);
    int nights = e->nightCount < MAX_NIGHTS ? e->nightCount : MAX_NIGHTS;
    if (nights > 0) {
        double total = 0, score = 0, outOfBed = 0;
        for (int i = 0; i < nights; i++) {
            total += e->nights[i].sleepTotal;
            score += e->nights[i].sleepMotionScore;
            outOfBed += e->nights[i].pillowWakeCount;
        }
        int avgMinutes = (int) (total / nights / MINUTE_MS);
        int avgScore = (int) (score / nights + 0.5);
        outOfBed /= nights;

        if (e->hasProfile && e->profile.idealSleepAmount > 0 && e->profile.idealSleepAmount != 0x7fffffffffffffffLL) {
            int ideal = (int) (e->profile.idealSleepAmount / MINUTE_MS);
            int gap = ideal - avgMinutes;
            if (gap >= 30) {
                add(list, &count, 101, TYPE_SLEEP_AMOUNT, 50 + gap);
                SAY("지난 %1$d일 밤 동안 평균 %2$d시간 %3$02d분 주무셨어요. 목표 수면 %4$d시간 %5$02d분보다 %6$d분 부족해요. "
                    "오늘 밤은 %7$d분 일찍 잠자리에 들어 보세요.",
                    "Over your last %1$d %8$s you slept %2$d h %3$02d min on average, %6$d min less than your ideal of "
                    "%4$d h %5$02d min. Try going to bed %7$d minutes earlier tonight.",
                    nights, avgMinutes / 60, avgMinutes % 60, ideal / 60, ideal % 60, gap, gap > 60 ? 60 : gap,
                    nights == 1 ? "night" : "nights");
            } else if (gap <= -60) {
                add(list, &count, 102, TYPE_SLEEP_AMOUNT, 35);
                SAY("하루 평균 %d시간 %02d분 주무셨어요. 목표보다 %d분 더 많아요. 필요 이상으로 오래 자면 오히려 피곤할 수 있으니 매일 같은 시간에 일어나 보세요.",
                    "You slept %d h %02d min a night on average, %d min more than your ideal. Sleeping much longer than you "
                    "need can leave you groggy; try waking at the same time every day.",
                    avgMinutes / 60, avgMinutes % 60, -gap);
            }
        }
        if (avgScore < 75) {
            add(list, &count, 201, TYPE_SLEEP_QUALITY, 40 + (75 - avgScore) * 2);
            SAY("지난 %1$d일 밤 평균 수면 점수는 %2$d%%로, 자는 동안 많이 뒤척이셨어요. 시원하고 어두운 방과 규칙적인 취침 시간이 몸을 편안하게 해 줘요.",
                "Over the last %1$d %3$s your sleep score averaged %2$d%%, so you moved a lot in your sleep. A cool, dark "
                "room and a regular bedtime help the body settle.",
                nights, avgScore, nights == 1 ? "night" : "nights");
        } else if (avgScore >= 85) {
            add(list, &count, 202, TYPE_SLEEP_QUALITY, 20);
            SAY("훌륭해요! 지난 %1$d일 밤 평균 수면 점수가 %2$d%%예요. 지금의 생활 습관을 이어 가세요.",
                "Great sleep! Over the last %1$d %3$s your sleep score averaged %2$d%%. Keep your routine going.",
                nights, avgScore, nights == 1 ? "night" : "nights");
        }
        if (outOfBed >= 1.5) {
            add(list, &count, 203, TYPE_SLEEP_QUALITY, 30 + (int) (outOfBed * 5));
            SAY("밤마다 평균 %.1f번 잠자리에서 일어나셨어요. 잠들기 두 시간 전부터 음료를 줄이면 밤에 깨는 횟수가 줄어요.",
                "You got out of bed %.1f times a night on average. Drinking less in the two hours before bed can mean "
                "fewer trips at night.",
                outOfBed);
        }
    }

    if (e->soundCount > 0) {
        double db = 0;
        for (int i = 0; i < e->soundCount; i++) db += e->sounds[i].averageSoundDecibel;
        db /= e->soundCount;
        if (db > 50) {
            add(list, &count, 301, TYPE_ENVIRONMENT, 40 + (int) ((db - 50) * 3));
            SAY("밤 동안 침실 소음이 평균 %.0f dB로, 잠을 방해할 수 있는 수준이에요. 귀마개나 선풍기 소리, 창문 닫기가 도움이 될 수 있어요.",
                "Your bedroom averaged %.0f dB at night, noisy enough to disturb sleep. Earplugs, the hum of a fan or a "
                "closed window may help.",
                db);
        } else if (db <= 40) {
            add(list, &count, 302, TYPE_ENVIRONMENT, 10);
            SAY("밤 동안 침실이 평균 %.0f dB로 조용했어요. 잠자기 좋은 환경이에요.",
                "Your bedroom stayed quiet at night, %.0f dB on average. A good place to sleep.", db);
        }
    }

    static const struct {
        int which, recId, base, step;
        const char *korean, *english;
    } moods[] = {
        {EMOJI_CAFFEINE, 401, 30, 5, "이번 주에 카페인을 %d번 드셨어요. 카페인은 몇 시간 동안 몸에 남으니 마지막 한 잔은 오후 2시 전에 드세요.",
         "You had caffeine %d time%s this week. It stays in the body for hours, so try to have your last cup before 2 PM."},
        {EMOJI_ALCOHOL, 402, 30, 5, "이번 주에 술을 %d번 기록하셨어요. 술은 잠드는 데 도움이 되는 듯해도 밤 후반의 잠을 얕게 만들어요.",
         "You logged alcohol %d time%s this week. A drink may help you fall asleep, but it makes sleep lighter later in the night."},
        {EMOJI_STRESSED, 405, 30, 5, "이번 주에 스트레스를 %d번 느끼셨어요. 자기 전에 몇 분간 천천히 숨을 쉬거나 내일 할 일을 적어 두면 마음이 차분해져요.",
         "You felt stressed %d time%s this week. A few minutes of slow breathing, or writing down tomorrow's tasks before bed, can quiet the mind."},
        {EMOJI_TIRED, 406, 30, 5, "이번 주에 피곤하다고 %d번 기록하셨어요. 주말에도 같은 시간에 자고 일어나 보세요.",
         "You logged feeling tired %d time%s this week. Keep the same bedtime and wake-up time, even at the weekend."},
        {EMOJI_POOR_SLEEP, 411, 30, 5, "이번 주에 잠을 잘 못 잤다고 %d번 기록하셨어요. 잠자리에서는 휴대폰을 멀리 두고 불을 어둡게 해 보세요.",
         "You logged poor sleep %d time%s this week. Keep the phone away from the bed and the lights low in the last hour before sleep."},
        {EMOJI_SICK, 407, 30, 5, "이번 주에 아프다고 %d번 기록하셨어요. 지금은 휴식이 가장 중요해요. 회복을 위해 충분히 주무세요.",
         "You logged being sick %d time%s this week. Rest matters most now; give yourself extra time in bed to recover."},
        {EMOJI_EXERCISE, 403, 20, 3, "이번 주에 %d번 운동하셨어요. 잘하셨어요! 다만 늦은 저녁의 격한 운동은 체온을 올려 잠들기 어렵게 할 수 있어요.",
         "You exercised %d time%s this week. Well done! One thing to note: intense exercise in the evening raises your core body temperature and can make it hard to get restful sleep."},
        {EMOJI_FRUITS_VEG, 404, 20, 3, "멋져요! 이번 주에 과일과 채소를 %d번 드셨어요. 건강한 식습관을 계속 이어 가세요.",
         "You are awesome! Fruits and veggies %d time%s this week. Keep it healthy, keep it going."},
        {EMOJI_TRAVEL, 408, 20, 3, "이번 주에 %d번 여행하셨어요. 도착한 곳에서 아침 햇빛을 쬐면 생체 시계가 빨리 적응해요.",
         "You travelled %d time%s this week. Morning daylight at your destination helps your body clock adjust."},
        {EMOJI_SAD, 409, 20, 3, "이번 주에 %d번 우울함을 느끼셨어요. 믿을 수 있는 사람과 이야기하고 저녁 시간을 차분히 보내면 쉬는 데 도움이 돼요.",
         "You felt sad %d time%s this week. Talking with someone you trust and a calm evening can help you rest."},
        {EMOJI_HAPPY, 410, 15, 2, "이번 주에 %d번 행복하다고 기록하셨어요. 좋은 기분과 좋은 잠은 함께 가요. 지금처럼 지내세요.",
         "You felt happy %d time%s this week. A good mood and good sleep go together; keep doing what works for you."},
    };
    for (size_t m = 0; m < sizeof(moods) / sizeof(moods[0]); m++) {
        int n = emoji_count(e, moods[m].which, now - RECENT_MS);
        if (n == 0) continue;
        add(list, &count, moods[m].recId, TYPE_LIFESTYLE, moods[m].base + moods[m].step * n);
        SAY(moods[m].korean, moods[m].english, n, n == 1 ? "" : "s");
    }
    return count;
}

static int given_recently(const CoachingEngine *e, int recId, jlong now) {
    for (int i = 0; i < e->historyCount; i++) {
        if (e->history[i].recId == recId && e->history[i].date >= now - RECENT_MS) return 1;
    }
    return 0;
}

/* numRecos selects the language: 2 is Korean, anything else English. */
JNIEXPORT jlong JNICALL FN(GetNextCoaching)(JNIEnv *env, jobject thiz, jlong h, jint numRecos) {
    CoachingEngine *e = E(h);
    jlong now = now_ms();
    Candidate list[32];
    int count = candidates(e, numRecos == LANGUAGE_KOREAN, now, list);
    const Candidate *best = NULL;
    for (int i = 0; i < count; i++) {
        if (given_recently(e, list[i].recId, now)) continue;
        if (!best || list[i].priority > best->priority) best = &list[i];
    }
    if (!best) return 0;

    free_log(e->current);
    e->current = calloc(1, sizeof(CoachingLog));
    e->current->type = best->type;
    e->current->recId = best->recId;
    e->current->date = now;
    e->current->recommendation = string_copy(best->text);
    return (jlong) (intptr_t) e->current;
}
