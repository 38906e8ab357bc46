/*
 * Shows a list of MessageIndex search results. Each row has the sender's head image and display
 * name, the matched text highlighted over its range, and a formatted time. getView reuses row
 * views through SessionViewHolder and asks the user model for the sender, whose later answer may
 * rewrite the name.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.List;

public class SessionAdapter extends BaseAdapter {
	private Context context;
	private List<MessageIndex> sessions;
	public SessionAdapter(Context context,List<MessageIndex> sessions){
		this.context=context;
		this.sessions=sessions;
	}

	@Override
	public int getCount() {
		// sessions must be non-null; setSessions swaps the list without notifying, so the caller
		// has to call notifyDataSetChanged.
		return sessions.size();
	}

	public MessageIndex getSession(int i){
		return sessions.get(i);
	}

	@Override
	public Object getItem(int i) {
		return getSession(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}


	class SessionViewHolder{
        HeadPortraitView headView;
		TextView contentText;
		TextView timeText;
		TextView nameText;
		TextView unreadText;
		ImageView tipIcon;
	}

    public void setSessions(List<MessageIndex> sessions){
        this.sessions=sessions;
    }

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		final SessionViewHolder holder;
		if (view ==null){
			holder=new SessionViewHolder();
			view=LayoutInflater.from(context).inflate(R.layout.session_item,null);
			holder.contentText=(TextView)view.findViewById(R.id.session_content);
			holder.timeText=(TextView)view.findViewById(R.id.session_time);
			holder.nameText=(TextView)view.findViewById(R.id.session_name);
			holder.tipIcon=(ImageView)view.findViewById(R.id.session_tip);
			holder.headView=(HeadPortraitView)view.findViewById(R.id.session_head);
            holder.unreadText=(TextView)view.findViewById(R.id.session_unread);
            // The unread badge and tip icon are hidden once, when the row is created; nothing here
            // shows them again, so recycled rows keep them hidden.
            holder.unreadText.setVisibility(View.GONE);
			holder.tipIcon.setVisibility(View.GONE);
			view.setTag(holder);
		} else {
			holder=(SessionViewHolder)view.getTag();
		}

		MessageIndex contact=sessions.get(i);

		// The name is set now from whatever loadUserInfo returns, and set again by the callback
		// when the data arrives. If the row has been recycled by then, the callback skips the
		// write because the name view is tagged with the item it currently shows.
		final Object sender = contact.getSender();
		holder.nameText.setTag(sender);
		UserInfo userInfo = AppContext.instance.getModelManager().getUserModel().getUser(contact.getSender(), (info) -> {
			if (holder.nameText.getTag() == sender) {
				holder.nameText.setText(MessageUtils.getDisplayName(info));
			}
		});

		// getRange marks which part of getKey is highlighted.
		holder.contentText.setText(AppCommonUtils.highlightText(contact.getKey(),contact.getRange()));
		holder.timeText.setText(TimeFormatter.formatTime(contact.getTime()));
		// This runs after the callback is registered, so the row shows whatever getUser returned
		// at call time, before any later data arrives.
		holder.nameText.setText(MessageUtils.getDisplayName(userInfo));
        ImageLoader.getInstance().loadHead(holder.headView, contact.getSender());

		return view;
	}

}
