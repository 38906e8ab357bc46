package im.xinda.youdu.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.SpanClickListener;

/**
 * A tappable part of message text. type: 1 link, 2 and 3 phone numbers, 4 email address, 5 vote
 * (content is the vote id, sessionId its session). A tap goes to the application's span click
 * listener.
 */
public class LinkClickSpan extends ClickableSpan {

    public final int type;
    public final String content;
    public String sessionId;
    public boolean flag;
    private final Context context;

    public LinkClickSpan(Context context, String content, int type, boolean flag) {
        this.context = context;
        this.content = content;
        this.type = type;
        this.flag = flag;
    }

    public LinkClickSpan(Context context, String content, int type, boolean flag, String sessionId) {
        this(context, content, type, flag);
        this.sessionId = sessionId;
    }

    /**
     * For a link: whether it opens inside the app, signed with the account. Carried as the flag.
     */
    public void setOpenInApp(boolean openInApp) {
        this.flag = openInApp;
    }

    @Override
    public void onClick(View widget) {
        SpanClickListener listener = AppContext.instance.getSpanClickListener();
        if (listener != null) {
            listener.onSpanClick(context != null ? context : widget.getContext(), widget, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
