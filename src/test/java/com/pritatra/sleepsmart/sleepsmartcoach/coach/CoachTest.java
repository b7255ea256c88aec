package com.pritatra.sleepsmart.sleepsmartcoach.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ChatAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperEmojiLog;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer.SleepDataAnalyzeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoachTest {

    private static final long MINUTE = 60000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    /** Nine hours is the ideal; the demo night, moved to two days ago, has 7 h 34 min of sleep. */
    @Before
    public void storeANightAndACoffee() throws Exception {
        SleepDatabase database = SleepDatabase.getInstance(context);
        WrapperUserProfile profile = new WrapperUserProfile();
        profile.setName("Mina");
        profile.setGender("Female");
        profile.setAge(Long.MAX_VALUE);
        profile.setHeight(Double.MAX_VALUE, Double.MAX_VALUE);
        profile.setWeight(Double.MAX_VALUE, Double.MAX_VALUE);
        profile.setIdealSleepAmount(9 * 60 * MINUTE);
        profile.setWakeTime(7 * 60 * MINUTE);
        profile.setDate(System.currentTimeMillis());
        database.insertProfile(profile);

        ArrayList<Long> times = new ArrayList<>();
        ArrayList<Integer> airs = new ArrayList<>();
        ArrayList<Integer> movements = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.nights_1), "UTF-8"));
        reader.readLine();
        long shift = -1;
        for (String line; (line = reader.readLine()) != null; ) {
            String[] fields = line.split(",");
            long time = Long.parseLong(fields[0]);
            if (shift < 0) shift = (System.currentTimeMillis() - 2 * 24 * 60 * MINUTE - time) / MINUTE * MINUTE;
            times.add(time + shift);
            airs.add(Integer.valueOf(fields[1]));
            movements.add(Integer.valueOf(fields[2]));
        }
        assertEquals(1, new SleepDataAnalyzeManager(context).analyzeSleep(times, airs, movements));

        WrapperEmojiLog coffee = new WrapperEmojiLog();
        coffee.setCaffeine(true);
        coffee.setDate(System.currentTimeMillis());
        database.insertEmojiLog(coffee);
        AppPreferences.getInstance(context).dismissCoachTutorial();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static String lastCoachLine(ActivityMain main) {
        main.selectTab(3);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        ChatAdapter chat = (ChatAdapter) ((ListView) main.findViewById(R.id.coach_chatlist)).getAdapter();
        return (String) chat.getMessage(chat.getCount() - 1).getContent();
    }

    @Test
    public void theCoachAdvisesFromTheNightsAndMoodsInTheDisplayLanguageAndDoesNotRepeatItself() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        String first = lastCoachLine(main);
        assertTrue(first, first.contains("you slept 7 h 34 min on average, 86 min less than your ideal of 9 h 00 min"));

        main.selectTab(0);
        String second = lastCoachLine(main);
        assertTrue(second, second.startsWith("You had caffeine 1 time this week"));

        WrapperEmojiLog workout = new WrapperEmojiLog();
        workout.setExercise(true);
        workout.setDate(System.currentTimeMillis());
        SleepDatabase.getInstance(context).insertEmojiLog(workout);
        Locale.setDefault(Locale.KOREA);
        main.selectTab(0);
        String third = lastCoachLine(main);
        assertTrue(third, third.startsWith("이번 주에 1번 운동하셨어요"));
    }
}
