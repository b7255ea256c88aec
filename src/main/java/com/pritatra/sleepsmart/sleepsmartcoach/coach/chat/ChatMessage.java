package com.pritatra.sleepsmart.sleepsmartcoach.coach.chat;

/**
 * This is a class for message in the chat
 */
public abstract class ChatMessage {

    /**
     * Read by ChatAdapter, which lays out 1 as the user and 0 as the coach; any other value gets
     * no sender layout at all, so the view keeps whatever layout it last had.
     */
    private int sender;
    private long timestamp;
    /**
     * The only field with a setter; sender and timestamp stay as constructed.
     */
    private boolean loading;

    /**
     * Constructor
     * @param theSender message sender, 0 is coach, 1 is user
     * @param theTimestamp timestamp
     * @param theLoading loading state
     */
    public ChatMessage(int theSender, long theTimestamp, boolean theLoading) {
        this.timestamp = theTimestamp;
        this.sender = theSender;
        this.loading = theLoading;
    }

    /**
     * ChatAdapter casts the result by subclass: String for icons and text, LineChart for charts,
     * and the key of its image cache for images.
     */
    public abstract Object getContent();

    /**
     * Update loading state
     * @param theLoading the loading state
     */
    public void setLoading(boolean theLoading) {
        // The adapter reads this flag on every bind; when it is true the loading indicator
        // replaces the content, whatever the message type.
        loading = theLoading;
    }

    /**
     * Returns the sender exactly as constructed, so it is 0, 1 or any other value the caller
     * passed.
     */
    public int getSender() {
        return this.sender;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isLoading() {
        return this.loading;
    }
}
