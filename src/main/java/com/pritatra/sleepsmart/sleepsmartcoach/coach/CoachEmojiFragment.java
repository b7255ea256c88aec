/*
 * Shows twelve emoji toggles sized from the parent container and gathers the user's picks for the
 * hosting activity. onCreateView inflates the layout, wires each emoji to a click listener that
 * flips its entry in selected and restyles it, then may show a one-time tutorial. Send copies the
 * twelve flags, in array order, into a WrapperEmojiLog stamped with the current time and passes it
 * to the host, which onAttach requires to implement OnEmojiSendListener. Cancel and the back key
 * both hand control to ActivityMain.returnToCoach.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.coach;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.BackHandlingFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperEmojiLog;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.TutorialDialog;

import java.util.ArrayList;

public class CoachEmojiFragment extends BackHandlingFragment implements
        View.OnClickListener {

    /**
     * Set in onAttach from the host context; onClick uses it to deliver the finished log.
     */
    private OnEmojiSendListener listener;
    private View rootView;
    /**
     * Both sizes are read from the container in layoutEmojis and later drive emoji, button and
     * tutorial geometry; an unmeasured container gives 0, which makes those sizes 0 as well.
     */
    private int height;
    int width;
    /**
     * Index i here, in the three view lists and in the id arrays below all refer to the same
     * emoji.
     */
    boolean selected[] = new boolean[12];
    /**
     * The lists are filled in index order during layoutEmojis, so a listener's position can index
     * them directly.
     */
    ArrayList<ImageView> images = new ArrayList<ImageView>(12);
    ArrayList<TextView> labels = new ArrayList<TextView>(12);
    ArrayList<LinearLayout> containers = new ArrayList<LinearLayout>(12);

    public interface OnEmojiSendListener {
        void onEmojiSend(WrapperEmojiLog wrapper);
    }

    /**
     * These five arrays run in parallel and must keep the same order, because onClick maps
     * selected[0..11] to the happy through caffeine setters by position.
     */
    private int[] containerIds = {R.id.emoji_container1, R.id.emoji_container2, R.id.emoji_container3, R.id.emoji_container4, R.id.emoji_container5, R.id.emoji_container6, R.id.emoji_container7, R.id.emoji_container8, R.id.emoji_container9, R.id.emoji_container10, R.id.emoji_container11, R.id.emoji_container12};
    private int[] imageIds = {R.id.emoji_image1, R.id.emoji_image2, R.id.emoji_image3, R.id.emoji_image4, R.id.emoji_image5, R.id.emoji_image6, R.id.emoji_image7, R.id.emoji_image8, R.id.emoji_image9, R.id.emoji_image10, R.id.emoji_image11, R.id.emoji_image12};
    private int[] textIds = {R.id.emoji_text1, R.id.emoji_text2, R.id.emoji_text3, R.id.emoji_text4, R.id.emoji_text5, R.id.emoji_text6, R.id.emoji_text7, R.id.emoji_text8, R.id.emoji_text9, R.id.emoji_text10, R.id.emoji_text11, R.id.emoji_text12};
    private int[] labelIds = {R.string.coach_emoji_happy, R.string.coach_emoji_neutral, R.string.coach_emoji_sad, R.string.coach_emoji_poor_sleep, R.string.coach_emoji_stressed, R.string.coach_emoji_tired, R.string.coach_emoji_exercise, R.string.coach_emoji_travel, R.string.coach_emoji_sick, R.string.coach_emoji_fruits_and_veg, R.string.coach_emoji_alcohol, R.string.coach_emoji_caffeine};
    private int[] drawableIds = {R.drawable.coach_happy, R.drawable.coach_neutral, R.drawable.coach_sad, R.drawable.coach_poorsleep, R.drawable.coach_stressed, R.drawable.coach_tired, R.drawable.coach_exercise, R.drawable.coach_travel, R.drawable.coach_sick, R.drawable.coach_fruitsveg, R.drawable.coach_alcohol, R.drawable.coach_caffeine};

    /**
     * Captures the loop index, so each anonymous subclass knows which emoji it belongs to.
     */
    abstract class EmojiItemListener implements View.OnClickListener {
        protected int position;

        public EmojiItemListener(int position) {
            this.position = position;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_coach_emoji, container, false);

        layoutEmojis(container);

        showTutorial();

        return rootView;
    }

    private void layoutEmojis(ViewGroup container) {

        // Sizes are taken before any view is set up, because the image and button dimensions below
        // are derived from them.
        height = container.getHeight();
        width = container.getWidth();
        Log.d("EMOJI", Integer.toString(height));
        Log.d("EMOJI", Integer.toString(width));
        // 12 - numOfEmojis

        for(int l = 0; l<12; l++){
            // Every emoji starts unselected, which matches the dimmed 0.5 alpha applied in the
            // loop.
            selected[l]=false;
        }


        for (int i = 0; i < 12; i++) {
            // set emojis
            final LinearLayout cont = (LinearLayout) rootView.findViewById(containerIds[i]);
            // Half alpha is the visual state for unselected and full alpha for selected.
            cont.setAlpha(0.5f);
            containers.add(cont);

            ImageView iv = (ImageView) rootView.findViewById(imageIds[i]);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
            // Multiplying before dividing keeps integer precision; for a width of 1080 this gives
            // 20520 / 100 = 205 px square.
            lp.width = 19 * width/100;
            lp.height = 19 * width/100;
            iv.setLayoutParams(lp);
            iv.setOnClickListener(new EmojiItemListener(i) {
                @Override
                public void onClick(View v) {
                    // The visual state is switched first and the flag is flipped afterwards, so
                    // this branch reads the state before the tap. A selected emoji goes back to
                    // half alpha, a white label and 19% size. An unselected one gets full alpha,
                    // the neon carrot label colour and 21% size, which is 226 px for a width of
                    // 1080.
                    if (selected[position]) {
                        //selected
                        containers.get(position).setAlpha(0.5f);
                        labels.get(position).setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) images.get(position).getLayoutParams();
                        lp.width = 19 * width/100;
                        lp.height = 19 * width/100;
                        images.get(position).setLayoutParams(lp);

                    } else {
                        //unselected
                        containers.get(position).setAlpha(1f);
                        labels.get(position).setTextColor(ContextCompat.getColor(getContext(), R.color.neon_carrot));
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) images.get(position).getLayoutParams();
                        lp.width = 21 * width/100;
                        lp.height = 21 * width/100;
                        images.get(position).setLayoutParams(lp);
                    }
                    selected[position]=!selected[position];
                }
            });

            // The drawable and label come from the same index i as the view ids, which keeps each
            // picture paired with its text.
            iv.setImageResource(drawableIds[i]);
            images.add(iv);

            TextView tv = (TextView) rootView.findViewById(textIds[i]);
            tv.setLayoutParams((LinearLayout.LayoutParams) tv.getLayoutParams());
            tv.setText(labelIds[i]);
            tv.setTextColor(Color.WHITE);
            labels.add(tv);

        }

        // set cancel button
        Button cancelButton = (Button) rootView.findViewById(R.id.emoji_cancel);
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
        // Each button is one twelfth of the container height, so a height of 1800 gives 150 px.
        buttonParams.height = height / 12;
        cancelButton.setLayoutParams(buttonParams);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setOnClickListener(this);

        // set send button
        Button sendButton = (Button) rootView.findViewById(R.id.emoji_send);
        LinearLayout.LayoutParams buttonParams2 = (LinearLayout.LayoutParams) sendButton.getLayoutParams();
        buttonParams2.height = height / 12;
        sendButton.setLayoutParams(buttonParams2);
        sendButton.setTextColor(Color.WHITE);
        sendButton.setOnClickListener(this);


    }

    /**
     * Two checks must both pass before the tutorial appears: the stored preference has to allow
     * it, and TutorialDialog must not report that it is already shown.
     */
    private void showTutorial() {

        AppPreferences prefs = AppPreferences.getInstance(getContext());
        if (!prefs.shouldShowCoachEmojiTutorial()) {
            return;
        }

        if (!TutorialDialog.getShown()) {
            TutorialDialog tutorialDialog = new TutorialDialog();
            tutorialDialog.setTranslucentFog(true);
            // The fog is built as strips around a hole: 60 dp above, 10 dp on each side of the
            // hole, and the rest below.
            tutorialDialog.setFogAbove(DisplayUtils.dpToPx(getContext(), 60), 0);
            tutorialDialog.setFogLeft(DisplayUtils.dpToPx(getContext(), 10), 0);
            // The hole spans the width minus 10 dp on each side and 0.85714287 of the height; the
            // content offset below uses the same fraction so the content sits just under it.
            tutorialDialog.setFogHole(width-DisplayUtils.dpToPx(getContext(), 20), (int)(height*0.85714287F), 0);
            tutorialDialog.setFogRight(DisplayUtils.dpToPx(getContext(), 10), 0);
            tutorialDialog.setFogBottom(0, 1);

            tutorialDialog.setContentGravity(Gravity.TOP);
            // The content starts below the hole. For a height of 1400 the offset is 60 dp plus
            // (int)(1400 * 0.85714287) = 1200 px.
            tutorialDialog.setContentAboveExtra(DisplayUtils.dpToPx(getContext(), 60) + (int)(height*0.85714287F));
            tutorialDialog.setTriangleAboveGravity(Gravity.CENTER);
            tutorialDialog.setTriangleAboveLeftWidth(0);
            tutorialDialog.setTriangleAboveRightWidth(0);
            tutorialDialog.setTriangleBottomVisibility(View.GONE);
            tutorialDialog.setMessage("Here are 12 activities that people have. Highlight what matches your day and hit SEND button.");
            tutorialDialog.setButtonText("OK!");
            // Only the dismiss callback records the tutorial as seen, so closing the fragment
            // without dismissing the dialog leaves it to show again next time.
            tutorialDialog.setDismissListener(new TutorialDialog.DismissListener() {
                @Override
                public void onDismissed() {
                    AppPreferences.getInstance(getContext()).dismissCoachEmojiTutorial();
                }
            });
            tutorialDialog.show(getFragmentManager(), "TUTORIAL1");
        }


    }

    @Override
    public void onAttach(Context context) {
        // The host must implement OnEmojiSendListener. Any other host fails here with a
        // ClassCastException that names the context.
        super.onAttach(context);
        try {
            listener = (OnEmojiSendListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement OnEmojiSendListener");
        }
    }

    /**
     * Always returns true after sending ActivityMain back to the coach screen, so a back press
     * never falls through to the default handling.
     */
    @Override
    public boolean canHandleBackPress() {

        ((ActivityMain) getActivity()).returnToCoach();
        return true;

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.emoji_cancel:
                // Cancel reuses the back-press path, so both leave the screen in the same way.
                canHandleBackPress();
                break;

            case R.id.emoji_send:
                // A fresh log is built on each Send, from whatever selection exists at that
                // moment, so sending with nothing chosen passes all twelve as false.
                WrapperEmojiLog wrapperEmojiLog = new WrapperEmojiLog();
                wrapperEmojiLog.setHappy(selected[0]);
                wrapperEmojiLog.setNeutral(selected[1]);
                wrapperEmojiLog.setSad(selected[2]);
                wrapperEmojiLog.setPoorSleep(selected[3]);
                wrapperEmojiLog.setStressed(selected[4]);
                wrapperEmojiLog.setTired(selected[5]);
                wrapperEmojiLog.setExercise(selected[6]);
                wrapperEmojiLog.setTravel(selected[7]);
                wrapperEmojiLog.setSick(selected[8]);
                wrapperEmojiLog.setFruitsVeg(selected[9]);
                wrapperEmojiLog.setAlcohol(selected[10]);
                wrapperEmojiLog.setCaffeine(selected[11]);
                // The date is the current time in milliseconds since the epoch, taken when Send is
                // tapped.
                wrapperEmojiLog.setDate(System.currentTimeMillis());
                // Delivery is all this fragment does on Send. Any navigation or storage that
                // follows is left to the host's onEmojiSend.
                listener.onEmojiSend(wrapperEmojiLog);
                break;

        }

    }

}
