/*
 * Runs the coach chat screen: it loads the saved conversation, replays it into a list, then shows
 * the coach's replies one at a time with a one-second loading effect before offering an input bar.
 * Typed text goes to ChatManager, which supplies the next replies and options, except the exact
 * word "help", which starts a small menu driven by the step field and runStep. Mood and activity
 * flags sent from the emoji screen are stored locally and remotely, echoed as an icon message and
 * sometimes answered. Delayed replies are posted through Handler objects held in fields so that
 * onPause and onDestroyView can cancel their pending messages.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.coach;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bigkoo.pickerview.listener.OnDismissListener;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ChatAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.IconMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.TextMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.tour.TourDialogFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperEmojiLog;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.SoftKeyboardWatcher;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.CloudDataUploader;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.TutorialDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Acts as the click target for the root layout and list rows, as a picker dismiss listener, and as
 * the receiver of emoji logs from CoachEmojiFragment.
 */
public class CoachFragment extends Fragment implements View.OnClickListener, OnDismissListener,
        CoachEmojiFragment.OnEmojiSendListener {

    private SleepDatabase sleepDatabase;
    /**
     * Conversation log read from the database in setupChat; the adapter keeps its own list, filled
     * through addMessage.
     */
    private ArrayList<ChatMessage> messages;

    private ChatManager chatManager;

    private LinearLayout rootLayout;
    private ListView chatList;
    private LinearLayout userInputContainer;

    private View rootView;

    private SoftKeyboardWatcher.KeyboardListener keyboardListener;

    private ChatAdapter chatAdapter;

    /**
     * Holds only the most recently created delayed-reply handler; every new reply overwrites it,
     * so onPause can cancel just that one.
     */
    private Handler handler;
    /**
     * Kept apart from handler so that a later reply cannot replace it and its tour dialog is
     * cancelled only when the view is destroyed.
     */
    private Handler tourHandler;

    private final int stateHelp = 1;
    private final int stateTour = 2;
    private final int stateAboutPillow = 3;
    private final int stateHowAppWorks = 4;

    /**
     * Current menu state read by runStep; it is set to one of the four constants above just before
     * each runStep call.
     */
    private int step;

    /**
     * Builds a rounded menu button for the input bar; the caller attaches the click listener and
     * adds it to userInputContainer.
     */
    private Button createButton(@DrawableRes int background, String text) {
        Button userInput = new Button(getContext());
        // Each button fills the height of the input bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, DisplayUtils.dpToPx(getContext(), 5), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 5));
        // Clearing the transformation method turns off the button style's default all-caps text so
        // labels show as written.
        userInput.setTransformationMethod(null);
        userInput.setPadding(DisplayUtils.dpToPx(getContext(), 5), 0, DisplayUtils.dpToPx(getContext(), 5), 0);
        userInput.setLayoutParams(layoutParams);
        userInput.setText(text);
        userInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        userInput.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        userInput.setTextColor(Color.WHITE);
        userInput.setBackground(ContextCompat.getDrawable(getContext(), background));

        return userInput;
    }

    /**
     * Does nothing when the field holds only whitespace, so the input bar stays on screen;
     * otherwise the keyboard is hidden and the bar is cleared before the message is posted.
     */
    private void sendInput(ChatManager.ChatOption option, EditText editText) {
        if (!isBlank(editText)) {
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            ChatMessage textMessage;
            // The match is exact and case-sensitive on the untrimmed text: "help" opens the menu,
            // but "Help" or " help" go to ChatManager as ordinary input.
            if (editText.getText().toString().equals("help")) {
                textMessage = new TextMessage(1,
                        System.currentTimeMillis(),
                        editText.getText().toString());

                userInputContainer.removeAllViews();
                userInputContainer.setBackgroundColor(0);

                // The user's message is added before runStep so that the coach's help answer
                // appears below it.
                addMessage(textMessage);

                step = stateHelp;
                runStep();
            } else {
                textMessage = new TextMessage(1,
                        System.currentTimeMillis(),
                        editText.getText().toString());

                userInputContainer.removeAllViews();
                userInputContainer.setBackgroundColor(0);

                // The option carries the typed text to ChatManager, and sendOption must run before
                // getRecommendations so the replies shown reflect this input.
                option.setText(editText.getText().toString());
                chatManager.sendOption(option);

                addMessage(textMessage);

                showMessages(chatManager.getRecommendations());
            }
        }
    }

    /**
     * For example "   " trims to length 0 and counts as blank, while " a " does not.
     */
    private boolean isBlank(EditText editText) {
        String str = editText.getText().toString();
        return str.trim().length() == 0;
    }

    private void scrollToBottom() {
        chatList.setSelection(chatList.getCount() - 1);
    }

    /**
     * Carries the message being revealed and, for a sequence, the iterator of those still to come;
     * showMessages reassigns these public fields as it walks the list.
     */
    public static abstract class MessageCallback implements Handler.Callback {
        public ChatMessage message;
        public Iterator<ChatMessage> iterator;

        public MessageCallback(ChatMessage message, @Nullable Iterator<ChatMessage> iterator) {
            this.message = message;
            this.iterator = iterator;
        }
    }

    /**
     * Each branch either posts a loading reply plus menu buttons or reopens the normal input bar
     * using the first option from ChatManager.
     */
    private void runStep() {
        switch (step) {
            case stateHelp: {
                // Created in its loading state, so it shows the loading effect until the handler
                // below clears the flag one second later.
                final ChatMessage reply = new TextMessage(0,
                        System.currentTimeMillis(),
                        getContext().getString(R.string.coach_help_answer),
                        true);
                addMessage(reply);

                // Assigning to handler means onPause can cancel this reveal; if cancelled, the
                // reply stays in its loading state.
                handler = new Handler(new MessageCallback(reply, null) {
                    @Override
                    public boolean handleMessage(Message msg) {
                        reply.setLoading(false);
                        chatAdapter.notifyDataSetChanged();

                        return true;
                    }
                });
                handler.sendEmptyMessageDelayed(0, 1000);

                // Each of the three buttons clears the bar, echoes its own label as a user
                // message, sets the matching step and calls runStep again.
                Button button = createButton(R.drawable.button_onboarding_maintheme, getContext().getString(R.string.coach_tour));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userInputContainer.removeAllViews();
                        step = stateTour;
                        addMessage(new TextMessage(1,
                                System.currentTimeMillis(),
                                getContext().getString(R.string.coach_tour)));
                        runStep();
                    }
                });
                userInputContainer.addView(button);

                button = createButton(R.drawable.button_onboarding_maintheme, getContext().getString(R.string.coach_aboutapillow));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userInputContainer.removeAllViews();
                        step = stateAboutPillow;
                        addMessage(new TextMessage(1,
                                System.currentTimeMillis(),
                                getContext().getString(R.string.coach_aboutapillow)));
                        runStep();
                    }
                });
                userInputContainer.addView(button);

                button = createButton(R.drawable.button_onboarding_maintheme, getContext().getString(R.string.coach_howtheappworks));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userInputContainer.removeAllViews();
                        step = stateHowAppWorks;
                        addMessage(new TextMessage(1,
                                System.currentTimeMillis(),
                                getContext().getString(R.string.coach_howtheappworks)));
                        runStep();
                    }
                });
                userInputContainer.addView(button);
                break;
            }
            case stateTour: {
                final ChatMessage reply = new TextMessage(0,
                        System.currentTimeMillis(),
                        getContext().getString(R.string.coach_tour_answer),
                        true);
                addMessage(reply);

                // When the one-second delay ends, this callback ends the loading state, opens the
                // tour dialog and restores the input bar in that order.
                tourHandler = new Handler(new MessageCallback(reply, null) {
                    @Override
                    public boolean handleMessage(Message msg) {
                        reply.setLoading(false);
                        chatAdapter.notifyDataSetChanged();
                        new TourDialogFragment().show(getFragmentManager(), "TOUR");
                        // Uses only the first option; getOptions must return a non-empty list
                        // here, or get(0) throws.
                        showInputBar(chatManager.getOptions().get(0));
                        return true;
                    }
                });
                tourHandler.sendEmptyMessageDelayed(0, 1000);
                break;
            }
            // Both of these states just bring back the normal input bar; unlike the help and tour
            // states, no coach answer is added.
            case stateAboutPillow: {
                showInputBar(chatManager.getOptions().get(0));
                break;
            }
            case stateHowAppWorks: {
                showInputBar(chatManager.getOptions().get(0));
                break;
            }
        }
    }

    /**
     * The tutorial appears only when the stored preference still asks for it and no TutorialDialog
     * is already marked as shown.
     */
    private void showTutorial() {
        if (!AppPreferences.getInstance(getContext()).shouldShowCoachTutorial())
            return;
        if (TutorialDialog.getShown())
            return;

        TutorialDialog tutorialDialog = new TutorialDialog();
        tutorialDialog.setTranslucentFog(true);
        tutorialDialog.setFogAbove(0, 1.0f);
        // All fog and triangle sizes are given in dp and converted with DisplayUtils, so the
        // highlighted area keeps its size across screen densities.
        tutorialDialog.setFogLeft(DisplayUtils.dpToPx(getContext(), 5), 0);
        tutorialDialog.setFogHole(DisplayUtils.dpToPx(getContext(), 40), DisplayUtils.dpToPx(getContext(), 40), 0);
        tutorialDialog.setFogRight(0, 1.0f);
        tutorialDialog.setFogBottom(DisplayUtils.dpToPx(getContext(), 72), 0);
        tutorialDialog.setContentGravity(Gravity.BOTTOM);
        tutorialDialog.setTriangleAboveVisibility(View.GONE);
        tutorialDialog.setTriangleBottomGravity(Gravity.START);
        tutorialDialog.setTriangleBottomLeftWidth(DisplayUtils.dpToPx(getContext(), 20));
        tutorialDialog.setContentBottomHeight(DisplayUtils.dpToPx(getContext(), 114));
        tutorialDialog.setMessage("Click this and send your current mood to Sophie! She will advise you based on your sleep data, feelings and activities.");
        tutorialDialog.setButtonText("OK!");

        // Dismissing the dialog records that the tutorial was seen, so later views of this screen
        // skip it through the first guard.
        tutorialDialog.setDismissListener(new TutorialDialog.DismissListener() {
            @Override
            public void onDismissed() {
                AppPreferences.getInstance(getContext()).dismissCoachTutorial();
            }
        });

        tutorialDialog.show(getFragmentManager(), "TUTORIAL1");
    }

    /**
     * Must run after bindViews, because it sets the adapter on chatList and addMessage depends on
     * chatAdapter.
     */
    private void setupChat() {
        messages = sleepDatabase.getConversationLog();
        // On a first launch the empty log is seeded with two greetings, saved to the database so
        // they are not added again next time.
        if (messages.size() == 0) {
            TextMessage coachHi = new TextMessage(0,
                    System.currentTimeMillis(),
                    getString(R.string.coach_hi));
            sleepDatabase.insertConversationMessage(coachHi);
            messages.add(coachHi);

            TextMessage niceToMeetYou = new TextMessage(0,
                    System.currentTimeMillis(),
                    getString(R.string.coach_nicetomeetyou));
            sleepDatabase.insertConversationMessage(niceToMeetYou);
            messages.add(niceToMeetYou);
        }

        // The adapter starts empty and the stored messages are replayed through addMessage, so the
        // list ends scrolled to the last one.
        chatAdapter = new ChatAdapter(getActivity(), new ArrayList<ChatMessage>());
        chatList.setAdapter(chatAdapter);

        for (int i = 0; i < messages.size(); ++i) {
            addMessage(messages.get(i));
        }

        Log.d("TEST", "SIZE: " + messages.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must implement SoftKeyboardWatcher.KeyboardListener, otherwise this
        // cast throws a ClassCastException.
        keyboardListener = (SoftKeyboardWatcher.KeyboardListener) getActivity();
        sleepDatabase = SleepDatabase.getInstance(getContext());
        chatManager = new ChatManager(getContext());

        // Order matters: views are bound before setupChat uses chatList, and setupChat creates the
        // adapter before showMessages adds replies.
        rootView = inflater.inflate(R.layout.fragment_coach, container, false);
        bindViews();

        showTutorial();
        setupChat();

        showMessages(chatManager.getRecommendations());

        return rootView;
    }

    /**
     * Only an option with id 1 produces a bar, made of an emoji button, a text field and a send
     * button; any other id adds nothing.
     */
    public void showInputBar(final ChatManager.ChatOption option) {
        if (option.getId() == 1) {
            // The emoji button is a fixed 30 by 30 dp square with weight 0, so it keeps its size
            // while the two weighted views share the rest.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getContext(), 30), DisplayUtils.dpToPx(getContext(), 30));
            buttonParams.weight = 0.0f;
            buttonParams.gravity = Gravity.CENTER_VERTICAL;
            buttonParams.setMargins(DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 10));
            Button button = new Button(getContext());
            button.setLayoutParams(buttonParams);
            button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_smile));
            // Hides the keyboard and tells the activity, then switches to the emoji tab, which
            // reports back through onEmojiSend.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View v = getActivity().getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        ((ActivityMain) getActivity()).onKeyboardHidden();
                    }

                    // 4 is the emoji picker screen
                    ((ActivityMain) getActivity()).showTabFragment(4);
                }
            });

            // With zero widths and weights 0.8 and 0.2, the text field and send button split the
            // space left beside the emoji button 80 to 20.
            LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            editTextParams.weight = 0.8f;
            editTextParams.setMargins(0, DisplayUtils.dpToPx(getContext(), 5), 0, DisplayUtils.dpToPx(getContext(), 5));
            final EditText editText = new EditText(getContext());
            editText.setLayoutParams(editTextParams);
            editText.setHint(R.string.coach_chat_hint);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            editText.setBackgroundResource(R.drawable.rounded_edittext);
            editText.setPadding(DisplayUtils.dpToPx(getContext(), 5), 0, 0, 0);

            LinearLayout.LayoutParams buttonSendParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            buttonSendParams.weight = 0.2f;
            buttonSendParams.setMargins(DisplayUtils.dpToPx(getContext(), 10), 0, DisplayUtils.dpToPx(getContext(), 10), 0);
            Button sendButton = new Button(getContext());
            sendButton.setLayoutParams(buttonSendParams);
            sendButton.setText(R.string.coach_send);
            sendButton.setTextColor(Color.DKGRAY);
            sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            sendButton.setBackgroundColor(Color.TRANSPARENT);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The option and field captured here are the ones built for this bar, so a
                    // send always answers the option that created it.
                    sendInput(option, editText);
                }
            });

            // The grey backdrop marks the bar as active; sendInput resets it to 0, which is fully
            // transparent, when it clears the bar.
            userInputContainer.setBackgroundColor(Color.rgb(220, 220, 220));

            userInputContainer.addView(button);
            userInputContainer.addView(editText);
            userInputContainer.addView(sendButton);
        }
    }

    /**
     * Every addition redraws the list and scrolls to the newest row, so replaying a long log
     * refreshes once per message.
     */
    public void addMessage(ChatMessage message) {
        chatAdapter.addMessage(message);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Maps each set flag to a name and a numeric code, for example happy and tired give
     * "HappyTired" and "0,5,", both in fixed order from 0 to 11 with a trailing comma.
     */
    @Override
    public void onEmojiSend(WrapperEmojiLog log) {
        long time = log.getDate();
        StringBuilder statuses = new StringBuilder();
        StringBuilder statusesNumbers = new StringBuilder();

        if (log.isHappy()) {
            statuses.append("Happy");
            statusesNumbers.append("0,");
        }
        if (log.isNeutral()) {
            statuses.append("Neutral");
            statusesNumbers.append("1,");
        }
        if (log.isSad()) {
            statuses.append("Sad");
            statusesNumbers.append("2,");
        }
        if (log.isPoorSleep()) {
            statuses.append("PoorSleep");
            statusesNumbers.append("3,");
        }
        if (log.isStressed()) {
            statuses.append("Stressed");
            statusesNumbers.append("4,");
        }
        if (log.isTired()) {
            statuses.append("Tired");
            statusesNumbers.append("5,");
        }
        if (log.isExercise()) {
            statuses.append("Exercise");
            statusesNumbers.append("6,");
        }
        if (log.isTravel()) {
            statuses.append("Travel");
            statusesNumbers.append("7,");
        }
        if (log.isSick()) {
            statuses.append("Sick");
            statusesNumbers.append("8,");
        }
        if (log.isFruitsVeg()) {
            statuses.append("FruitsVeg");
            statusesNumbers.append("9,");
        }
        if (log.isAlcohol()) {
            statuses.append("Alcohol");
            statusesNumbers.append("10,");
        }
        if (log.isCaffeine()) {
            statuses.append("Caffeine");
            statusesNumbers.append("11,");
        }

        // A log with no flag set stops here, so nothing is saved or shown.
        if (statuses.length() == 0)
            return;

        // The log goes to the cloud uploader and the local database, and the flag codes are stored
        // as a user entry at the log's own time.
        CloudDataUploader.getInstance(getContext()).saveEmojiLog(log);
        sleepDatabase.insertEmojiLog(log);

        sleepDatabase.insertConversationEntry(statuses.toString(),
                null,
                statusesNumbers.toString(),
                time,
                1);

        // The icon message shows the same code string that was stored, rather than the names.
        ChatMessage textMessage = new IconMessage(1, time, statusesNumbers.toString());
        addMessage(textMessage);

        final TextMessage reply;

        Random random = new Random(System.currentTimeMillis());
        // nextInt(3) returns 0, 1 or 2, so about one log in three gets no coach reply at all.
        switch (random.nextInt(3)) {
            case 0:
                reply = new TextMessage(0,
                        System.currentTimeMillis(),
                        getString(R.string.coach_thankyou),
                        true);
                break;
            case 1:
                reply = new TextMessage(0,
                        System.currentTimeMillis(),
                        getString(R.string.coach_okigotit),
                        true);
                break;
            default:
                reply = null;
        }

        if (reply == null)
            return;

        // The reply is saved while still marked as loading, before the handler clears the flag;
        // only the in-memory object is changed after one second.
        sleepDatabase.insertConversationMessage(reply);
        addMessage(reply);
        handler = new Handler(new MessageCallback(reply, null) {
            @Override
            public boolean handleMessage(Message msg) {
                reply.setLoading(false);
                chatAdapter.notifyDataSetChanged();
                return true;
            }
        });
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onDismiss(Object o) {
        keyboardListener.onKeyboardHidden();
    }

    // Show coach replies with loading effect between them.
    // If there's no replies to show, just show user options.
    public void showMessages(List<ChatMessage> messages) {
        // Show coach replies with loading effect between them.
        Iterator<ChatMessage> iterator = messages.iterator();
        if (iterator.hasNext()) {
            // Only the first reply is added right away; each later reply is added when the
            // previous one finishes loading.
            final ChatMessage message = iterator.next();
            addMessage(message);

            // Inside this callback, message and iterator refer to the inherited MessageCallback
            // fields rather than the outer final variables, which is why message can be reassigned
            // to the next reply.
            handler = new Handler(new MessageCallback(message, iterator) {
                @Override
                public boolean handleMessage(Message msg) {
                    message.setLoading(false);
                    chatAdapter.notifyDataSetChanged();

                    // For three replies the first stops loading after one second, the second after
                    // two, the third after three, and only then does the input bar appear.
                    if (iterator.hasNext()) {
                        message = iterator.next();
                        addMessage(message);
                        // Reposting on handler works because this callback is the one handler
                        // holds, unless a newer reply has replaced that field in the meantime.
                        handler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        List<ChatManager.ChatOption> options = chatManager.getOptions();
                        // A null options list means the conversation offers no input, so the bar
                        // stays empty after the last reply.
                        if (options == null) {
                            return true;
                        }

                        for (int i = 0; i < options.size(); ++i) {
                            showInputBar(options.get(i));
                        }
                    }

                    return true;
                }
            });
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            // If there's no replies to show, just show user options.
            List<ChatManager.ChatOption> options = chatManager.getOptions();
            if (options == null) {
                return;
            }

            for (int i = 0; i < options.size(); ++i) {
                showInputBar(options.get(i));
            }
        }
    }

    // Binding

    public void bindViews() {
        // Tapping empty space on the root layout goes to onClick, which hides the keyboard.
        rootLayout = (LinearLayout) rootView.findViewById(R.id.coach_root);
        rootLayout.setOnClickListener(this);
        chatList = (ListView) rootView.findViewById(R.id.coach_chatlist);
        // Row taps reuse onClick, which ignores the view passed in and only hides the keyboard.
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                onClick(view);
            }
        });
        // The bar starts transparent and empty; showInputBar and runStep fill it later, and END
        // gravity keeps menu buttons on the trailing side.
        userInputContainer = (LinearLayout) rootView.findViewById(R.id.coach_userinput_container);
        userInputContainer.setBackgroundColor(Color.TRANSPARENT);
        userInputContainer.removeAllViews();
        userInputContainer.setGravity(Gravity.END);
    }

    @Override
    public void onClick(View view) {
        // The activity is told only when a focused view existed, because otherwise no keyboard was
        // open.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            ((ActivityMain)getActivity()).onKeyboardHidden();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (handler != null) {
            // Only pending messages on the handler last assigned are dropped; the tour reply's
            // handler is kept until the view goes, so its tour still opens after a pause.
            handler.removeMessages(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tourHandler != null) tourHandler.removeMessages(0);
    }
}
