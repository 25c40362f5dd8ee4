/*
 * Fills a location card from a JSON location, an optional image and optional reward info. setData
 * builds one styled text block in this order: name, address, today's hours, note, server message
 * and service tags, each appended with its own size and colour span. It then shows, hides and
 * fills the reward panel according to the reward type, and sets the image last. The activity
 * supplies theme colours, dimension sizes and today's hours. The inner RoundedBackgroundSpan draws
 * each tag as a pill and reads its colours from the same activity when it is created.
 */
package com.lorvaro.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the row view and the activity. The activity is needed on every bind for colours, sizes and
 * hours. Each RoundedBackgroundSpan, as an inner class, also reaches the activity through this
 * holder.
 */
public class FragmentCellRecentLocation extends RecyclerView.ViewHolder
{
    private final View m_view;
    private final MainActivity m_activity;

    FragmentCellRecentLocation(View view, MainActivity activity)
    {
        super(view);
        m_view = view;
        m_activity = activity;
    }

    /**
     * Rows are reused for different locations, so each branch sets the visibility of every reward
     * part it relies on rather than trusting the last bind.
     */
    public void setData(@Nullable JSONObject location, @Nullable Bitmap image, @Nullable JSONObject rewardInfo)
    {
        // Each ColorStateList has a single state set, the empty array, which matches any state.
        // The text therefore gets one fixed colour whatever the view's state.
        final ColorStateList nameColor = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});
        final ColorStateList addressColor = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardText)});
        final ColorStateList openColor = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});
        final ColorStateList closedColor = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextWarning)});
        final ColorStateList messageColor = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextWarning)});
        final ColorStateList appNoteColor = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardTextStrong)});
        final ColorStateList tagColor = new ColorStateList(new int[][]{new int[]{}},
                new int[]{m_activity.getThemeColor(R.color.colorCardButtonSubtleText)});

        // Pixel sizes are read from library dimension resources. The name uses _14ssp, tags use
        // _9ssp and every other line uses _11ssp.
        final int nameSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._14ssp);
        final int addressSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
        final int hoursSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
        final int appNoteSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
        final int messageSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._11ssp);
        final int tagSize = m_activity.getResources().getDimensionPixelSize(com.intuit.ssp.R.dimen._9ssp);

        // Address pieces begin with a line break so they sit under the name. Example: address1 "12
        // Elm St", address2 "Suite 4", city "Springfield" and state "IL" give "\r\n12 Elm St Suite
        // 4, Springfield, IL". With both street fields empty, the ", city" part follows the name
        // on the same line.
        final StringBuilder addressBuilder = new StringBuilder();

        if (location != null) {
            // The name falls back to "Unknown Location" only when the key is absent. The address
            // fields fall back to the empty string, which the length checks below treat as
            // missing.
            final String locationName = location.optString("name", "Unknown Location");
            final String address1 = location.optString("address1");
            final String address2 = location.optString("address2");
            final String city = location.optString("city");
            final String state = location.optString("state");

            if (address1.length() > 0) {
                addressBuilder.append("\r\n").append(address1);
                if (address2.length() > 0)
                    addressBuilder.append(" ").append(address2);
            }
            else if (address2.length() > 0)
                addressBuilder.append("\r\n").append(address2);

            if (city.length() > 0 && state.length() > 0)
                addressBuilder.append(", ").append(city).append(", ").append(state);
            else if (city.length() > 0)
                addressBuilder.append(", ").append(city);
            else if (state.length() > 0)
                addressBuilder.append(", ").append(state);

            final String address = addressBuilder.toString();

            boolean bClosed = false;

            // A null from the activity means no hours today. The card then shows "Closed Today"
            // and sets bClosed, so the hours line takes the warning colour instead of the open
            // colour.
            String hours = m_activity.getLocationHoursForToday(location);
            if (hours != null)
                hours = "\r\n" + hours;
            else {
                hours = "\r\nClosed Today";
                bClosed = true;
            }

            // Optional lines get their leading break only when non-empty, so an absent one adds no
            // blank line.
            String serverMessage = location.optString("server_message", "");
            if (serverMessage.length() > 0)
                serverMessage = "\r\n" + serverMessage;

            String appNote = location.optString("app_note", "");
            if (appNote.length() > 0)
                appNote = "\r\n" + appNote;

            final SpannableStringBuilder text = new SpannableStringBuilder();
            // The name comes first, bold at the name size. Appending with a span covers exactly
            // the appended characters.
            text.append(locationName, new TextAppearanceSpan(null, Typeface.BOLD, nameSize, nameColor, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // From Android P, a weight-500 sans-serif TypefaceSpan is laid from 0 to the current
            // length, which at this point is just the name. Older versions keep only the bold from
            // the appearance span.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final Typeface typeface = Typeface.create(Typeface.SANS_SERIF, 500, false);
                text.setSpan(new TypefaceSpan(typeface), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            text.append(address, new TextAppearanceSpan(null, Typeface.NORMAL, addressSize, addressColor, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextAppearanceSpan hoursSpan;
            if (bClosed)
                hoursSpan = new TextAppearanceSpan(null, Typeface.NORMAL, hoursSize, closedColor, null);
            else
                hoursSpan = new TextAppearanceSpan(null, Typeface.NORMAL, hoursSize, openColor, null);
            text.append(hours, hoursSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The note is appended before the server message, the reverse of the order they were
            // read. The note is italic, and the message is bold in the warning colour.
            if (appNote.length() > 0)
                text.append(appNote, new TextAppearanceSpan(null, Typeface.ITALIC, appNoteSize, appNoteColor, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (serverMessage.length() > 0)
                text.append(serverMessage, new TextAppearanceSpan(null, Typeface.BOLD, messageSize, messageColor, null), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // services holds a JSON string that is parsed here. A null parse result, or a missing
            // or empty tags array, adds no tag line.
            final String serviceInfoString = location.optString("services");
            if (serviceInfoString.length() > 0) {
                final JSONObject serviceInfo = Helpers.JSONObjectFromString(serviceInfoString);
                if (serviceInfo != null) {
                    final JSONArray tags = serviceInfo.optJSONArray("tags");
                    if (tags != null && tags.length() > 0) {
                        // tagStart records where the tag block begins, so one size-and-colour span
                        // can later cover every tag. isFirst ensures the blank-line break is added
                        // once, before the first tag.
                        int tagStart = 0;
                        boolean isFirst = true;
                        for (int idx = 0; idx < tags.length(); idx++) {
                            final String tag = tags.optString(idx);
                            if (tag != null) {
                                if (isFirst) {
                                    isFirst = false;
                                    tagStart = text.length();
                                    text.append("\n\n");
                                }

                                if (text.length() > 0) {
                                    text.append(" ");
                                }

                                // Each tag is padded with two no-break spaces on each side so the
                                // pill background reaches past the letters. Each tag gets its own
                                // RoundedBackgroundSpan, and the plain space before it separates
                                // the pills.
                                text.append(String.format("\u00a0\u00a0%s\u00a0\u00a0", tag), new RoundedBackgroundSpan(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }

                        // If isFirst is still true, no tag was appended and there is no range to
                        // style.
                        if (!isFirst) {
                            // The span runs from tagStart to the end, covering the break and the
                            // separators. Its tag size reaches the pills through the paint they
                            // are handed, while their colours are replaced inside draw.
                            text.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, tagSize, tagColor, null), tagStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }

            final TextView textView = m_view.findViewById(R.id.store);
            textView.setText(text, TextView.BufferType.SPANNABLE);

            final RelativeLayout rewardsLayout = m_view.findViewById(R.id.rewardLayout);
            // Without reward info the whole panel is hidden. Types 1 and 2 show the detail block
            // with tip, note, progress bar and remaining amount. Type 3 shows only a points
            // balance. Any other type hides the panel.
            if (rewardInfo == null)
                rewardsLayout.setVisibility(View.GONE);
            else {
                final int rewardType = rewardInfo.optInt("type");
                if (rewardType == 1 || rewardType == 2) {
                    final LinearLayout layoutRewardDetails = m_view.findViewById(R.id.layoutRewardDetail);
                    layoutRewardDetails.setVisibility(View.VISIBLE);

                    rewardsLayout.setVisibility(View.VISIBLE);

                    final double target = rewardInfo.optDouble("target", 0);
                    final String unitName = rewardInfo.optString("unit_name");
                    final double rewardValue = rewardInfo.optDouble("reward_value", 0);
                    final TextView tip = m_view.findViewById(R.id.reward_tip);
                    // Type 1 counts units: target 5 with unit_name "coffees" gives "Buy 5 coffees,
                    // get one free!". Type 2 counts money: reward_value 5 and target 50 give "Earn
                    // a $5.00 discount coupon by spending $50.00!". Locale.US keeps the dot as the
                    // decimal separator.
                    if (rewardType == 1)
                        tip.setText(String.format(Locale.US, "Buy %d %s, get one free!", (int) target, unitName));
                    else
                        tip.setText(String.format(Locale.US, "Earn a $%.2f discount coupon by spending $%.2f!", rewardValue, target));

                    final TextView note = m_view.findViewById(R.id.reward_note);
                    if (rewardType == 1) {
                        // The maximum-value note appears only for type 1 with a positive max.
                        // Every other case gets the generic in-app note.
                        final double maxValue = rewardInfo.optDouble("max", 0);
                        if (maxValue > 0)
                            note.setText(String.format(Locale.US, "Offer valid for mobile orders. $%.2f maximum value.", maxValue));
                        else
                            note.setText("Offer valid for in-app purchases on menu items.");
                    } else
                        note.setText("Offer valid for in-app purchases on menu items.");

                    final double progress = rewardInfo.optDouble("progress", 0);

                    final ProgressBar progressBar = m_view.findViewById(R.id.progress);
                    // Progress is a truncated percentage of target. For example, progress 2
                    // against target 8 sets the bar to 25.
                    progressBar.setProgress((int) (progress / target * 100));

                    final TextView rewardValueText = m_view.findViewById(R.id.reward_value);
                    // Type 1 truncates both numbers before subtracting, so target 5 and progress
                    // 3.7 give "2 more coffees until your next reward!". Type 2 subtracts exact
                    // amounts, so target 50 and progress 32.5 give "$17.50 until your next
                    // reward!".
                    if (rewardType == 1)
                        rewardValueText.setText(String.format(Locale.US, "%d more %s until your next reward!", (int) target - (int) progress, unitName));
                    else
                        rewardValueText.setText(String.format(Locale.US, "$%.2f until your next reward!", target - progress));

                    final RelativeLayout balanceLayout = m_view.findViewById(R.id.balanceLayout);
                    final RelativeLayout balanceDividerLayout = m_view.findViewById(R.id.balance_divider);
                    // optDouble without a fallback returns NaN when balance is missing. Because
                    // NaN > 0 is false, the balance row then stays hidden.
                    final double balance = rewardInfo.optDouble("balance");

                    // The balance row and divider show only for type 1 with a positive balance.
                    // Exactly 1 gets the singular wording, and other values are truncated, so 2.6
                    // reads "You have 2 rewards available".
                    if (rewardType == 1 && balance > 0) {
                        balanceLayout.setVisibility(View.VISIBLE);
                        balanceDividerLayout.setVisibility(View.VISIBLE);
                        final TextView balanceText = m_view.findViewById(R.id.balance);
                        if (balance == 1)
                            balanceText.setText(String.format(Locale.US, "You have %d reward available", (int) balance));
                        else
                            balanceText.setText(String.format(Locale.US, "You have %d rewards available", (int) balance));
                    } else {
                        balanceLayout.setVisibility(View.GONE);
                        balanceDividerLayout.setVisibility(View.GONE);
                    }
                } else if (rewardType == 3) {
                    final LinearLayout layoutRewardDetails = m_view.findViewById(R.id.layoutRewardDetail);
                    layoutRewardDetails.setVisibility(View.GONE);

                    final double balance = rewardInfo.optDouble("balance");
                    m_view.findViewById(R.id.balance_divider).setVisibility(View.GONE);
                    if (balance > 0) {
                        rewardsLayout.setVisibility(View.VISIBLE);

                        final RelativeLayout balanceLayout = m_view.findViewById(R.id.balanceLayout);
                        balanceLayout.setVisibility(View.VISIBLE);
                        final TextView balanceText = m_view.findViewById(R.id.balance);
                        if (balance == 1)
                            balanceText.setText(String.format(Locale.US, "You have %d reward point", (int) balance));
                        else
                            balanceText.setText(String.format(Locale.US, "You have %d reward points", (int) balance));
                    } else {
                        rewardsLayout.setVisibility(View.VISIBLE);
                        m_view.findViewById(R.id.balanceLayout).setVisibility(View.GONE);
                    }
                } else
                    rewardsLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // Without a location, the card shows a plain placeholder and no reward panel.
            final TextView textView = m_view.findViewById(R.id.store);
            textView.setText("Unknown Location");
            m_view.findViewById(R.id.rewardLayout).setVisibility(View.GONE);
        }

        // This runs on both branches. A null bitmap clears the image instead of leaving the
        // previous row's picture.
        final ImageView imageView = m_view.findViewById(R.id.image);
        imageView.setImageBitmap(image);
    }

    View getCellView()
    {
        return m_view;
    }

    /**
     * Draws its text over a rounded rectangle in the theme's subtle button colours. Being an inner
     * class lets the field initialisers read m_activity, so the colours are fetched once per span,
     * when it is created.
     */
    public class RoundedBackgroundSpan extends ReplacementSpan
    {
        private final int backgroundColor = m_activity.getThemeColor(R.color.colorCardButtonSubtle);
        private final int textColor = m_activity.getThemeColor(R.color.colorCardButtonSubtleText);

        RoundedBackgroundSpan()
        {
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, @NonNull Paint paint)
        {
            // The corner radius is half the full line height, from top to bottom.
            final int radius = (bottom - top) / 2;

            final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // The rectangle runs from the font's ascent to its descent around the baseline y,
            // padded 2 px above and below. Its width is the measured text, including the no-break
            // padding.
            final int fontTop = (int) fontMetrics.ascent + y;
            final int fontBottom = (int) fontMetrics.descent + y;
            final RectF rect = new RectF(x, fontTop - 2, x + measureText(paint, text, start, end), fontBottom + 2);
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(rect, radius, radius, paint);

            // The same paint draws both the fill and the text, so the text colour must be set
            // after the rectangle is drawn.
            paint.setColor(textColor);
            canvas.drawText(text, start, end, x, y, paint);
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            // Reports the rounded text width and leaves the font metrics untouched, so the line
            // keeps the text's own height. draw uses the unrounded width for the rectangle.
            return Math.round(paint.measureText(text, start, end));
        }

        private float measureText(@NonNull Paint paint, CharSequence text, int start, int end) {
            return paint.measureText(text, start, end);
        }
    }
}
