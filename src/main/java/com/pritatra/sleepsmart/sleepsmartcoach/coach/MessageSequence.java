package com.pritatra.sleepsmart.sleepsmartcoach.coach;

import android.os.Handler;

import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;

import java.util.Iterator;

/**
 * A coach's messages shown one after another, each after a typing delay.
 */
public class MessageSequence {

    /**
     * Handler callback that walks a sequence of messages: current is the one being typed,
     * iterator gives the ones still to come.
     */
    public static abstract class SequenceHandler implements Handler.Callback {
        /**
         * Both are public and not final, so the subclass's callback can move current on to
         * iterator's next message as each one is shown.
         */
        public ChatMessage current;
        public Iterator<ChatMessage> iterator;

        public SequenceHandler(ChatMessage current, Iterator<ChatMessage> iterator) {
            this.current = current;
            this.iterator = iterator;
        }
    }
}
