package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.HashSet;
import java.util.List;

/**
 * Session list with an edit mode that shows per-row check icons keyed by session id.
 */
public class SessionListAdapter extends com.baoyz.swipemenulistview.BaseSwipListAdapter {
    private List<SessionListItem> sessions;
    private boolean editMode;
    private HashSet<String> selectedIds = new HashSet<>();
    private Context context;
    private int placeholderCount;
    private Bitmap uncheckedBitmap;
    private Bitmap checkedBitmap;
    public SessionListAdapter(Context context, List<SessionListItem> sessions) {
        this.context = context;
        this.sessions = sessions;
        setEditMode(false);
        checkedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox)).getBitmap();
        uncheckedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox_click)).getBitmap();
    }

    public void setPlaceholderCount(int count) {
        placeholderCount = count;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Entering or leaving edit mode always drops the current selection.
        selectedIds.clear();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isAllSelected() {
        // True only in edit mode with one id per session; an empty list with no selection counts
        // as all selected.
        return editMode && selectedIds.size() == sessions.size();
    }

    public HashSet<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSessions(List<SessionListItem> sessions) {
        this.sessions = sessions;
    }

    @Override
    public int getCount() {
        // While sessions is null the list shows placeholderCount grey rows, never fewer than 0.
        return sessions == null?Math.max(0, placeholderCount) : sessions.size();
    }

    @Override
    public Object getItem(int i) {
        return sessions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class SessionHolder {
        TextView contentText;
        TextView timeText;
        TextView nameText;
        ImageView tipIcon;
        HeadPortraitView headView;
        TextView unreadText;
        ImageView atIcon;
        ImageView failIcon;
        ImageView unreadDot;
        ImageView selectedIcon;
        LinearLayout bottomLayout;
        LinearLayout titleLayout;
        LinearLayout frontLayout;
        TextView interText;
        ImageView voipIcon;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SessionHolder holder = null;
        if (view == null) {
            holder = new SessionHolder();
            view = LayoutInflater.from(context).inflate(R.layout.session_item, null);
            holder.frontLayout = (LinearLayout)view.findViewById(R.id.relative_front);
            holder.contentText = (TextView)view.findViewById(R.id.session_content);
            holder.timeText = (TextView)view.findViewById(R.id.session_time);
            holder.nameText = (TextView)view.findViewById(R.id.session_name);
            holder.tipIcon = (ImageView)view.findViewById(R.id.session_tip);
            holder.headView = (HeadPortraitView)view.findViewById(R.id.session_head);
            holder.unreadText = (TextView)view.findViewById(R.id.session_unread);
            holder.atIcon = (ImageView)view.findViewById(R.id.at_imageview);
            holder.failIcon = (ImageView)view.findViewById(R.id.session_fail_imageview);
            holder.unreadDot = (ImageView)view.findViewById(R.id.session_unread_point);
            holder.selectedIcon = (ImageView)view.findViewById(R.id.session_selected);
            holder.bottomLayout = (LinearLayout)view.findViewById(R.id.bottom_rl);
            holder.titleLayout = (LinearLayout)view.findViewById(R.id.title_rl);
            holder.interText = (TextView)view.findViewById(R.id.inter_textview);
            holder.voipIcon = (ImageView)view.findViewById(R.id.session_voip);
            view.setTag(holder);
        } else {
            holder = (SessionHolder)view.getTag();
        }
        // Placeholder rows get a grey background on the text areas; real rows are left clear.
        int backgroundColor = ContextCompat.getColor(context, this.sessions == null ? R.color.white_gray : R.color.none);
        holder.contentText.setBackgroundColor(backgroundColor);
        holder.titleLayout.setBackgroundColor(backgroundColor);
        if(this.sessions != null) {
            SessionListItem session = this.sessions.get(i);
            holder.frontLayout.setBackgroundResource(session.hasMentionTime()? R.drawable.selector_white_dark : R.drawable.selector_white);
            holder.contentText.setText(session.getDisplayText());
            holder.unreadText.setText(session.getUnreadBadge());
            // With unread messages, a new-message flag shows the dot instead of the count badge.
            if (session.getUnreadCount() > 0) {
                holder.unreadDot.setVisibility( session.getHasNewMsg() ? View.VISIBLE : View.GONE);
                holder.unreadText.setVisibility(session.getHasNewMsg()?View.GONE : View.VISIBLE);
            } else {
                holder.unreadText.setVisibility(View.GONE);
                holder.unreadDot.setVisibility(View.GONE);
            }
            holder.tipIcon.setVisibility(session.getHasNewMsg() ? View.VISIBLE : View.GONE);
            holder.atIcon.setVisibility(session.hasVisibleAtMe() ? View.VISIBLE : View.GONE);
            holder.timeText.setText(TimeFormatter.format(session.getDisplayTime()));
            holder.nameText.setText(session.getTitle());
            holder.selectedIcon.setVisibility(editMode? View.VISIBLE : View.GONE);
            if (editMode) {
                // As with the bitmap fields, a selected id shows the checkbox_click image.
                holder.selectedIcon.setImageBitmap(selectedIds.contains(session.getSessionId())?uncheckedBitmap:checkedBitmap);
            }
            ImageLoader.getInstance().loadHead(holder.headView, session.getSessionId());
            // The fail icon needs a pending refresh, no draft, and either no new message or no
            // unread.
            if (session.getNeedsRefresh() && (!session.getHasNewMsg() || session.hasNoUnread()) && session.getDraft() == null) {
                holder.failIcon.setVisibility(View.VISIBLE);
            } else
                holder.failIcon.setVisibility(View.GONE);
            holder.interText.setVisibility(Session.isCompanyTypeCode(session.getSessionType())?View.VISIBLE : View.GONE);
            // name width in dp grows with the space left free by the hidden icons and the screen width
            int max = 120;
            boolean hasAt = session.hasVisibleAtMe();
            if (!hasAt) {
                max += 25;
            }

            boolean isCompanySession = Session.isCompanyTypeCode(session.getSessionType());
            if (!isCompanySession)
                max += 15;
            max += ((AppCommonUtils.getScreenWidth(context) / 360) - 1) * 20;
            if (holder.timeText.length() < 10) {
                max += 30;
            }
            holder.nameText.setMaxWidth(AppCommonUtils.dpToPx(context, max));

            int isCall = AppContext.instance.getModelManager().getAgoraModel().getMemberStatus(session.getSessionId());
            // A call state of 0 hides the icon; 2 picks one drawable and any other non-zero value
            // the other.
            holder.voipIcon.setVisibility(isCall==0?View.GONE:View.VISIBLE);
            if(isCall!=0){
                holder.voipIcon.setImageDrawable(ContextCompat.getDrawable(context, isCall==2?R.drawable.a1000_048:R.drawable.a1000_049));
            }
        } else {
            holder.tipIcon.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Throws while sessions is null, so it must not be reached in placeholder mode.
        SessionListItem session = sessions.get(position);
        if (Session.isAssistantSession(session.getSessionId()) || session.getSessionType() == 4)
            return  2;
        return session.getHasNewMsg() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean getSwipEnableByPosition(int position) {
        // Returns false in edit mode or while placeholders are shown, and true otherwise.
        return !isEditMode() && sessions != null;
    }
}
