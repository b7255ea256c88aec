/*
 * Builds the monthly data screen: when its view is created it reads sleep rows and audio rows
 * between the start and end times from the local SQLite database and hands them to four chart
 * views. When no audio rows exist, it hides the sound section. The queries read startTime and
 * endTime only in onCreateView, so both setters must run before the view is created. While the
 * fragment is resumed, a scroll listener measures which section shows the largest share of its own
 * height on screen, highlights that section's title in yellow and sets the others white.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab.month;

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
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperSoundData;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import java.util.ArrayList;

public class MonthlyDataFragment extends Fragment
{
    //constants
    private final int sleepTimeTab = 1;
    private final int pillowTimeTab = 2;
    private final int sleepScoreTab = 3;
    private final int soundLevelTab = 4;

    //texts
    private TextView sleepTimeTitle;
    private TextView pillowTimeTitle;
    private TextView sleepScoreTitle;
    private TextView soundLevelTitle;

    //layout
    private LinearLayout sleepTimeLayout;
    private LinearLayout pillowTimeLayout;
    private LinearLayout sleepScoreLayout;
    private LinearLayout soundLevelLayout;

    //charts
    private MonthlyTimeBarChart sleepTimeChart;
    private MonthlyTimeBarChart pillowTimeChart;
    private MonthlyScoreBarChart sleepScoreChart;
    private MonthlySoundBarChart soundLevelChart;

    //database
    private SQLiteDatabase database;

    /**
     * Bounds compared inclusively against SDG_DATE and AUDIO_DATE; both stay 0 unless the setters
     * run before onCreateView.
     */
    private long startTime;
    private long endTime;

    private View rootView;

    /**
     * Both lists are filled in onCreateView. The sleep list feeds all four charts and is empty,
     * not null, when no rows match; the sound list is null in that case.
     */
    private ArrayList<WrapperDailySleepData> sleepDataList;
    private ArrayList<WrapperSoundData> soundDataList;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState)
    {
        // Opened before the two queries in this method, which read through this handle.
        database = SmartPillowDatabaseHelper.getInstance(getContext()).getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_data_month, container, false);

        sleepTimeLayout = (LinearLayout) rootView.findViewById(R.id.data_month_sleeptime_ll);
        pillowTimeLayout = (LinearLayout) rootView.findViewById(R.id.data_month_pillowtime_ll);
        sleepScoreLayout = (LinearLayout) rootView.findViewById(R.id.data_month_sleepscore_ll);
        soundLevelLayout = (LinearLayout) rootView.findViewById(R.id.data_month_soundlevel_ll);

        sleepTimeChart = (MonthlyTimeBarChart) rootView.findViewById(R.id.data_month_sleeptimechart_mtbc);
        pillowTimeChart = (MonthlyTimeBarChart) rootView.findViewById(R.id.data_month_pillowtimechart_mtbc);
        sleepScoreChart = (MonthlyScoreBarChart) rootView.findViewById(R.id.data_month_sleepscorechart_mcbc);
        soundLevelChart = (MonthlySoundBarChart) rootView.findViewById(R.id.data_month_soundlevelchart_msbc);


        sleepTimeTitle = (TextView) rootView.findViewById(R.id.data_month_sleeptimetitle_tv);
        pillowTimeTitle = (TextView) rootView.findViewById(R.id.data_month_pillowtimetitle_tv);
        sleepScoreTitle = (TextView) rootView.findViewById(R.id.data_month_sleepscoretitle_tv);
        soundLevelTitle = (TextView) rootView.findViewById(R.id.data_month_soundleveltitle_tv);

        // Both queries run during view creation on the calling thread, using whatever startTime
        // and endTime hold at this moment.
        sleepDataList = querySleepData(startTime, endTime);
        soundDataList = querySoundData(startTime, endTime);

        sleepTimeChart.setData(sleepDataList);
        // Mode 1 makes the chart plot each entry's total sleep time and mode 2 its pillow
        // duration; both charts get the same list.
        sleepTimeChart.setMode(1);
        sleepTimeChart.setChartBarColor(R.color.sleeptime_bar);
        pillowTimeChart.setData(sleepDataList);
        pillowTimeChart.setMode(2);
        pillowTimeChart.setChartBarColor(R.color.pillowtime_bar);
        sleepScoreChart.setData(sleepDataList);

        // With no audio rows the last section is removed, and the sleep score section, now last,
        // gets a 50dp bottom margin in its place; getDominantSection then scores the hidden
        // section as 0.
        if(soundDataList == null) //no audio data
        {
            soundLevelLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sleepScoreLayout.getLayoutParams();
            lp.bottomMargin = DisplayUtils.dpToPx(getContext(),50);
            sleepScoreLayout.setLayoutParams(lp);
        }
        else
        {
            soundLevelChart.setData(sleepDataList, soundDataList);
        }


        // The first section starts highlighted; the listener leaves the colours alone while the
        // view sits at scroll position 0.
        setTabColor(sleepTimeTab,R.color.yellow_highlighten);


        return rootView;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }


    //start tracking scroll state for tab coloring
    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the removal in onPause, so each resume adds exactly one listener and none
        // stays after the fragment pauses.
        rootView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    //stop tracking scroll state for tab coloring
    @Override
    public void onPause()
    {
        super.onPause();
        rootView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener()
    {
        @Override
        public void onScrollChanged()
        {
            Log.d("SCROLL","SCROLLED");
            // At scroll position 0 nothing changes, so the highlight from onCreateView or from the
            // last scroll stays.
            if(rootView.getScrollY() > 0)
            {
                // A result of 0, returned on a tie, falls to the default branch and keeps the
                // current colours.
                int dominantSection = getDominantSection(rootView, sleepTimeLayout,pillowTimeLayout,sleepScoreLayout, soundLevelLayout);
                Log.d("SCROLL","Largest : "+ dominantSection);
                switch(dominantSection)
                {
                    case sleepTimeTab:
                        Log.d("SCROLL","SLEEPTIME");
                        setTabColor(sleepTimeTab,R.color.yellow_highlighten);
                        setTabColor(pillowTimeTab,R.color.white);
                        setTabColor(sleepScoreTab,R.color.white);
                        setTabColor(soundLevelTab,R.color.white);
                        break;
                    case pillowTimeTab:
                        Log.d("SCROLL","PILLOWTIME");

                        setTabColor(sleepTimeTab,R.color.white);
                        setTabColor(pillowTimeTab,R.color.yellow_highlighten);
                        setTabColor(sleepScoreTab,R.color.white);
                        setTabColor(soundLevelTab,R.color.white);
                        break;
                    case sleepScoreTab:
                        Log.d("SCROLL","SLEEPSCORE");

                        setTabColor(sleepTimeTab,R.color.white);
                        setTabColor(pillowTimeTab,R.color.white);
                        setTabColor(sleepScoreTab,R.color.yellow_highlighten);
                        setTabColor(soundLevelTab,R.color.white);
                        break;
                    case soundLevelTab:
                        Log.d("SCROLL","SOUNDLEVEL");

                        setTabColor(sleepTimeTab,R.color.white);
                        setTabColor(pillowTimeTab,R.color.white);
                        setTabColor(sleepScoreTab,R.color.white);
                        setTabColor(soundLevelTab,R.color.yellow_highlighten);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Returns the tab constant of the section with the highest fraction of its own height inside
     * the visible rectangle, or 0 if no section is strictly highest. Example: with a visible range
     * of 300 to 1100, a pillow section from 200 to 700 counts 700 - 300 = 400 of its 500 pixels,
     * giving 0.8.
     */
    private int getDominantSection(View scrolledView, LinearLayout st, LinearLayout pt, LinearLayout ss, LinearLayout sl)
    {
        Rect scrolledRect = new Rect();
        // The visible rectangle is taken in the root view's own coordinates so it can be compared
        // with each section's getTop and getBottom.
        scrolledView.getLocalVisibleRect(scrolledRect);

        int visibleTop = scrolledRect.top;
        int visibleBottom = scrolledRect.bottom;

        int stTop = st.getTop();
        int stBot = st.getBottom();
        int stNormalHeight = stBot-stTop;
        // The first section counts in full when both edges are visible. Otherwise, when its bottom
        // edge is visible, only the part below the visible top counts; otherwise it counts 0.
        int stHeight = (visibleTop <= stTop && stTop <= visibleBottom && visibleTop <= stBot && stBot <= visibleBottom) ?
                stNormalHeight : ((visibleTop <= stBot && stBot <= visibleBottom) ? (stBot-visibleTop) : 0);
        // A zero-height section divides 0 by 0 into NaN, which loses every comparison below.
        double stPercentage = (double)stHeight/stNormalHeight;

        int ptTop = pt.getTop();
        int ptBot = pt.getBottom();
        int ptNormalHeight = ptBot-ptTop;
        // Middle sections also count the part below a visible top edge, and count the whole
        // visible height when the section is taller than the screen and spans it.
        int ptHeight = (visibleTop <= ptTop && ptTop <= visibleBottom && visibleTop <= ptBot && ptBot <= visibleBottom) ?
                ptNormalHeight : ((visibleTop <= ptTop && ptTop <= visibleBottom) ? (visibleBottom-ptTop) :
                (visibleTop <= ptBot && ptBot <= visibleBottom) ? (ptBot-visibleTop) :
                (ptTop < visibleTop && visibleBottom < ptBot) ? (visibleBottom-visibleTop) : 0);
        double ptPercentage = (double)ptHeight/ptNormalHeight;


        int ssTop = ss.getTop();
        int ssBot = ss.getBottom();
        int ssNormalHeight = ssBot-ssTop;
        int ssHeight = (visibleTop <= ssTop && ssTop <= visibleBottom && visibleTop <= ssBot && ssBot <= visibleBottom) ?
                ssNormalHeight : ((visibleTop <= ssTop && ssTop <= visibleBottom) ? (visibleBottom-ssTop) :
                (visibleTop <= ssBot && ssBot <= visibleBottom) ? (ssBot-visibleTop) :
                (ssTop < visibleTop && visibleBottom < ssBot) ? (visibleBottom-visibleTop) : 0);
        double ssPercentage = (double)ssHeight/ssNormalHeight;

        double slPercentage;

        if(sl.getVisibility() == View.VISIBLE)
        { //shown only when there is audio data
            int slTop = sl.getTop();
            int slBot = sl.getBottom();
            int slNormalHeight = slBot-slTop;
            // The last section counts in full when both edges are visible, or from its visible top
            // edge down to the visible bottom.
            int slHeight = (visibleTop <= slTop && slTop <= visibleBottom && visibleTop <= slBot && slBot <= visibleBottom) ?
                    slNormalHeight : ((visibleTop <= slTop && slTop <= visibleBottom) ? (visibleBottom-slTop) : 0);
            slPercentage = (double)slHeight/slNormalHeight;
        }
        else
        { //hidden because there is no audio data
            slPercentage = 0;
        }

        Log.d("SCROLL","RATE : " + stPercentage + "/" + ptPercentage + "/" + ssPercentage + "/" + slPercentage);

        // Each branch needs a strict win over all three others, so equal fractions, such as two
        // fully visible sections at 1.0, fall through to 0.
        if(stPercentage > ptPercentage && stPercentage > ssPercentage && stPercentage > slPercentage)
        {
            return sleepTimeTab;
        }
        else if(ptPercentage > stPercentage && ptPercentage > ssPercentage && ptPercentage > slPercentage)
        {
            return pillowTimeTab;
        }
        else if(ssPercentage > stPercentage && ssPercentage > ptPercentage && ssPercentage > slPercentage)
        {
            return sleepScoreTab;
        }
        else if(slPercentage > stPercentage && slPercentage > ptPercentage && slPercentage > ssPercentage)
        {
            return soundLevelTab;
        }
        else
        {
            return 0;
        }

    }

    //sound data between the two times, null when there is none
    private ArrayList<WrapperSoundData> querySoundData(long startTime, long endTime)
    {
        WrapperSoundData data;

        Cursor cursor;
        // Both bounds are inclusive and bound as strings; rows come back ordered by date, oldest
        // first.
        cursor = database.rawQuery("SELECT * FROM "+
                        "AUDIO_DATA WHERE ? <= AUDIO_DATE AND AUDIO_DATE <= ? ORDER BY AUDIO_DATE ASC",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)});

        ArrayList<WrapperSoundData> results = null;

        // The list is created only when a row exists, so callers get null rather than an empty
        // list.
        if(cursor.moveToFirst())   //exists data
        {
            results = new ArrayList<>();
            do {
                data = new WrapperSoundData();
                // Columns are read by position in SELECT *: column 1 is the average decibel and
                // column 2 the date, so reordering the table's columns changes what is read.
                data.setAverageSoundDecibel(cursor.getDouble(1));
                data.setSDGDate(cursor.getLong(2));
                results.add(data);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return results;
    }

    /**
     * Returns every SLEEP_DATA_GENERAL row whose SDG_DATE lies in the inclusive range, ordered by
     * date then NUMBER, or an empty list when none match.
     */
    private ArrayList<WrapperDailySleepData> querySleepData(long startTime, long endTime)
    {
        ArrayList<WrapperDailySleepData> results = new ArrayList<>();

        WrapperDailySleepData data;
        Cursor cursor;
        cursor = database.rawQuery("SELECT * FROM "+
                        "SLEEP_DATA_GENERAL WHERE ? <= SDG_DATE AND SDG_DATE <= ? ORDER BY SDG_DATE, NUMBER ASC",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)});

        if(cursor.moveToFirst())   //exists data
        {
            do
            {
                data = new WrapperDailySleepData();
                // Columns are read by position: 1 and 2 for the pillow start and end, 4 for the
                // pillow motion score, then 6 and 5 in that order for setTimeOfHeadOnPillowAndNot.
                // Columns 7 and 8 feed the pillow wake metrics, 9 and 10 the sleep start and end,
                // 12 the total, 13 the motion score, and 14 and 15 the sleep wake metrics. Columns
                // 0, 3 and 11 are not read.
                data.setPillowTimeStartAndEnd(cursor.getLong(1),cursor.getLong(2));
                data.setPillowMotionScore(cursor.getDouble(4));
                data.setTimeOfHeadOnPillowAndNot(cursor.getLong(6),cursor.getLong(5));
                data.setPillowWakeMetrics(cursor.getInt(7),parseLongList(cursor.getString(8)));
                data.setSleepTimeStartAndEnd(cursor.getLong(9),cursor.getLong(10));
                data.setSleepTimeTotal(cursor.getLong(12));
                data.setSleepMotionScore(cursor.getDouble(13));
                data.setSleepWakeMetrics(cursor.getInt(14),parseLongList(cursor.getString(15)));
                results.add(data);
            }while(cursor.moveToNext());
        }

        cursor.close();

        return results;
    }
    /**
     * Splits a string of numbers separated by "__/__" into Longs, so "10__/__20" gives [10, 20].
     * An empty string gives null, and a non-numeric piece makes Long.valueOf throw
     * NumberFormatException.
     */
    private ArrayList<Long> parseLongList(String input)
    {
        if(input.length() == 0) return null;
        String[] splits = input.split("__/__");

        ArrayList<Long> results = new ArrayList<>();
        for(String split : splits)
        {
            results.add(Long.valueOf(split));
        }

        return results;
    }

    /**
     * Maps a tab constant to its title TextView; any other value, including the 0 from
     * getDominantSection, returns without change. The color argument is a colour resource id.
     */
    private void setTabColor(int tab, int color)
    {
        TextView titleToChange;

        switch(tab)
        {
            case sleepTimeTab:
                titleToChange = sleepTimeTitle;
                break;
            case pillowTimeTab:
                titleToChange = pillowTimeTitle;
                break;
            case sleepScoreTab:
                titleToChange = sleepScoreTitle;
                break;
            case soundLevelTab:
                titleToChange = soundLevelTitle;
                break;
            default:
                return;
        }
        titleToChange.setTextColor(getResources().getColor(color));
    }


}
