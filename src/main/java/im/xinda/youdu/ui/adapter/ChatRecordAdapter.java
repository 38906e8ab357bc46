/*
 * Shows a list of chat record messages, one row per item, each with a sender name, avatar, time
 * and a content area that depends on the message type. getView picks or reuses a row layout by
 * type, then bindRecordContent hands the type-specific part to ContentViewBinder through a shared
 * BindOptions. That options object routes clicks on bound image, file and video views back to this
 * adapter. The adapter reads the row position stored on the clicked view and forwards it to the
 * MessageActionListener set through setListener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.ui.navigation.ContentViewBinder;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.AsyImageButton;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class ChatRecordAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Options shared by every ContentViewBinder call from this adapter. The constructor points
     * their click listener at this adapter, and setListener fills in their item listener.
     */
    private ContentViewBinder.BindOptions viewState;

	public class RecordViewHolder {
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
	private List<Boolean> headerFlags;

    public ChatRecordAdapter(Context context, List<MessageItem> items){
        this.context = context;
        this.items = items;
        this.viewState = new ContentViewBinder.BindOptions();
        this.viewState.clickListener = this;
        this.viewState.imageFlag = ImageLoader.Flag.CHAT_PREVIEW_MORE;
        headerFlags = new ArrayList<>();
        computeDateHeaders();
    }

    /**
     * flags each item whose getFileSize() differs from the previous item; the first item is always flagged
     */
    private void computeDateHeaders() {
        headerFlags.clear();
        if (items.size() == 0) return;
        headerFlags.add(true);
        for (int i = 1; i < items.size(); i++) {
            headerFlags.add(items.get(i).getFileSize() != items.get(i - 1).getFileSize());
        }
    }

    /**
     * Stores the listener in the shared options rather than in a field, so both the binder and
     * onClick read it. Clicks are dropped while it is null.
     */
    public void setListener(ChatAdapter2.MessageActionListener listener) {
        this.viewState.itemListener = listener;
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself as an Integer, not the message.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * 设置聊天界面文本框Item
     */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View viewItem = convertView;
        MessageItem data = items.get(position);

		// A recycled row is reused only when it carries a RecordViewHolder whose type equals this
		// message's getType(). Otherwise a new row is inflated, since each type has its own
		// layout.
		boolean shouldCreate = (convertView == null);
		if (!shouldCreate) {
			if (convertView.getTag() == null) {
				shouldCreate = true;
			}
		}

		if (!shouldCreate) {
			int type = data.getType();
			if (((RecordViewHolder) convertView.getTag()).type != type) {
				shouldCreate = true;
			}
		}

		if (shouldCreate) {
            // Types 0, 3, 6 and 8 share the text layout. Other types not listed also use the text
            // layout, with only the sender row bound.
            switch(data.getType()){
			case 0:
			case 3:
			case 6:
			case 8:
			{
				RecordViewHolder holder = new RecordViewHolder();
				holder.type = data.getType();
				viewItem = View.inflate(context, R.layout.chat_record_text, null);
				viewItem.setTag(holder);
			}
				break;
            case 1:{
				RecordViewHolder holder = new RecordViewHolder();
				holder.type = 1;
				viewItem = View.inflate(context, R.layout.chat_record_image, null);
				viewItem.setTag(holder);
			}
				break;
            case 2:{
                RecordViewHolder holder = new RecordViewHolder();
                holder.type = 2;
                viewItem = View.inflate(context, R.layout.chat_record_file, null);
                viewItem.setTag(holder);
            }
                break;
            case 7:{
            	RecordViewHolder holder = new RecordViewHolder();
            	holder.type = 7;
            	viewItem = View.inflate(context, R.layout.chat_record_reference, null);
            	viewItem.setTag(holder);
			}
            	break;
            case 5:{
                RecordViewHolder holder = new RecordViewHolder();
                holder.type = 5;
				viewItem = View.inflate(context, R.layout.chat_record_text_image, null);
				viewItem.setTag(holder);
			}
                break;
            case 9:{
                RecordViewHolder holder = new RecordViewHolder();
                holder.type = 9;
                viewItem = View.inflate(context, R.layout.chat_record_video, null);
                viewItem.setTag(holder);
            }
                break;
            default:{
                RecordViewHolder holder = new RecordViewHolder();
                holder.type = data.getType();
                viewItem = View.inflate(context, R.layout.chat_record_text, null);
                viewItem.setTag(holder);
            }
                break;
            }

			// Looks up the views that every record layout shares, so each layout must provide the
			// name, time, line and head_imageview ids.
			RecordViewHolder holder = (RecordViewHolder) viewItem.getTag();

			holder.nameView = (TextView) viewItem.findViewById(R.id.name);
			holder.timeView = (TextView) viewItem.findViewById(R.id.time);
			holder.lineView = viewItem.findViewById(R.id.line);
			holder.avatar = (HeadPortraitView) viewItem.findViewById(R.id.head_imageview);

			// The border width is set once, when the row is created; recycled rows keep it.
			holder.avatar.setBorderWidth(1);

		} else {
			viewItem = convertView;
		}
        RecordViewHolder viewHolder = (RecordViewHolder) viewItem.getTag();
        MessageItem item = items.get(position);
        viewHolder.nameView.setText(item.getSenderName());
        ImageLoader.getInstance().loadHeadPortrait(viewHolder.avatar, data.getFileSize());
        // The separator line is hidden only under the last row.
        viewHolder.lineView.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
        viewHolder.timeView.setText(TimeFormatter.format(data.getTimestamp()));
        bindRecordContent(viewItem, position, data);
        return viewItem;
	}


    @Override
    public void onClick(View v) {
        if (viewState.itemListener != null) {
            // The position was stored under tag_first in bindRecordContent. img reports index 0
            // with the view, img1 reports index 1 with the view, and the video and file views
            // report index 0 with no view.
            Integer position = (Integer) v.getTag(R.id.tag_first);
            switch (v.getId()) {
                case R.id.img:
                    viewState.itemListener.onMessageAction(position, 0, v);
                    break;
                case R.id.img1:
                    viewState.itemListener.onMessageAction(position, 1, v);
                    break;
                case R.id.video_img:
                    viewState.itemListener.onMessageAction(position, 0, null);
                    break;
                case R.id.chat_file_ll:
                    viewState.itemListener.onMessageAction(position, 0, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tags each clickable content view with the row position before delegating, because a recycled
     * row would otherwise report a stale position to onClick. Types 0, 3, 6 and 8 share text
     * binding, and type 5 tags both img and img1. Types not listed bind no content.
     */
    public void bindRecordContent(View convertView, int position, MessageItem msgItem) {
		switch (msgItem.getType()) {
			case 0:
			case 3:
            case 6:
		    case 8:
		        ContentViewBinder.bindTextContent(context, convertView, msgItem, viewState);
				break;
			case 1:
            {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                imageView.setTag(R.id.tag_first, position);
                ContentViewBinder.bindImageContent(context, convertView, msgItem, viewState);
            }
				break;
            case 2:
            {
                LinearLayout fileLayout = (LinearLayout) convertView.findViewById(R.id.chat_file_ll);
                fileLayout.setTag(R.id.tag_first, position);
                ContentViewBinder.bindFileContent(context, convertView, msgItem, viewState);
            }
                break;
            case 7:
            {
            	ContentViewBinder.bindReferenceContent(context, convertView, msgItem, viewState);
			}
            	break;
            case 5:
            {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                imageView.setTag(R.id.tag_first, position);

                ImageView imageView1 = (ImageView) convertView.findViewById(R.id.img1);
                imageView1.setTag(R.id.tag_first, position);

                ContentViewBinder.bindTextImageContent(context, convertView, msgItem, viewState);
            }
                break;
            case 9:{
                AsyImageButton btnVideo = (AsyImageButton) convertView.findViewById(R.id.video_img);
                btnVideo.setTag(R.id.tag_first, position);
                ContentViewBinder.bindVideoContent(context, convertView, msgItem, viewState);
            }
                break;
            default:
                break;
		}
	}
}
