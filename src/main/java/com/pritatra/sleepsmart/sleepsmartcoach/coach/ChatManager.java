package com.pritatra.sleepsmart.sleepsmartcoach.coach;

import android.content.Context;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.TextMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperCoachingEngine;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperCoachingLog;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperDailySleepData;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperEmojiLog;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperSoundData;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chat manager handles transactions between native coaching logic and user interface
 */

public class ChatManager {
    private WrapperCoachingEngine engine;

    /**
     * Conversation phase
     * PHASE_INITIATION - beginning of the chatbot conversation
     */
    private static final int PHASE_INITIATION = 1;
    /**
     * Options are used to advance chat conversations between the states
     */
    private List<ChatOption> options;
    private ChatState chatState;

    private SleepDatabase dataStore;

    private Context context;

    public ChatManager(Context context) {
        this.dataStore = SleepDatabase.getInstance(context);
        this.chatState = dataStore.getLatestChatState();
        this.engine = new WrapperCoachingEngine();

        // if no chat state available, do the initialization
        if (chatState == null) {
            // This new state is kept only in memory until saveState stores it.
            this.chatState = new ChatState(PHASE_INITIATION, 1,
                    System.currentTimeMillis());
        } else if(chatState.phase == PHASE_INITIATION &&
                  chatState.stateID != 1) {
            // reset the initiation phase to its first state
            chatState.stateID = 1;
        }

        WrapperUserProfile up = dataStore.getLatestProfile();
        // if user profile is available, insert it in to the engine
        if (up != null && up.getIdealSleepAmount() != Long.MAX_VALUE){
            engine.insertUserProfile(up);
        }

        // inject all emojiLogs into the engine
        List<WrapperEmojiLog> emojiLogs = dataStore.getEmojiLogs();
        for(WrapperEmojiLog emojiLog : emojiLogs) {
            engine.pushEmojiLog(emojiLog);
        }

        // inject all coachingLogs into the engine
        ArrayList<WrapperCoachingLog> coachingLogs = dataStore.getCoachingLogs();
        // Coaching logs are pushed in the order the database returns them.
        for (int i = 0; i < coachingLogs.size(); i++) {
            engine.pushCoachingLog(coachingLogs.get(i));
        }

        // inject all sleep data
        List<WrapperDailySleepData> sleepData = dataStore.getSleepData();
        for(WrapperDailySleepData data : sleepData) {
            engine.insertDailySleepData(data);
        }

        // inject all sound data
        List<WrapperSoundData> soundData = dataStore.getAudioData();
        for(WrapperSoundData data : soundData) {
            engine.insertSoundData(data);
        }

        // The context is assigned only after all engine data has been loaded.
        this.context = context;
    }

    /**
     * Save given state in to the database
     * @param nextState state to save
     */
    private void saveState(int nextState) {
        /*
         * In PHASE_INITIATION, next state 0 moves the conversation to state 2
         */

        if (this.chatState.phase == PHASE_INITIATION && nextState == 0) {
            // Only next state 0 in the initiation phase changes stateID. Any other value stores
            // the state with stateID unchanged.
            this.chatState.stateID = 2;
        }

        // The timestamp is refreshed before each insert so the newest row reflects the latest
        // step.
        chatState.timestamp = System.currentTimeMillis();
        dataStore.insertChatState(chatState);
        Log.d("ChatManager", "chatState.stateID : " + Integer.toString(chatState.stateID));
    }

    /**
     * Get coaching recommendation from the engine.
     * Add the recommended coaching to chat logs and return it as a TextMessage.
     * @return list containing the recommendation message, empty if there is none
     */
    public List<ChatMessage> getRecommendations() {
        List<ChatMessage> recommends = new ArrayList<>();
        if(this.chatState.getPhase() == PHASE_INITIATION) {
            // Only state 1 of the initiation phase yields a recommendation. After an option with
            // next state 0 is sent, stateID becomes 2 and later calls return an empty list until
            // the constructor resets it to 1.
            if(this.chatState.getStateID() == 1) {
                Log.d("RECOMMENDATION", "READY");
                // The display language is taken in Locale.US so the comparison with "Korean" holds
                // whatever the device language is.
                String locale = Locale.getDefault().getDisplayLanguage(Locale.US);
                Log.d("RECOMMENDATION LOCALE", locale);
                WrapperCoachingLog log;
                // The engine gets 2 for a Korean display language and 1 for every other language.
                if(locale.equals("Korean")) log = engine.getNextCoachingLog(2);
                else log = engine.getNextCoachingLog(1);

                if (log != null) {
                    Log.d("RECOMMENDATION", log.getRecommendation());
                    // 0: message from the coach
                    TextMessage tm = new TextMessage(0, System.currentTimeMillis(), log.getRecommendation(), true);
                    // The coaching log is stored so the next ChatManager pushes it back into the
                    // engine along with the earlier logs.
                    dataStore.insertCoachingLog(log);
                    dataStore.insertConversationMessage(tm);
                    recommends.add(tm);
                }
            }
        }

        return recommends;
    }


    /**
     * Push the chat conversation forward
     * @param option selected from current options
     */
    public void sendOption(ChatOption option) {
        // User message is TextMessage (1: message from the user)
        TextMessage tm = new TextMessage(1, System.currentTimeMillis(), option.getText());
        // The user's message is stored before the state advances.
        dataStore.insertConversationMessage(tm);

        // Push chat state forward based on current option
        this.saveState(option.getNextState());
    }

    /**
     * Generate new options based on current chat state
     * @return options for current chat state, null outside PHASE_INITIATION
     */
    public List<ChatOption> getOptions() {
        // The options field is replaced on every call, including when null is returned.
        options = new ArrayList<>();
        if (chatState.getPhase() != PHASE_INITIATION) {
            return null;
        }
        // The single option has no text and leads to next state 0, which moves the initiation
        // phase to state 2.
        options.add(new ChatOption(1, 0, null));
        return options;
    }

    /**
     * Chat state defines the phase and state within the phase
     */
    public static class ChatState {
        private int phase;
        private int stateID;
        private long timestamp;

        /**
         * Constructor
         * @param phase conversation phase
         * @param stateID The state within the phase
         * @param timestamp timestamp
         */
        public ChatState(int phase, int stateID, long timestamp) {
            this.phase = phase;
            this.stateID = stateID;
            this.timestamp = timestamp;
        }
        public int getPhase() { return phase; }
        public int getStateID() { return stateID; }
        public long getTimestamp() { return timestamp; }
    }

    public static class ChatOption {
        private int id;
        private int nextState;
        private String text;

        public ChatOption(int id, int nextState, String text) {
            this.id = id;
            this.nextState = nextState;
            this.text = text;
        }
        public int getId() { return id; }
        public void setText(String text) {
            this.text = text;
        }
        public int getNextState() {
            return nextState;
        }
        public String getText() {
            return text;
        }
    }
}
