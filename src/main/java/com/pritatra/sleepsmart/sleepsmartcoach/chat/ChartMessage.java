package com.pritatra.sleepsmart.sleepsmartcoach.chat;

import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;
import com.github.mikephil.charting.charts.LineChart;

/**
 * This is the chart message in the chat
 */
public class ChartMessage extends ChatMessage {

    /**
     * One chart view belongs to one message; ChatAdapter adds this instance to the row.
     */
    private LineChart chart;

    /**
     * Constructor
     * @param theSender the sender of the message, 0 is coach, 1 is user
     * @param theTimestamp the timestamp
     * @param theChart the chart to be displayed
     * @param theLoading the loading state
     */
    public ChartMessage(int theSender, long theTimestamp, LineChart theChart, boolean theLoading) {
        super(theSender, theTimestamp, theLoading);
        chart = theChart;
    }

    @Override
    public Object getContent() {
        // Returned as LineChart, which ChatAdapter casts directly.
        return chart;
    }

}
