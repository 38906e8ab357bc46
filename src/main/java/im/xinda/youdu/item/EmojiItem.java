package im.xinda.youdu.item;

/**
 * One emoji of the expression panel: the code sent in message text, its name shown in summaries
 * and its drawable.
 */
public class EmojiItem {
    public final String code;
    public final String name;
    public final int resId;

    public EmojiItem(String code, String name, int resId) {
        this.code = code;
        this.name = name;
        this.resId = resId;
    }
}
