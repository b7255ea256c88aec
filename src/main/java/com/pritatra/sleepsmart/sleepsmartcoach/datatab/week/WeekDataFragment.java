/*
 * Shows one week of sleep records as three charts: sleep time, sleep score and pillow time.
 * onCreateView reads the SLEEP_DATA_GENERAL rows whose SDG_DATE lies between weekStart and six and
 * a half days later. It turns each row into a WrapperDailySleepData and hands the same list to all
 * three charts. weekStart must be set through setWeekStart before the view is built, which the
 * pager adapter does when it creates the page. While the page is resumed, a scroll listener finds
 * the section that shows the largest share of its own height, highlights that section's title in
 * yellow and turns the other two white.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab.week;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperDailySleepData;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import java.util.ArrayList;

public class WeekDataFragment extends Fragment {

    /**
     * The inflated layout is also the view whose scroll position and visible rectangle the
     * listener reads.
     */
    private View rootView;
    private SQLiteDatabase database;
    /**
     * Start of the week in epoch milliseconds; it stays 0 if setWeekStart is never called, so the
     * query would then cover the first days after the epoch.
     */
    private long weekStart;
    private ArrayList<WrapperDailySleepData> dailyData;

    private TextView sleepTimeTitle, sleepScoreTitle, pillowTimeTitle;
    private LinearLayout sleepTimeLayout, sleepScoreLayout, pillowTimeLayout;

    private WeeklyTimeBarChart sleepTimeChart;
    private WeeklyScoreLineChart scoreChart;
    private WeeklyTimeBarChart pillowTimeChart;

    /**
     * These numbers are the case labels in both the listener and setTabColor, and the return
     * values of findDominantSection, where 0 means no single section wins.
     */
    private final int sleepTimeTab = 1, sleepScoreTab = 2, pillowTimeTab = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        database = SmartPillowDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_data_week, container, false);

        sleepTimeLayout = (LinearLayout) rootView.findViewById(R.id.data_week_sleeptime_ll);
        sleepScoreLayout = (LinearLayout) rootView.findViewById(R.id.data_week_sleepscore_ll);
        pillowTimeLayout = (LinearLayout) rootView.findViewById(R.id.data_week_pillowtime_ll);

        sleepTimeChart = (WeeklyTimeBarChart) rootView.findViewById(R.id.data_week_sleeptimechart_wtbc);
        scoreChart = (WeeklyScoreLineChart) rootView.findViewById(R.id.data_week_sleepscorechart_wssv);
        pillowTimeChart = (WeeklyTimeBarChart) rootView.findViewById(R.id.data_week_pillowtimechart_wtbc);

        sleepTimeTitle = (TextView) rootView.findViewById(R.id.data_week_sleeptimetitle_tv);
        sleepScoreTitle = (TextView) rootView.findViewById(R.id.data_week_sleepscoretitle_tv);
        pillowTimeTitle = (TextView) rootView.findViewById(R.id.data_week_pillowtimetitle_tv);

        // Loading runs synchronously while the view is created, so weekStart has to be set before
        // this point.
        dailyData = loadDailyData(weekStart);

        // All three charts get the same list; the two bar charts differ only by the mode number
        // and bar color set here.
        sleepTimeChart.setData(weekStart, dailyData);
        sleepTimeChart.setMode(1);
        sleepTimeChart.setChartBarColor(R.color.sleeptime_bar);
        scoreChart.setData(weekStart, dailyData);
        pillowTimeChart.setData(weekStart, dailyData);
        pillowTimeChart.setMode(2);
        pillowTimeChart.setChartBarColor(R.color.pillowtime_bar);

        // The listener recolors only once the view has scrolled, so the first section starts
        // highlighted here.
        setTabColor(sleepTimeTab, R.color.yellow_highlighten);

        return rootView;
    }

    /**
     * Builds one WrapperDailySleepData per row, in SDG_DATE then NUMBER order, reading columns by
     * position, so the column order of SLEEP_DATA_GENERAL must match these indexes; a week with no
     * rows gives an empty list, not null.
     */
    private ArrayList<WrapperDailySleepData> loadDailyData(long weekStart) {
        ArrayList<WrapperDailySleepData> resultData = new ArrayList<WrapperDailySleepData>();

        // 561600000 ms is 6.5 days, so the upper bound is the seventh day's noon, past its
        // midnight also in a week with a daylight saving change.
        Cursor sleepdata = database.rawQuery("SELECT * FROM SLEEP_DATA_GENERAL WHERE ? <= SDG_DATE AND SDG_DATE <= ? ORDER BY SDG_DATE, NUMBER ASC",
                new String[]{String.valueOf(weekStart), String.valueOf(weekStart + 561600000)});

        if (sleepdata.moveToFirst()) {
            do {
                WrapperDailySleepData data = new WrapperDailySleepData();
                // Columns 1 and 2 go in as pillow start and end; columns 0, 3 and 11 are not read.
                data.setPillowTimeStartAndEnd(sleepdata.getLong(1), sleepdata.getLong(2));

                data.setPillowMotionScore(sleepdata.getDouble(4));

                // Column 6 is passed first and column 5 second, the reverse of their order in the
                // row.
                data.setTimeOfHeadOnPillowAndNot(sleepdata.getLong(6), sleepdata.getLong(5));

                // Columns 8 and 15 hold number lists joined by "__/__", which parseDayList splits
                // back into Long values.
                data.setPillowWakeMetrics(sleepdata.getInt(7), parseDayList(sleepdata.getString(8)));

                data.setSleepTimeStartAndEnd(sleepdata.getLong(9), sleepdata.getLong(10));

                data.setSleepTimeTotal(sleepdata.getLong(12));
                data.setSleepMotionScore(sleepdata.getDouble(13));

                data.setSleepWakeMetrics(sleepdata.getInt(14), parseDayList(sleepdata.getString(15)));
                resultData.add(data);
            } while (sleepdata.moveToNext());
        }
        sleepdata.close();

        return resultData;
    }

    /**
     * Turns "10__/__20" into [10, 20]; an empty string gives null rather than an empty list, and
     * any part that is not a whole number makes Long.valueOf throw NumberFormatException.
     */
    private ArrayList<Long> parseDayList(String input) {
        if (input.length() == 0) return null;
        String[] splits = input.split("__/__");
        ArrayList<Long> result = new ArrayList<Long>();
        for (String split : splits) result.add(Long.valueOf(split));

        return result;
    }

    public void setWeekStart(long weekStart) {
        this.weekStart = weekStart;
    }

    /**
     * The scroll listener is attached only while the fragment is in this state and removed in onPause(),
     * so a page not on screen does not recolor its titles.
     */
    @Override
    public void onResume() {
        super.onResume();
        rootView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the add in onResume, so each resume registers the same listener once more
        // only after the last pause removed it.
        rootView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // At scrollY 0 nothing is recolored and the last highlight stays, such as the one set
            // in onCreateView.
            if (rootView.getScrollY() > 0) {
                // A return of 0 matches no case and leaves all three title colors unchanged.
                switch(findDominantSection(rootView, sleepTimeLayout, sleepScoreLayout, pillowTimeLayout)) {
                    case sleepTimeTab:
                        Log.d("SCROLL", "SLEEPTIME");
                        setTabColor(sleepTimeTab, R.color.yellow_highlighten);
                        setTabColor(sleepScoreTab, R.color.white);
                        setTabColor(pillowTimeTab, R.color.white);
                        break;
                    case sleepScoreTab:
                        Log.d("SCROLL", "SLEEPSCORE");
                        setTabColor(sleepTimeTab, R.color.white);
                        setTabColor(sleepScoreTab, R.color.yellow_highlighten);
                        setTabColor(pillowTimeTab, R.color.white);
                        break;
                    case pillowTimeTab:
                        Log.d("SCROLL", "PILLOWTIME");
                        setTabColor(sleepTimeTab, R.color.white);
                        setTabColor(sleepScoreTab, R.color.white);
                        setTabColor(pillowTimeTab, R.color.yellow_highlighten);
                        break;
                }
            }
        }
    };

    /**
     * Maps a tab number to its title and sets its text color from a color resource ID; a number
     * outside 1 to 3 leaves targetView null and changes nothing.
     */
    private void setTabColor(int tabseq, int colorCode) {
        TextView targetView = null;
        switch(tabseq) {
            case sleepTimeTab: targetView = sleepTimeTitle; break;
            case sleepScoreTab: targetView = sleepScoreTitle; break;
            case pillowTimeTab: targetView = pillowTimeTitle; break;
        }
        if (targetView != null)
            targetView.setTextColor(getResources().getColor(colorCode));
    }

    /**
     * Compares each section's visible height divided by its full height, taking the visible
     * rectangle of scrollableView against the sections' getTop and getBottom. Example: visible 500
     * to 1500, a at 0..800 shows 300/800 = 0.375, b at 800..1400 is whole so 1.0, c at 1400..2200
     * shows 100/800 = 0.125, so sleepScoreTab wins.
     */
    private int findDominantSection(View scrollableView, LinearLayout a, LinearLayout b, LinearLayout c) {
        Rect scrollBounds = new Rect();
        scrollableView.getLocalVisibleRect(scrollBounds);

        int top = scrollBounds.top;
        int bottom = scrollBounds.bottom;

        double a_vr, b_vr, c_vr, a_ratio, b_ratio, c_ratio;

        int a_top = a.getTop();
        int a_bottom = a.getBottom();
        int a_l = a_bottom - a_top;
        // The first section counts only when it is wholly visible or its bottom is in view; every
        // other case gives 0.
        a_vr = (top <= a_top && a_top <= bottom && top <= a_bottom && a_bottom <= bottom) ? a_l :
                (top <= a_bottom && a_bottom <= bottom) ? a_bottom - top: 0;
        a_ratio = a_vr / a_l;

        int b_top = b.getTop();
        int b_bottom = b.getBottom();
        int b_l = b_bottom - b_top;
        // The middle section also counts a partly visible top and the case where it spans the
        // whole visible range, which then gives bottom - top.
        b_vr = (top <= b_top && b_top <= bottom && top <= b_bottom && b_bottom <= bottom) ? b_l :
                (top <= b_top && b_top <= bottom) ? bottom - b_top:
                        (top <= b_bottom && b_bottom <= bottom) ? b_bottom - top:
                                (b_top < top && bottom < b_bottom) ? bottom - top: 0;
        b_ratio = b_vr / b_l;

        int c_top = c.getTop();
        int c_bottom = c.getBottom();
        int c_l = c_bottom - c_top;
        // The last section counts only when it is wholly visible or its top is in view.
        c_vr = (top <= c_top && c_top <= bottom && top <= c_bottom && c_bottom <= bottom) ? c_l :
                (top <= c_top && c_top <= bottom) ? bottom - c_top: 0;
        c_ratio = c_vr / c_l;

        // Comparisons are strict, so two equal leading ratios give 0.
        return (a_ratio > b_ratio && a_ratio > c_ratio) ? sleepTimeTab :
                (b_ratio > a_ratio && b_ratio > c_ratio) ? sleepScoreTab :
                        (c_ratio > a_ratio && c_ratio > b_ratio) ? pillowTimeTab : 0;
    }
}
