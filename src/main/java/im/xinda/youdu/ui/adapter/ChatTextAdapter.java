/*
 * Renders text chat messages, choosing one of two layouts per message from isDownloaded(). A true
 * value uses chat_me_text with a loading bar; false uses chat_other_text with the name hidden.
 * Each row gets an avatar and the message's first-part title formatted by TextFormatter. The font
 * size comes from the settings model and can be changed later through setFontSize.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.TextFormatter;

import java.util.List;

/**
 * 聊天文本适配器
 */
public class ChatTextAdapter extends BaseAdapter {
	// 数据
    private List<MessageItem> items;
	private Context context;
	/**
	 * Pixel size applied to each content view. It is computed from the settings font size at
	 * construction and from setFontSize afterwards.
	 */
	private float textSize;

    public ChatTextAdapter(Context context, List<MessageItem> items){
        this.context = context;
        this.items = items;
        this.textSize = MessageUtils.getChatFontSize(AppContext.instance.getModelManager().getSettingModel().getFontSize());
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    /**
     * 设置聊天界面文本框Item
     */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View viewItem = null;
        MessageItem data = (MessageItem) items.get(position);
		boolean shouldCreate = convertView == null;
		ChatViewHolder holder;
		if(!shouldCreate){
            // Reuse requires the recycled row to have been built for the same isDownloaded()
            // value, since the two layouts differ. The XOR is true when the two values disagree.
            shouldCreate = data.isDownloaded() ^ (((ChatViewHolder)convertView.getTag()).fromMe);
        }

		if (!shouldCreate) {
            int type = data.getType();
            // holder.type is always set to 0 below, so only messages whose getType() is 0 can
            // reuse a row.
            if (((ChatViewHolder)convertView.getTag()).type != type) {
                shouldCreate = true;
            }
		}

		if(shouldCreate){
            holder = new ChatViewHolder();
            holder.type = 0;
            holder.fromMe = data.isDownloaded();
			if (data.isDownloaded()) {
				viewItem = LayoutInflater.from(context).inflate(R.layout.chat_me_text, null);
				// Only the own-message layout's loading bar is looked up. It is touched later only
				// when isDownloaded() is true, and the reuse check keeps that consistent with the
				// layout.
				holder.loadingBar = viewItem.findViewById(R.id.loading);
			} else {
				 viewItem = LayoutInflater.from(context).inflate(R.layout.chat_other_text, null);
			}
            holder.contentView = viewItem.findViewById(R.id.content);
			holder.avatar = viewItem.findViewById(R.id.head_imageview);
			holder.nameView = viewItem.findViewById(R.id.name);
            viewItem.setTag(holder);
		}else{
			holder = (ChatViewHolder) convertView.getTag();
			viewItem = convertView;
        }

		if (!data.isDownloaded()) {
			holder.nameView.setVisibility(View.GONE);
		}

		if (data.isDownloaded()) {
            holder.loadingBar.setVisibility(View.GONE);
		}
        ImageLoader.getInstance().loadHeadPortrait(holder.avatar, data.getFileSize());
        // A getFileSize() of 0 gets the fixed a400_019 drawable in place of a loaded portrait.
        if(data.getFileSize() == 0){
            holder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.a400_019));
        }else{
            ImageLoader.getInstance().loadHeadPortrait(holder.avatar,  data.getFileSize());
		}
		this.bindMessageText(holder, position, data);
        return viewItem;
	}

	/**
	 * 绑定文本类型消息
	 * @param holder
	 * @param position
	 * @param msgItem
	 */
	private void bindMessageText(ChatViewHolder holder, int position, MessageItem msgItem) {
		// 设置内容大小
		holder.contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// 设置链接可点击
		holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
		// An empty title clears the text, so a recycled row never keeps the previous message's
		// content.
		if (!StringUtils.isEmpty(msgItem.getFirstPart().getTitle())) {
			TextFormatter textFormatter = new TextFormatter();
			holder.contentView.setText(textFormatter.format(context, msgItem.getFirstPart().getTitle(), msgItem.isDownloaded()));
		} else {
			holder.contentView.setText("");
		}
	}

    class ChatViewHolder {
		/**
		 * 发送者身份
		 */
		public boolean fromMe;
		/**
		 * 消息类型
		 */
		public int type;

		HeadPortraitView avatar;
		TextView nameView;
		TextView contentView;
		ProgressBar loadingBar;
	}
    
	/**
	 * change font size
	 * @param size
	 */
	 public void setFontSize(int size) {
		// Only the size is recomputed here; notifyDataSetChanged makes the visible rows rebind and
		// pick it up.
		textSize = MessageUtils.getChatFontSize(size);
		this.notifyDataSetChanged();
	}
}
