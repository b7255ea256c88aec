/*
 * Renders a list of chat messages as speech-bubble rows for an Android list view. getView measures
 * the parent once into viewWidth and viewHeight, then inflates the coach_chat row layout and
 * builds a ViewHolder whose tail bitmaps and rounded backgrounds are sized from those values, so
 * the measurement must come first. Each call then runs applySenderLayout, which aligns the row
 * left for the coach (sender 0) or right for the user (sender 1). It also runs bindMessageContent,
 * which clears the recycled row and fills at most one of: loading indicator, icon grid, chart,
 * text or image. Image views are shared across rows through the imageViews cache, keyed by message
 * content.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.chat;

import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This is chat adapter
 * It helps to prepare chat content dynamically
 */
public class ChatAdapter extends BaseAdapter {

    // This is a static view holder class
    private final static class ViewHolder {
        /**
         * Outer row layout; its top margin and gravity are switched by applySenderLayout depending
         * on the sender.
         */
        public LinearLayout content;
        public TextView name;
        public LinearLayout bubbleContainer;
        public LinearLayout bubbleTailLeft;
        public LinearLayout bubbleMiddleLeft;
        public LinearLayout messageContainer;
        public LinearLayout messageChart;
        public LinearLayout messageImage;
        public TextView messageText;
        public LinearLayout bubbleTailRight;
        public LinearLayout bubbleMiddleRight;
        /**
         * Built once per holder in createViewHolder; both coach and user backgrounds are kept so a
         * recycled row can switch sides without rebuilding them.
         */
        public BitmapDrawable leftTailBackground;
        public GradientDrawable leftMiddleBackground;
        public GradientDrawable leftContainerBackground;
        public GradientDrawable rightContainerBackground;
        public GradientDrawable rightMiddleBackground;
        public BitmapDrawable rightTailBackground;
        /**
         * Shown only while the bound message reports isLoading; hidden again at the start of every
         * bind.
         */
        public AVLoadingIndicatorView loadingIndicator;
    }

    /**
     * Used as the Context for resources, colors, inflation, Glide and every view created in this
     * adapter.
     */
    private Activity activity;
    private List<ChatMessage> messages;
    /**
     * One ImageView per image-message content (the boxed resource ID). bindMessageContent reuses
     * an entry only while no row holds it as a child.
     */
    private HashMap<Object, ImageView> imageViews;
    /**
     * Alpha on the 0 to 255 scale. 128 is about half opaque for coach bubbles and 170 about two
     * thirds for user bubbles. Tail, middle and container pieces of one side share the same value
     * so they blend into one bubble.
     */
    private final int coachBubbleAlpha = 128;
    private final int userBubbleAlpha = 170;

    // For reference to access the icons by the stored ID
    private int[] iconResIds = {
            R.drawable.coach_happy,
            R.drawable.coach_neutral,
            R.drawable.coach_sad,
            R.drawable.coach_poorsleep,
            R.drawable.coach_stressed,
            R.drawable.coach_tired,
            R.drawable.coach_exercise,
            R.drawable.coach_travel,
            R.drawable.coach_sick,
            R.drawable.coach_fruitsveg,
            R.drawable.coach_alcohol,
            R.drawable.coach_caffeine
    };

    // The container size
    private int viewHeight = 0;
    /**
     * Stay 0 until the first getView; once set they are never re-read, so every row, bitmap and
     * width is sized from that first measurement.
     */
    private int viewWidth = 0;

    /**
     * Constructor
     * @param theActivity the hosting activity
     * @param theMessages the messages to be shown
     */
    public ChatAdapter(Activity theActivity, List<ChatMessage> theMessages) {
        // The list is kept by reference, so addMessage and removeMessage change the caller's list
        // as well.
        activity = theActivity;
        messages = theMessages;

        imageViews = new HashMap<>();
    }

    /**
     * Create a left-tail chat bubble path
     * @param rect the rectangle of the chat bubble
     * @param cornerRadius corner radius
     * @return a path of the chat bubble
     */
    public static Path createLeftTailPath(RectF rect, float cornerRadius) {
        // Traces a thin curved wedge along the bottom edge: from the bottom-right corner a
        // quadratic curve, pulled toward the bottom-left corner, rises to half the radius above
        // the bottom on the left edge. Straight lines then return down the left edge and along the
        // bottom. With rect 0,0,301,401 and radius 400 the curve ends at (0, 201).
        Path result = new Path();

        // A negative radius is clamped to 0, which flattens the curve onto the bottom edge and
        // leaves a path with no area.
        if(cornerRadius < 0) {
            cornerRadius = 0;
        }

        // start from the bottom right corner
        result.moveTo(rect.right, rect.bottom);

        // bottom left
        result.quadTo(rect.left, rect.bottom, rect.left, rect.bottom - cornerRadius/2);

        // left edge
        result.lineTo(rect.left, rect.bottom);

        // Runs back along the bottom edge to the start point, so the filled area lies only between
        // the curve and the bottom.
        result.lineTo(rect.right, rect.bottom);

        result.close();

        return result;
    }

    /**
     * Create a right-tail chat bubble path
     * @param rect the rectangle of the chat bubble
     * @param cornerRadius corner radius
     * @return a path of the chat bubble
     */
    public static Path createRightTailPath(RectF rect, float cornerRadius) {
        // Mirror of createLeftTailPath: starts at the bottom-left corner and the curve rises on
        // the right edge to half the radius above the bottom. With rect 0,0,301,401 and radius 400
        // it ends at (301, 201).
        Path result = new Path();

        if(cornerRadius < 0) {
            cornerRadius = 0;
        }

        // start from the bottom left corner
        result.moveTo(rect.left, rect.bottom);

        // bottom right
        result.quadTo(rect.right, rect.bottom, rect.right, rect.bottom - cornerRadius/2);

        // right edge
        result.lineTo(rect.right, rect.bottom);

        result.lineTo(rect.left, rect.bottom);

        result.close();

        return result;
    }

    /**
     * Create a view holder
     * @param parentView the inflated view
     * @param parent the parent view
     * @return the view holder
     */
    private ViewHolder createViewHolder(View parentView, ViewGroup parent) {
        ViewHolder result = new ViewHolder();

        result.content = (LinearLayout)parentView.findViewById(R.id.chat_content);
        result.name = (TextView)parentView.findViewById(R.id.chat_name);
        result.bubbleContainer = (LinearLayout)parentView.findViewById(R.id.chat_bubble_container);
        result.bubbleTailLeft = (LinearLayout)parentView.findViewById(R.id.chat_bubbletail_left);
        result.bubbleMiddleLeft = (LinearLayout)parentView.findViewById(R.id.chat_bubblemiddle_left);
        result.messageChart = (LinearLayout)parentView.findViewById(R.id.chat_message_chart);
        result.messageImage = (LinearLayout)parentView.findViewById(R.id.chat_message_image);
        result.messageText = (TextView)parentView.findViewById(R.id.chat_message_text);
        result.messageContainer = (LinearLayout)parentView.findViewById(R.id.chat_message_container);
        result.bubbleMiddleRight = (LinearLayout)parentView.findViewById(R.id.chat_bubblemiddle_right);
        result.bubbleTailRight = (LinearLayout)parentView.findViewById(R.id.chat_bubbletail_right);
        result.loadingIndicator = (AVLoadingIndicatorView)parentView.findViewById(R.id.chat_message_loading);

        // createBitmap rejects a zero width or height, so this relies on getView having set
        // viewWidth and viewHeight first. Drawing goes into a copy requested as mutable, since a
        // Canvas can only draw into a mutable bitmap.
        Bitmap biTail = Bitmap.createBitmap(viewWidth,viewHeight, Bitmap.Config.ARGB_8888);
        Bitmap leftTailPattern = biTail.copy(biTail.getConfig(), true);
        Canvas leftTailCanvas = new Canvas(leftTailPattern);
        Paint leftPatternPaint = new Paint();
        leftPatternPaint.setAntiAlias(true);
        leftPatternPaint.setColor(ContextCompat.getColor(activity, R.color.coach_chatbubble));
        leftPatternPaint.setAlpha(coachBubbleAlpha);
        leftPatternPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        leftPatternPaint.setStrokeWidth(1);

        // draw tail
        RectF rectTail = new RectF(0, 0, viewWidth + 1, viewHeight + 1);
        // The rect is one pixel larger than the bitmap so the fill reaches the last row and
        // column. Passing viewHeight as the radius makes the curve climb to about half the
        // bitmap's height. The coach tail is drawn with createRightTailPath, so its curve sits on
        // the bitmap's right edge.
        Path pathTail = createRightTailPath(rectTail, viewHeight);
        leftTailCanvas.drawPath(pathTail, leftPatternPaint);

        // The full-size bitmap becomes a background, so it is scaled into the tail view, whose
        // width applySenderLayout caps at 30 px.
        result.leftTailBackground = new BitmapDrawable(parent.getResources(),leftTailPattern);
        result.leftMiddleBackground = new GradientDrawable();
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left. The coach
        // middle piece rounds only its top-left corner (50 by 40), and the coach container rounds
        // its two right corners (20).
        result.leftMiddleBackground.setCornerRadii(new float[] {50, 40, 0, 0, 0, 0, 0, 0});
        result.leftMiddleBackground.setColor(ContextCompat.getColor(activity, R.color.coach_chatbubble));
        result.leftMiddleBackground.setAlpha(coachBubbleAlpha);
        result.leftContainerBackground = new GradientDrawable();
        result.leftContainerBackground.setCornerRadii(new float[] {0,0,20,20,20,20,0,0});
        result.leftContainerBackground.setColor(ContextCompat.getColor(activity, R.color.coach_chatbubble));
        result.leftContainerBackground.setAlpha(coachBubbleAlpha);
        result.rightContainerBackground = new GradientDrawable();
        // The user container rounds its two left corners, and the user middle piece below rounds
        // only its top-right corner (50 by 40), mirroring the coach pieces.
        result.rightContainerBackground.setCornerRadii(new float[] {20,20,0,0,0,0,20,20});
        result.rightContainerBackground.setColor(ContextCompat.getColor(activity, R.color.user_chatbubble));
        result.rightContainerBackground.setAlpha(userBubbleAlpha);
        result.rightMiddleBackground = new GradientDrawable();
        result.rightMiddleBackground.setCornerRadii(new float[] {0,0,50,40,0,0,0,0});
        result.rightMiddleBackground.setColor(ContextCompat.getColor(activity, R.color.user_chatbubble));
        result.rightMiddleBackground.setAlpha(userBubbleAlpha);

        Bitmap biTail2 = Bitmap.createBitmap(viewWidth,viewHeight, Bitmap.Config.ARGB_8888);
        Bitmap rightTailPattern = biTail2.copy(biTail2.getConfig(), true);
        Canvas rightTailCanvas = new Canvas(rightTailPattern);
        Paint rightPatternPaint = new Paint();
        rightPatternPaint.setAntiAlias(true);
        rightPatternPaint.setColor(ContextCompat.getColor(activity, R.color.user_chatbubble));
        rightPatternPaint.setAlpha(userBubbleAlpha);
        rightPatternPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rightPatternPaint.setStrokeWidth(1);

        // draw tail
        RectF rectTail2 = new RectF(0, 0, viewWidth + 1, viewHeight + 1);
        // The user tail uses createLeftTailPath, placing its curve on the bitmap's left edge.
        Path pathTail2 = createLeftTailPath(rectTail2, viewHeight);
        rightTailCanvas.drawPath(pathTail2, rightPatternPaint);

        result.rightTailBackground = new BitmapDrawable(parent.getResources(),rightTailPattern);

        return result;
    }

    /**
     * Set background and layout to the view according to the sender
     * @param holder the view holder
     * @param sender the sender of the message
     */
    private void applySenderLayout(ViewHolder holder, int sender) {
        // from the user
        if(sender == 1) {
            // Rows are recycled between senders, so each branch sets visibility, gravity, widths
            // and backgrounds for its own side again. A sender other than 0 or 1 changes nothing,
            // and the row keeps whatever layout it had before.
            holder.bubbleTailLeft.setVisibility(View.GONE);
            holder.bubbleMiddleLeft.setVisibility(View.GONE);
            holder.name.setText(null);
            holder.name.setPadding(0,0,0,0);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.content.getLayoutParams();
            // User rows get a 3 dp gap above them; the coach branch resets this margin to 0.
            layoutParams.topMargin = DisplayUtils.dpToPx(activity, 3.0F);
            layoutParams.gravity = Gravity.RIGHT;
            holder.content.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.bubbleContainer.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.bubbleContainer.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.messageChart.getLayoutParams();
            // Chart area is 70% by 40% of the list width, for example 210 by 120 px at the 300 px
            // fallback width.
            layoutParams.width = viewWidth*7/10;
            layoutParams.height = viewWidth*4/10;
            holder.messageChart.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.messageText.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            // Text wraps at 70% of the list width, the same limit used for the chart and for icon
            // row wrapping.
            holder.messageText.setMaxWidth(viewWidth*7/10);
            holder.messageText.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.messageImage.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.messageImage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.messageContainer.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.messageContainer.setLayoutParams(layoutParams);
            // 3% of the width is padded on the left and none on the right (9 px at 300 px); the
            // coach branch mirrors this.
            holder.messageContainer.setPadding(viewWidth*3/100,holder.messageContainer.getPaddingTop(), 0, holder.messageContainer.getPaddingBottom());
            holder.messageContainer.setBackground(holder.rightContainerBackground);

            holder.bubbleMiddleRight.setVisibility(View.VISIBLE);
            layoutParams = (LinearLayout.LayoutParams)holder.bubbleMiddleRight.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            // Width is 3% of the list width capped at 30 px: 1080 px gives 32, so 30 is used,
            // while 300 px gives 9.
            if(viewWidth*3/100 > 30) {
                layoutParams.width = 30;
            }
            else {
                layoutParams.width = viewWidth*3/100;
            }
            holder.bubbleMiddleRight.setLayoutParams(layoutParams);
            holder.bubbleMiddleRight.setBackground(holder.rightMiddleBackground);

            holder.bubbleTailRight.setVisibility(View.VISIBLE);
            layoutParams = (LinearLayout.LayoutParams)holder.bubbleTailRight.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM;
            if(viewWidth*3/100 > 30) {
                layoutParams.width = 30;
            }
            else {
                layoutParams.width = viewWidth*3/100;
            }
            holder.bubbleTailRight.setLayoutParams(layoutParams);

            holder.bubbleTailRight.setBackground(holder.rightTailBackground);
        }
        // from the coach
        else if(sender == 0) {
            // Coach rows show the name string, indented by 6% of the list width; user rows clear
            // it.
            holder.name.setText(R.string.coach_sophie);
            holder.name.setPadding(viewWidth*6/100,0,0,0);
            holder.bubbleTailLeft.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.bubbleTailLeft.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM;
            if(viewWidth*3/100 > 30) {
                layoutParams.width = 30;
            }
            else {
                layoutParams.width = viewWidth*3/100;
            }
            holder.bubbleTailLeft.setLayoutParams(layoutParams);

            holder.bubbleTailLeft.setBackground(holder.leftTailBackground);
            holder.bubbleMiddleLeft.setVisibility(View.VISIBLE);

            layoutParams = (LinearLayout.LayoutParams)holder.bubbleMiddleLeft.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;

            if(viewWidth*3/100 > 30) {
                layoutParams.width = 30;
            }
            else {
                layoutParams.width = viewWidth*3/100;
            }
            holder.bubbleMiddleLeft.setLayoutParams(layoutParams);

            holder.bubbleMiddleLeft.setBackground(holder.leftMiddleBackground);

            layoutParams = (LinearLayout.LayoutParams)holder.content.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.gravity = Gravity.LEFT;
            holder.content.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.bubbleContainer.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.bubbleContainer.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.messageChart.getLayoutParams();
            layoutParams.width = viewWidth*7/10;
            layoutParams.height = viewWidth*4/10;
            holder.messageChart.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.messageText.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.messageText.setMaxWidth(viewWidth*7/10);
            holder.messageText.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.messageImage.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.messageImage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.name.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.name.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams)holder.messageContainer.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.messageContainer.setLayoutParams(layoutParams);
            holder.messageContainer.setPadding(0,holder.messageContainer.getPaddingTop(), viewWidth*3/100, holder.messageContainer.getPaddingBottom());
            holder.messageContainer.setBackground(holder.leftContainerBackground);

            // The user-side pieces are hidden here, since a recycled row may have shown them.
            holder.bubbleMiddleRight.setVisibility(View.GONE);
            holder.bubbleTailRight.setVisibility(View.GONE);
        }
    }

    /**
     * Fill the content for the message bubble
     * @param holder view holder to be filled with content
     * @param message the message including the content
     */
    private void bindMessageContent(ViewHolder holder, ChatMessage message) {
        // The row may have shown any message type, so every content area is emptied and hidden
        // before one is shown. Removing children also detaches a chart or cached image view left
        // in this row, freeing it for reuse.
        holder.messageChart.removeAllViews();
        holder.messageChart.setVisibility(View.GONE);
        holder.messageImage.removeAllViews();
        holder.messageImage.setVisibility(View.GONE);
        holder.messageText.setText(null);
        // Text size is zeroed while hidden; only the text branch restores it, to 16 sp.
        holder.messageText.setTextSize(0);
        holder.messageText.setVisibility(View.GONE);
        // Cancels any Glide request targeting the indicator view before it is hidden.
        Glide.with(activity).clear(holder.loadingIndicator);
        holder.loadingIndicator.hide();
        holder.loadingIndicator.setVisibility(View.GONE);

        // loading
        if(message.isLoading()) {
            // Loading takes priority, so a loading message shows only the indicator, whatever its
            // type.
            holder.loadingIndicator.setVisibility(View.VISIBLE);
            holder.loadingIndicator.show();
        }
        // icons
        else if(message instanceof IconMessage) {
            holder.messageImage.setVisibility(View.VISIBLE);

            // get the icon IDs
            String iconIds = (String)message.getContent();

            // token pattern
            StringTokenizer tokenizer = new StringTokenizer(iconIds, ",");

            // index is the 1-based slot the next icon would take in the current row; a new row
            // starts when 32 dp times index exceeds 70% of the width. If 32 dp is 84 px and the
            // width 1080, the limit is 756. Slot 9 needs 756 and fits, while slot 10 needs 840 and
            // opens a new row, so rows hold 9 icons. An empty string leaves one empty row.
            int index = 1;
            LinearLayout varLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            varLayout.setLayoutParams(paramsLayout);
            varLayout.setOrientation(LinearLayout.HORIZONTAL);
            holder.messageImage.addView(varLayout);

            // go through the tokens
            while (tokenizer.hasMoreTokens()) {
                // change row if cannot show on the same row
                if(DisplayUtils.dpToPx(activity, 32)*index > viewWidth*7/10) {
                    index = 1;
                    varLayout = new LinearLayout(activity);
                    paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    varLayout.setLayoutParams(paramsLayout);
                    varLayout.setOrientation(LinearLayout.HORIZONTAL);
                    holder.messageImage.addView(varLayout);
                }

                // add the icon
                ImageView view = new ImageView(activity);
                // Each token must parse as an integer from 0 to 11 to index iconResIds. A
                // non-numeric token throws NumberFormatException and an out-of-range number throws
                // ArrayIndexOutOfBoundsException.
                String iconId = tokenizer.nextToken();
                view.setImageResource(iconResIds[Integer.valueOf(iconId)]);
                // Every icon is a fixed 32 dp square, the same size the wrapping check above
                // assumes.
                paramsLayout = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(activity, 32), DisplayUtils.dpToPx(activity, 32));
                view.setLayoutParams(paramsLayout);
                varLayout.addView(view);
                index++;
            }

        }
        // chart message
        else if(message instanceof ChartMessage) {
            holder.messageChart.setVisibility(View.VISIBLE);
            // The LineChart instance is owned by the message and added directly; a view can only
            // have one parent at a time, so it leaves a row that still shows it.
            LineChart chart = (LineChart)message.getContent();
            if(chart.getParent() != null) ((ViewGroup)chart.getParent()).removeView(chart);
            holder.messageChart.addView(chart);
        }
        // text message
        else if(message instanceof TextMessage) {
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.messageText.setText((String)message.getContent());
        }
        // image message
        else if(message instanceof ImageMessage) {
            holder.messageImage.setVisibility(View.VISIBLE);

            // create a new image view if it's not existed yet, or if another row still shows it
            if( !imageViews.containsKey(message.getContent()) || imageViews.get(message.getContent()).getParent() != null ) {
                // A cached ImageView still attached to another row cannot be added here, so a
                // fresh one is built and replaces it in the cache. The key is the boxed resource
                // ID returned by ImageMessage.
                ViewGroup.LayoutParams contentLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ImageView view = new ImageView(activity);
                view.setLayoutParams(contentLayoutParams);
                // Limits the image to half the list width; adjustViewBounds lets the view resize
                // to keep the image's aspect ratio within that limit.
                view.setMaxWidth(viewWidth/2);
                view.setAdjustViewBounds(true);
                holder.messageImage.addView(view);
                // Glide loads the resource asynchronously into the new view.
                Glide.with(activity).load(message.getContent()).into(view);
                imageViews.put(message.getContent(), view);
            }
            else {
                // The cached ImageView is reused as is, when no row holds it.
                holder.messageImage.addView(imageViews.get(message.getContent()));
            }
        }
    }

    /**
     * Get a message from the list
     * @param index the index of the message
     * @return the message
     */
    public ChatMessage getMessage(int index) {
        // A null list gives null. getCount returns 0 in that case, so the list view asks for no
        // rows. An index out of range throws from List.get.
        if(messages == null) {
            return null;
        }
        return messages.get(index);
    }

    /**
     * Add a message to the list
     * @param message the message to be added
     */
    public void addMessage(ChatMessage message) {
        // The list view is not notified here; it redraws on notifyDataSetChanged, which neither
        // this method nor removeMessage calls.
        messages.add(message);
    }

    /**
     * Remove a message from the list
     * @param index the index of the message
     */
    public void removeMessage(int index) {
        messages.remove(index);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if(messages == null) {
            return 0;
        }
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return getMessage(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the ID, so IDs shift when an earlier message is removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // get the size of container for the first time
        if(viewHeight == 0 || viewWidth == 0) {
            // The parent size is read on the first call. If the parent is not laid out yet (0), a
            // 300 by 400 fallback is used. Once set, the values are kept for all later rows.
            viewHeight = parent.getHeight();
            viewWidth = parent.getWidth();

            if(viewHeight == 0 || viewWidth == 0) {
                viewHeight = 400;
                viewWidth = 300;
            }
        }

        ChatMessage message = getMessage(position);
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        if(convertView == null) {
            // inflate the chat layout
            convertView = inflater.inflate(R.layout.coach_chat, null, false);
            holder = createViewHolder(convertView, parent);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Layout runs first, then content. Both run on every call because convertView may have
        // shown another sender or message type.
        applySenderLayout(holder, message.getSender());
        bindMessageContent(holder, message);

        return convertView;
    }
}
