package com.pritatra.sleepsmart.sleepsmartcoach.chat;

import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;

/**
 * This is the text message in the chat
 */
public class TextMessage extends ChatMessage {
    /**
     * Shown at 16sp; null shows an empty bubble.
     */
    private String text;

    /**
     * Constructor, which defaults to no loading state
     * @param theSender the sender of the message, 0 is coach, 1 is user
     * @param theTimestamp the timestamp
     * @param theText the text to be displayed
     */
    public TextMessage(int theSender, long theTimestamp, String theText) {
        // A text message built this way shows its text at once, with no loading indicator.
        super(theSender, theTimestamp, false);
        text = theText;
    }

    /**
     * Constructor
     * @param theSender the sender of the message, 0 is coach, 1 is user
     * @param theTimestamp the timestamp
     * @param theText the text to be displayed
     * @param theLoading the loading state
     */
    public TextMessage(int theSender, long theTimestamp, String theText, boolean theLoading) {
        super(theSender, theTimestamp, theLoading);
        text = theText;
    }

    @Override
    public Object getContent() {
        // ChatAdapter casts this to String; it is never null-checked before being shown.
        return text;
    }

}
