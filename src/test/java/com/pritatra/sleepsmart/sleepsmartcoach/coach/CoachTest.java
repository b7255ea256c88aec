/*
 * Robolectric tests of the coach chat in the main activity, run against a demo night stored two
 * days back and a caffeine mood logged now. Each test builds a fresh activity and opens the coach
 * tab with selectTab(3). It then advances the main looper by virtual seconds so that delayed coach
 * replies and dialogs appear before any view is read. The tests cover which advice appears and in
 * which language, leaving the emoji screen by Back or by a tab, the delayed tour dialog and its
 * live chart, chat rows that take over a chart or picture, and a picture round-tripping through
 * the stored conversation.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pritatra.sleepsmart.sleepsmartcoach.DemoNights;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.github.mikephil.charting.charts.LineChart;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ChartMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ChatAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ImageMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperEmojiLog;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoachTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this holds the default locale as it was before
     * that test ran, and restoreLocale puts it back after the first test switches to Korean.
     */
    private final Locale locale = Locale.getDefault();

    /** Nine hours is the ideal; the demo night, moved to two days ago, has 7 h 34 min of sleep. */
    @Before
    public void storeANightAndACoffee() throws Exception {
        SleepDatabase database = SleepDatabase.getInstance(context);
        database.clearAllTables(); // the class's tests share one process and its database
        DemoNights.storeProfile(context, 9, 7);
        DemoNights.store(context, R.raw.nights_1, 2);

        // Logged at the current time so it falls in the current week, which gives the single
        // caffeine count the second coach line reports.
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

    /**
     * Ten seconds of virtual time let the coach post its delayed replies before the newest chat
     * line is read. The cast to String holds only while the last message is text; a chart or
     * picture message at the end would throw ClassCastException.
     */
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
        // 454 minutes of sleep against the 540-minute ideal gives the 86-minute shortfall quoted
        // here.
        assertTrue(first, first.contains("you slept 7 h 34 min on average, 86 min less than your ideal of 9 h 00 min"));

        // Leaving and re-entering the coach tab makes the coach speak again, and the new line must
        // be the caffeine advice, not the sleep average a second time.
        main.selectTab(0);
        String second = lastCoachLine(main);
        assertTrue(second, second.startsWith("You had caffeine 1 time this week"));

        // A workout is logged now and the default locale switched to Korean, so the next line must
        // be about exercise and must be written in Korean.
        WrapperEmojiLog workout = new WrapperEmojiLog();
        workout.setExercise(true);
        workout.setDate(System.currentTimeMillis());
        SleepDatabase.getInstance(context).insertEmojiLog(workout);
        Locale.setDefault(Locale.KOREA);
        main.selectTab(0);
        String third = lastCoachLine(main);
        assertTrue(third, third.startsWith("이번 주에 1번 운동하셨어요"));
    }

    /**
     * The emoji screen is detected by its emoji_cancel view; the first child of the coach input
     * row is the control that opens it.
     */
    private static void openTheEmojiScreen(ActivityMain main) {
        ((LinearLayout) main.findViewById(R.id.coach_userinput_container)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.emoji_cancel) != null);
    }

    /** Back returns from the emoji screen to the coach; Back or a tab tap leaves no entry behind. */
    @Test
    public void backOrATabLeavesTheEmojiScreenAndNothingBehind() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.selectTab(3);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        openTheEmojiScreen(main);

        // Back from the emoji screen must bring the coach chat list back.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.emoji_cancel) == null);
        assertTrue(main.findViewById(R.id.coach_chatlist) != null);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The second time, the emoji screen is left by tapping the home tab instead of Back.
        openTheEmojiScreen(main);
        main.findViewById(R.id.main_hometab_rl).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.emoji_cancel) == null);
        // The activity must be finishing after these two Backs, so leaving the emoji screen by a
        // tab must not have left an entry that takes up one of them.
        main.onBackPressed();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    /** Sends "help" and taps "Take a tour". */
    private static void chooseTheTour(ActivityMain main) {
        // The input row's children are reached by index: 1 takes the text and 2 sends it, and
        // after two seconds of virtual time child 0 holds the choice that is tapped.
        LinearLayout input = (LinearLayout) main.findViewById(R.id.coach_userinput_container);
        ((EditText) input.getChildAt(1)).setText("help");
        input.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        input.getChildAt(0).performClick();
    }

    /** The tour opens a second after the choice, and not once the coach screen is left; its live page stops when swiped away. */
    @Test
    public void theTourOpensOnTheCoachScreenAndItsLivePageStopsWhenGone() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.selectTab(3);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        chooseTheTour(main);
        // Switching to the home tab before the tour's one-second delay runs out must cancel it, so
        // two seconds later no fragment tagged TOUR exists.
        main.selectTab(0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("TOUR") == null);

        main.selectTab(3);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        chooseTheTour(main);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The tour is a DialogFragment tagged TOUR, so its views live in the dialog's window, not
        // in the activity's layout.
        View tour = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TOUR")).getDialog().getWindow().getDecorView();
        ViewPager pages = (ViewPager) tour.findViewById(R.id.tour_viewpager);
        // Page 1 holds the live sound chart. It is looked up while it is shown, and then the pager
        // jumps to page 3 so that page 1 is off screen.
        pages.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LineChart sound = (LineChart) tour.findViewById(R.id.tourtwo_sound);
        pages.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This is the entry count just after leaving the page, and it must not grow afterwards.
        int points = sound.getData().getEntryCount();
        for (int i = 0; i < 10; i++) { // the chart draws at most every 33 ms of the wall clock
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // A real sleep is needed because idling the looper does not move the wall clock. 40 ms
            // exceeds the 33 ms limit, so a chart still running would gain points in each of the
            // ten rounds.
            Thread.sleep(40);
        }
        assertEquals(points, sound.getData().getEntryCount());
    }

    /** A chart or picture message bound into a new row while an older row holds it shows in the new row. */
    @Test
    public void aChartOrPictureMessageShowsInTheRowThatBindsIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LineChart chart = new LineChart(activity);
        ChatAdapter chat = new ChatAdapter(activity, new ArrayList<ChatMessage>(Arrays.asList(
                new ChartMessage(0, 0, chart, false),
                new ImageMessage(0, 0, R.drawable.coach_happy, false),
                new ImageMessage(0, 0, R.drawable.coach_happy, false))));
        ListView list = new ListView(activity);
        // The same chart message is bound twice with no convertView, giving two rows. An Android
        // view has only one parent, so the second row must take the chart from the first.
        chat.getView(0, null, list);
        View row = chat.getView(0, null, list);
        assertTrue(chart.getParent() == row.findViewById(R.id.chat_message_chart));

        // Two picture messages with the same drawable must each get their own ImageView in their
        // own row.
        LinearLayout first = (LinearLayout) chat.getView(1, null, list).findViewById(R.id.chat_message_image);
        LinearLayout second = (LinearLayout) chat.getView(2, null, list).findViewById(R.id.chat_message_image);
        assertTrue(first.getChildAt(0) instanceof ImageView);
        assertTrue(second.getChildAt(0) instanceof ImageView);
    }

    /** A picture kept in the conversation comes back from it as the same picture. */
    @Test
    public void aStoredPictureMessageLoadsAsAPicture() {
        SleepDatabase database = SleepDatabase.getInstance(context);
        // The tables were cleared in @Before, so this picture is the log's first entry, and its
        // content must come back equal to the drawable id it was stored with.
        database.insertConversationMessage(new ImageMessage(0, 5, R.drawable.coach_happy, false));
        assertEquals(R.drawable.coach_happy, database.getConversationLog().get(0).getContent());
    }
}
