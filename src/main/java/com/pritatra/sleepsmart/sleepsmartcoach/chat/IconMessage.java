package com.pritatra.sleepsmart.sleepsmartcoach.chat;

import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;

/**
 * This is the icon row message in the chat
 */
public class IconMessage extends ChatMessage {
    /**
     * Each comma-separated entry must be an integer index into the adapter's icon table (0 to 11);
     * an empty string draws one empty row with no icons.
     */
    private String iconIds;

    /**
     * Constructor, which defaults to no loading state
     * @param theSender the sender of the message, 0 is coach, 1 is user
     * @param theTimestamp the timestamp
     * @param theIconIds the IDs of icons in the row, which is comma-separated
     */
    public IconMessage(int theSender, long theTimestamp, String theIconIds) {
        // Icon rows built with this constructor are never in the loading state, so the row is
        // drawn straight away.
        super(theSender, theTimestamp, false);
        iconIds = theIconIds;
    }

    /**
     * Constructor
     * @param theSender the sender of the message, 0 is coach, 1 is user
     * @param theTimestamp the timestamp
     * @param theIconIds the IDs of icons in the row, which is comma-separated
     * @param theLoading the loading state
     */
    public IconMessage(int theSender, long theTimestamp, String theIconIds, boolean theLoading) {
        super(theSender, theTimestamp, theLoading);
        iconIds = theIconIds;
    }

    @Override
    public Object getContent() {
        return iconIds;
    }

}
