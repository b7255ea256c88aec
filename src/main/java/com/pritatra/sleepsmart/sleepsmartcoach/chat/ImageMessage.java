package com.pritatra.sleepsmart.sleepsmartcoach.chat;

import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;

/**
 * This is the image message in the chat
 */
public class ImageMessage extends ChatMessage {
    /**
     * Returned boxed as Integer, it is both the Glide load source and the adapter's cache key, so
     * equal IDs share one ImageView.
     */
    private int imageId;

    /**
     * Constructor
     * @param theSender the sender of the message, 0 is coach, 1 is user
     * @param theTimestamp the timestamp
     * @param theImageId pass the resource ID of the image to be displayed
     * @param theLoading the loading state
     */
    public ImageMessage(int theSender, long theTimestamp, int theImageId, boolean theLoading) {
        super(theSender, theTimestamp, theLoading);
        imageId = theImageId;
    }

    @Override
    public Object getContent() {
        return imageId;
    }

}
