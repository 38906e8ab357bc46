package im.xinda.youdu.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.item.EmojiItem;
import im.xinda.youdu.item.ResultSection;
import im.xinda.youdu.item.StatusRecord;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.SegmentOrder;

/**
 * Turns message text into what a text view shows: emoji codes become pictures, and web links,
 * phone numbers and email addresses become tappable {@link LinkClickSpan}s (types 1 link, 2
 * landline, 3 mobile, 4 email). Also splits text into the text and emoji segments a message is
 * sent as.
 */
public class TextFormatter {

    private static final Pattern MOBILE = Pattern.compile("(?:\\+?86[- ]?)?1[3-9]\\d{9}");
    private static final Pattern LANDLINE = Pattern.compile("0\\d{2,3}-?\\d{7,8}(?:-\\d{1,6})?|[2-9]\\d{6,7}");
    private static final Pattern EMOJI_CODE = Pattern.compile(Pattern.quote(EmojiTable.CODE_PREFIX) + "\\d{3}");
    private static final Pattern MENTION = Pattern.compile("@[^\\s@]+");

    /**
     * Called for each panel emoji code in a text: its start, its code and its type (0).
     */
    public interface EmojiCallback {
        void onEmoji(int from, String emCode, int type);
    }

    public static boolean isMobileNumber(String text) {
        return text != null && MOBILE.matcher(text.trim()).matches();
    }

    public static boolean isLandlineNumber(String text) {
        return text != null && LANDLINE.matcher(text.trim()).matches();
    }

    public static boolean isPhoneNumber(String text) {
        return isMobileNumber(text) || isLandlineNumber(text);
    }

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    //---------------- emoji ----------------

    public void forEachEmoji(String text, EmojiCallback callback) {
        if (text == null) {
            return;
        }
        // Walked from the end so a callback may replace the code in a copy of the text without
        // moving the starts still to come.
        List<int[]> found = new ArrayList<>();
        Matcher m = EMOJI_CODE.matcher(text);
        while (m.find()) {
            if (EmojiTable.isExpressionCode(m.group())) {
                found.add(new int[]{m.start(), m.end()});
            }
        }
        for (int i = found.size() - 1; i >= 0; i--) {
            int[] r = found.get(i);
            callback.onEmoji(r[0], text.substring(r[0], r[1]), 0);
        }
    }

    /**
     * The emoji codes of the text that lie outside the given ranges (links), in order.
     */
    public List<SegmentOrder> findEmojiSpans(String text, List<Pair<Integer, Integer>> excluded) {
        List<SegmentOrder> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        Matcher m = EMOJI_CODE.matcher(text);
        while (m.find()) {
            if (!EmojiTable.isExpressionCode(m.group()) || overlaps(m.start(), m.end(), excluded)) {
                continue;
            }
            result.add(new SegmentOrder(MsgSegmentBase.ContentType.EMOJI, m.start(), m.end()));
        }
        return result;
    }

    private static boolean overlaps(int start, int end, List<Pair<Integer, Integer>> ranges) {
        if (ranges == null) {
            return false;
        }
        for (Pair<Integer, Integer> r : ranges) {
            if (start < r.second && r.first < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws each emoji segment as its picture, at 1.5 times the text height when large.
     */
    public void applyEmojiSpans(Context context, List<SegmentOrder> emojis, boolean large, SpannableStringBuilder builder) {
        int size = AppCommonUtils.dpToPx(context, large ? 30.0f : 20.0f);
        applyEmojiSpans(context, emojis, size, builder);
    }

    private void applyEmojiSpans(Context context, List<SegmentOrder> emojis, int size, SpannableStringBuilder builder) {
        for (SegmentOrder order : emojis) {
            int start = order.getStart();
            int end = order.getEnd();
            if (end > builder.length()) {
                continue;
            }
            EmojiItem item = EmojiTable.find(builder.subSequence(start, end));
            if (item == null) {
                continue;
            }
            Drawable drawable = EmojiTable.getDrawable(context, item, size);
            if (drawable != null) {
                builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * The text as send segments: EMOJI for each panel emoji code, PLAIN_TEXT for the text
     * between them.
     */
    public List<SegmentOrder> parse(Context context, String text) {
        List<SegmentOrder> result = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        int last = 0;
        for (SegmentOrder emoji : findEmojiSpans(text, null)) {
            if (emoji.getStart() > last) {
                result.add(new SegmentOrder(MsgSegmentBase.ContentType.PLAIN_TEXT, last, emoji.getStart()));
            }
            result.add(emoji);
            last = emoji.getEnd();
        }
        if (last < text.length()) {
            result.add(new SegmentOrder(MsgSegmentBase.ContentType.PLAIN_TEXT, last, text.length()));
        }
        Collections.sort(result);
        return result;
    }

    //---------------- links ----------------

    /**
     * Ranges of the links found in the text, each with its span type.
     */
    private List<int[]> findLinks(String text) {
        List<int[]> links = new ArrayList<>();
        if (text == null) {
            return links;
        }
        addMatches(links, Patterns.WEB_URL.matcher(text), 1, text);
        addMatches(links, Patterns.EMAIL_ADDRESS.matcher(text), 4, text);
        addMatches(links, MOBILE.matcher(text), 3, text);
        addMatches(links, LANDLINE.matcher(text), 2, text);
        return links;
    }

    private static void addMatches(List<int[]> links, Matcher m, int type, String text) {
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            // Digits inside a longer number are not a number of their own.
            if (type == 2 || type == 3) {
                if ((start > 0 && Character.isDigit(text.charAt(start - 1)))
                        || (end < text.length() && Character.isDigit(text.charAt(end)))) {
                    continue;
                }
            }
            // A web address beside an "@" is a part of an email address, which is its link.
            if (type == 1 && ((start > 0 && text.charAt(start - 1) == '@') || (end < text.length() && text.charAt(end) == '@'))) {
                continue;
            }
            boolean taken = false;
            for (int[] l : links) {
                if (start < l[1] && l[0] < end) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                links.add(new int[]{start, end, type});
            }
        }
    }

    /**
     * Makes the links of the text tappable; flag is handed to the tap handler with each link.
     */
    public void applyLinks(Context context, String text, boolean flag, SpannableStringBuilder builder) {
        for (int[] l : findLinks(text)) {
            if (l[1] > builder.length()) {
                continue;
            }
            builder.setSpan(new LinkClickSpan(context, text.substring(l[0], l[1]), l[2], flag),
                    l[0], l[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void applyLinks(Context context, String text, SpannableStringBuilder builder) {
        applyLinks(context, text, false, builder);
        applyEmojiSpans(context, findEmojiSpans(text, null), false, builder);
    }

    /**
     * Emoji drawn at the given text size (in pixels).
     */
    public void applyTextStyle(Context context, String text, SpannableStringBuilder builder, float textSize) {
        applyEmojiSpans(context, findEmojiSpans(text, null), Math.round(textSize * 1.2f), builder);
    }

    /**
     * "@name" mentions in the link colour, emoji as pictures and links tappable.
     */
    public void applyMentions(Context context, String text, SpannableStringBuilder builder) {
        if (text != null) {
            int color = ContextCompat.getColor(context, ResourceIds.ColorRes.font_blue);
            Matcher m = MENTION.matcher(text);
            while (m.find()) {
                if (m.end() <= builder.length()) {
                    builder.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        applyLinks(context, text, builder);
    }

    //---------------- whole texts ----------------

    /**
     * Emoji and links of the text applied to the builder, which holds the same text.
     */
    public void format(Context context, String text, SpannableStringBuilder builder) {
        applyLinks(context, text, builder);
    }

    public void format(Context context, String text, SpannableStringBuilder builder, float textSize) {
        applyTextStyle(context, text, builder, textSize);
        applyLinks(context, text, false, builder);
    }

    /**
     * A tip whose record names a link: the record's title, where it occurs in the text, becomes
     * a link to the record's body, a web address or, for a vote's record, the vote.
     */
    public void format(Context context, String text, SpannableStringBuilder builder, StatusRecord record) {
        format(context, text, builder);
        applyRecord(context, text, builder, record, 0);
    }

    private void applyRecord(Context context, String text, SpannableStringBuilder builder, StatusRecord record, int from) {
        if (record == null || record.getTitle() == null || text == null) {
            return;
        }
        int start = record.getId() >= from && text.startsWith(record.getTitle(), record.getId())
                ? record.getId() : text.indexOf(record.getTitle(), from);
        if (start < 0 || start + record.getTitle().length() > builder.length()) {
            return;
        }
        // A flagged record is a vote, its id the body and its session the tag (ResultRow.addVote).
        LinkClickSpan span = record.isFlagged() ? new LinkClickSpan(context, record.getBody(), 5, false, record.getTag())
                : new LinkClickSpan(context, record.getBody(), 1, false);
        builder.setSpan(span, start, start + record.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * A new formatted copy of the text; large draws emoji bigger.
     */
    public SpannableStringBuilder format(Context context, String text, boolean large) {
        String t = text == null ? "" : text;
        SpannableStringBuilder builder = new SpannableStringBuilder(t);
        applyEmojiSpans(context, findEmojiSpans(t, null), large, builder);
        applyLinks(context, t, false, builder);
        return builder;
    }

    public SpannableStringBuilder formatSummary(Context context, String text, boolean large) {
        return format(context, text, large);
    }

    /**
     * The text of a message part, with its emoji, its links and the links it carries as records
     * (title at the record's offset, url in the body). paths lists the part's local images.
     */
    public SpannableStringBuilder format(Context context, ResultSection section, List<String> paths) {
        String text;
        if (section == null) {
            text = "";
        } else if (section.getText() != null) {
            text = section.getText().toString();
        } else {
            text = section.getTitle() == null ? "" : section.getTitle();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        applyEmojiSpans(context, findEmojiSpans(text, null), false, builder);
        applyLinks(context, text, false, builder);
        if (section != null && section.getItems() != null) {
            for (StatusRecord record : section.getItems()) {
                applyRecord(context, text, builder, record, 0);
            }
        }
        return builder;
    }

    public SpannableStringBuilder formatSection(Context context, ResultSection section, List<String> paths) {
        return format(context, section, paths);
    }

    /**
     * A quoted message: emoji, links and mentions.
     */
    public void formatReference(Context context, String text, SpannableStringBuilder builder) {
        applyMentions(context, text, builder);
    }

    /**
     * A chat record's text: emoji and links.
     */
    public void formatRecord(Context context, String text, SpannableStringBuilder builder) {
        applyLinks(context, text, builder);
    }
}
