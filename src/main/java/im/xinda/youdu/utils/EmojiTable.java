package im.xinda.youdu.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.EmojiItem;
import im.xinda.youdu.lib.log.LogUtils;

/**
 * The 105 emoji of the expression panel. Emoji N (1..105) is written in text as the code "/:NNN"
 * (three digits) and drawn with drawable expression_N; its name is "emojiN". Also puts the
 * do-not-disturb, mute and speaker icons after a title.
 */
public class EmojiTable {

    public static final int COUNT = 105;
    public static final String CODE_PREFIX = "/:";
    public static final int CODE_LENGTH = 5;
    /**
     * Emoji per page of the panel; each page ends with a delete key.
     */
    public static final int PAGE_SIZE = 20;

    public static final EmojiItem[] emojiItems = new EmojiItem[COUNT];
    private static final Map<String, EmojiItem> byCode = new HashMap<>();

    static {
        for (int n = 1; n <= COUNT; n++) {
            String code = String.format(Locale.US, "%s%03d", CODE_PREFIX, n);
            EmojiItem item = new EmojiItem(code, "emoji" + n, drawableOf(n));
            emojiItems[n - 1] = item;
            byCode.put(code, item);
        }
    }

    private static int drawableOf(int n) {
        try {
            return ResourceIds.DrawableRes.class.getField("expression_" + n).getInt(null);
        } catch (Exception e) {
            LogUtils.error(e);
            return 0;
        }
    }

    /**
     * The emoji written with this code, or null.
     */
    public static EmojiItem find(CharSequence code) {
        return code == null ? null : byCode.get(code.toString());
    }

    public static boolean isExpressionCode(CharSequence cs) {
        return find(cs) != null;
    }

    /**
     * Whether the char is half of a two-char (surrogate pair) emoji.
     */
    public static boolean isEmojiPart(char ch) {
        return Character.isSurrogate(ch);
    }

    /**
     * The name of a panel emoji; any other text is returned as it is.
     */
    public static String getEmojiName(CharSequence code) {
        EmojiItem item = find(code);
        return item != null ? item.name : (code == null ? "" : code.toString());
    }

    /**
     * type 0 is a panel emoji code, type 1 a Unicode emoji (named by itself).
     */
    public static String getEmojiName(String code, int type) {
        return type == 0 ? getEmojiName(code) : code;
    }

    public static Drawable getDrawable(Context context, EmojiItem item, int size) {
        Drawable drawable = ContextCompat.getDrawable(context, item.resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, size, size);
        }
        return drawable;
    }

    /**
     * The code of the emoji at this position of this panel page, drawn as its picture, to be
     * put into the input box.
     */
    public static CharSequence getExpression(Context context, int page, int position) {
        int index = page * PAGE_SIZE + position;
        if (index < 0 || index >= COUNT) {
            return "";
        }
        EmojiItem item = emojiItems[index];
        SpannableString text = new SpannableString(item.code);
        int size = AppCommonUtils.dpToPx(context, 20.0f);
        Drawable drawable = getDrawable(context, item, size);
        if (drawable != null) {
            text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, item.code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    private static SpannableStringBuilder withIcons(CharSequence title, int... icons) {
        SpannableStringBuilder builder = new SpannableStringBuilder(title == null ? "" : title);
        Context context = AppContext.instance.getContext();
        int size = AppCommonUtils.dpToPx(context, 16.0f);
        for (int icon : icons) {
            Drawable drawable = ContextCompat.getDrawable(context, icon);
            if (drawable == null) {
                continue;
            }
            drawable.setBounds(0, 0, size, size);
            builder.append(' ');
            int start = builder.length();
            builder.append(' ');
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static SpannableStringBuilder withDndIcon(CharSequence title) {
        return withIcons(title, R.drawable.title_icon_dnd);
    }

    public static SpannableStringBuilder withMuteIcon(CharSequence title) {
        return withIcons(title, R.drawable.title_icon_mute);
    }

    public static SpannableStringBuilder withDndAndMuteIcon(CharSequence title) {
        return withIcons(title, R.drawable.title_icon_dnd, R.drawable.title_icon_mute);
    }

    /**
     * The title of the sessions tab while sound plays through the loudspeaker.
     */
    public static SpannableStringBuilder addSpeakerIcon(CharSequence title) {
        return withIcons(title, R.drawable.title_icon_speaker);
    }

    /**
     * The title of a muted application session.
     */
    public static SpannableStringBuilder parse(CharSequence title) {
        return withMuteIcon(title);
    }
}
