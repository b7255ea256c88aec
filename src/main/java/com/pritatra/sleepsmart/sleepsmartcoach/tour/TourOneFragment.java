/*
 * First tour page: plays a scripted coach chat in a ListView. onCreateView resets the script,
 * posts an icon message and schedules the first tick. Each tick of stepHandler, 1200 ms apart,
 * takes the loading state off the current message; for steps 0 and 1 it also posts the next text
 * message and schedules another tick. Every message goes through addMessage, which appends it,
 * refreshes the list and scrolls to the end.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tour;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ChatAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.IconMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.TextMessage;

public class TourOneFragment extends Fragment {

    private View chatView;
    private ListView chatList;
    /**
     * Position in the script: 0 and 1 each add one more message, while 2 only finishes the last
     * one and schedules nothing.
     */
    private int step;
    private ChatAdapter chatAdapter;
    /**
     * The message currently shown as loading, whose loading state the next tick turns off.
     */
    private ChatMessage currentMessage;

    private void scrollToBottom() {
        // Callers always add a message first, so the count is at least 1 and the selected index is
        // never -1.
        chatList.setSelection(chatList.getCount() - 1);
    }

    // Plays the demo chat: each tick finishes the current message and posts the next one
    private Handler stepHandler = new Handler(new Handler.Callback() {
        // Timeline from onCreateView: at 1200 ms step 0 finishes the icon message and adds the
        // first text, at 2400 ms step 1 finishes that and adds the second, and at 3600 ms step 2
        // finishes the second and the chat stops.
        @Override
        public boolean handleMessage(Message msg) {
            switch (step) {
                case 0:
                    step = 1;
                    currentMessage.setLoading(false);
                    chatAdapter.notifyDataSetChanged();
                    currentMessage = new TextMessage(0, System.currentTimeMillis(), "Your are awesome! Fruits and Veggies 6 times in a " +
                            "week. Cheers to that! Keep it healthy, keep it going.", true);
                    addMessage(currentMessage);
                    stepHandler.sendEmptyMessageDelayed(0, 1200);
                    break;

                case 1:
                    step = 2;
                    currentMessage.setLoading(false);
                    chatAdapter.notifyDataSetChanged();
                    currentMessage = new TextMessage(0, System.currentTimeMillis(), "One thing to note - if you exercise intensely in the evenings, " +
                            "it can raise your core body temperature in a way that makes it hard to get restful sleep!", true);
                    addMessage(currentMessage);
                    stepHandler.sendEmptyMessageDelayed(0, 1200);
                    break;

                case 2:
                    currentMessage.setLoading(false);
                    chatAdapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        chatView = inflater.inflate(R.layout.fragment_tour_one, container, false);

        chatList = (ListView)chatView.findViewById(R.id.tourone_chatlist);
        chatAdapter = new ChatAdapter(getActivity(), new ArrayList<ChatMessage>());
        chatList.setAdapter(chatAdapter);

        // Resetting here means a recreated view replays the chat from the start with a new, empty
        // adapter.
        step = 0;
        currentMessage = new IconMessage(1, System.currentTimeMillis(), "0,6,9,", true);
        addMessage(currentMessage);

        stepHandler.sendEmptyMessageDelayed(0, 1200);

        return chatView;
    }

    public void addMessage(ChatMessage message) {
        chatAdapter.addMessage(message);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }
}
