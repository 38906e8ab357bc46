/*
 * Lists messages, each row showing a sender name, avatar, time and a type-specific content area.
 * getView reuses a row only when its holder's type matches the message, and otherwise inflates the
 * layout for that type. bindContent then hands the content to ContentViewBinder with shared
 * options marked read-only. The item list can be swapped through setItems and read back through
 * getItems.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.navigation.ContentViewBinder;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.ChatTarget;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.List;

public class CollectAdapter extends BaseAdapter {
	/**
	 * Set to read-only with the CHAT image flag, and no click listener is assigned on it.
	 */
	private ContentViewBinder.BindOptions viewState;

	public class CollectViewHolder {
		/**
		 * 消息类型
		 */
		public int type;

		HeadPortraitView avatar;
		TextView nameView;
		TextView timeView;
		View lineView;
	}

	private Context context;
	private List<MessageItem> items;

    public CollectAdapter(Context context, List<MessageItem> items){
        this.context = context;
        this.items = items; 
        this.viewState = new ContentViewBinder.BindOptions();
        this.viewState.imageFlag = ImageLoader.Flag.CHAT;
        this.viewState.readOnly = true;
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing when the list is null or the position is out of range.
		if (items != null && position >= 0 && position < items.size()) {
			return items.get(position);
		}

        return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the list without refreshing it, so callers must call notifyDataSetChanged
	 * afterwards for the list view to see the change.
	 */
	public void setItems(List<MessageItem> items) {
	    this.items = items;
    }

    public List<MessageItem> getItems() {
	    return this.items;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewItem = convertView;
        MessageItem data = (MessageItem)items.get(position);

		// Reuse needs a tagged row whose holder type equals this message's type, because each type
		// inflates a different layout.
		boolean shouldCreate = (convertView == null);
		if (!shouldCreate) {
			if (convertView.getTag() == null) {
				shouldCreate = true;
			}
		}

		if (!shouldCreate) {
			int type = data.getType();
			if (((CollectViewHolder) convertView.getTag()).type != type) {
				shouldCreate = true;
			}
		}

		if (shouldCreate) {
			switch (data.getType()) {
			case 0:
			case 6:
			{
				CollectViewHolder holder = new CollectViewHolder();
				viewItem = View.inflate(context, R.layout.collect_chat_text, null);
				viewItem.setTag(holder);
			}
				break;
			case 1:{
				CollectViewHolder holder = new CollectViewHolder();
				viewItem = View.inflate(context, R.layout.collect_chat_image, null);
				viewItem.setTag(holder);
			}
				break;
			case 5: {
				CollectViewHolder holder = new CollectViewHolder();
				viewItem = View.inflate(context, R.layout.collect_text_image, null);
				viewItem.setTag(holder);
			}
				break;
			case 3: {
				CollectViewHolder holder = new CollectViewHolder();
				viewItem = View.inflate(context, R.layout.collect_chat_voice, null);
				viewItem.setTag(holder);
			}
				break;
			case 2:{
				CollectViewHolder holder = new CollectViewHolder();
				viewItem = View.inflate(context, R.layout.collect_chat_file, null);
				viewItem.setTag(holder);
			}
				break;
			case 8:{
				CollectViewHolder holder = new CollectViewHolder();
				viewItem = View.inflate(context, R.layout.collect_chat_record, null);
				viewItem.setTag(holder);
			}
				break;
			case 7:{
				CollectViewHolder holder = new CollectViewHolder();
				viewItem = View.inflate(context, R.layout.collect_text_reference, null);
				viewItem.setTag(holder);
			}
				break;
            case 9:{
                CollectViewHolder holder = new CollectViewHolder();
                viewItem = View.inflate(context, R.layout.collect_chat_video, null);
                viewItem.setTag(holder);
            }
                break;
			default: {
				CollectViewHolder holder = new CollectViewHolder();
				viewItem = View.inflate(context, R.layout.collect_chat_text, null);
				viewItem.setTag(holder);
			}
				break;
			}

			CollectViewHolder holder = (CollectViewHolder) viewItem.getTag();

			// The type is recorded after inflating so the reuse check above can match it on later
			// binds.
			holder.type = items.get(position).getType();
			holder.nameView = (TextView) viewItem.findViewById(R.id.name);
			holder.timeView = (TextView) viewItem.findViewById(R.id.time);
			holder.lineView = viewItem.findViewById(R.id.line);
			holder.avatar = (HeadPortraitView) viewItem.findViewById(R.id.head_imageview);

			holder.avatar.setBorderWidth(1);

		} else {
			viewItem = convertView;
		}

		CollectViewHolder viewHolder = (CollectViewHolder)viewItem.getTag();

        MessageItem item = items.get(position);

		// 名字
		ChatTarget target = MessageUtils.buildUserEntry(AppContext.instance.getModelManager().getOrgModel().getUser(item.getFileSize(),
				(UserInfo info) -> viewHolder.nameView.setText(MessageUtils.getDisplayName(info))));
		// target.name is shown at once. The callback passed to getUser sets the name again with
		// the display name whenever getUser invokes it with user info.
		viewHolder.nameView.setText(target.name);

		// 图像
        ImageLoader.getInstance().loadHeadPortrait(viewHolder.avatar, data.getFileSize());

		// The separator is hidden only under the last row.
		viewHolder.lineView.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
        // Shows the favourite's time, as the detail screen does.
        viewHolder.timeView.setText(TimeFormatter.format(data.getDuration()));
        this.bindContent(viewItem, position, data);
		return viewItem;
	}

    /**
     * Each type is bound by the ContentViewBinder method matching the layout getView inflated for
     * it: 0 and 6 text, 1 image, 5 text with image, 3 voice, 2 file, 8 record, 7 reference and 9
     * video.
     */
    public void bindContent(View convertView, int position, MessageItem msgItem) {
		switch(msgItem.getType()){
		case 0:
		case 6:
			ContentViewBinder.bindTextContent(context, convertView, msgItem, viewState);
			break;
		case 1:
			ContentViewBinder.bindImageContent(context, convertView,  msgItem, viewState);
			break;
		case 5:
			ContentViewBinder.bindTextImageContent(context, convertView,  msgItem, viewState);
			break;
		case 3:{
			ContentViewBinder.bindVoiceContent(context, convertView, msgItem, viewState);
		}
			break;
		case 2:{
			ContentViewBinder.bindFileContent(context, convertView, msgItem, viewState);
		}
			break;
		case 8:{
			ContentViewBinder.bindRecordContent(context, convertView, msgItem, viewState);
		}
			break;
		case 7:{
			ContentViewBinder.bindReferenceContent(context, convertView, msgItem, viewState);
		}
			break;
		case 9:{
			ContentViewBinder.bindVideoContent(context, convertView, msgItem, viewState);
		}
			break;
		// Unknown types fall back to text binding, matching the text layout inflated for them above.
		default:
			ContentViewBinder.bindTextContent(context, convertView, msgItem, viewState);
			break;
		}
    }
}
