/*
 * Shows system, SMS or broadcast messages in a RecyclerView backed by the caller's list, which
 * this adapter also changes in place. The list may end with a placeholder progress row, added and
 * removed by setProgressShown. A row counts as that placeholder when its getSelected() is true.
 * getCreateTime() serves as each message's id, and getArchived() serves as its unread flag. In
 * edit mode, clicks toggle selection in two id sets. Otherwise, a click marks the row read and
 * opens its detail, and a long press offers copy, delete or more. The context must be a
 * SystemAndBroadcastActivity, since several paths cast it.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatGroupInfo;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.SystemAndBroadcastActivity;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextFormatter;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SystemMessageAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    private List<ChatGroupInfo> messages;
    private SystemAndBroadcastActivity.Type type;
    /**
     * Created on the thread that builds the adapter. It is used only to delay the row refresh in
     * markAsRead.
     */
    private Handler handler = new Handler();
    private Bitmap uncheckedBitmap;
    private Bitmap selectedBitmap;
    /**
     * Null outside edit mode, so isSelected, selectItem, getSelectedIdList and the selection
     * methods may only be called while editMode is true.
     */
    private HashSet<Long> selectedIds;
    /**
     * Ids from selectedIds whose rows were unread (getArchived true) at the moment they were
     * selected.
     */
    private HashSet<Long> selectedUnreadIds;
    private boolean editMode;
    private boolean progressShown;

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Each entry into edit mode starts with empty selections. Leaving it discards them.
        if (editMode) {
            selectedIds = new HashSet<>();
            selectedUnreadIds = new HashSet<>();
        } else {
            selectedIds = null;
            selectedUnreadIds = null;
        }
    }

    public void setProgressShown(boolean shown) {
        progressShown = shown;
        if (shown) {
            // A placeholder is appended only if the last row is not already one, so repeated calls
            // never stack several progress rows.
            if (messages.size() == 0 || !messages.get(messages.size() - 1).getSelected()) {
                // A blank ChatGroupInfo with its selected flag set is the placeholder that
                // isProgressItem and getItemViewType detect.
                ChatGroupInfo progressRow = new ChatGroupInfo();
                progressRow.setSelected(true);
                messages.add(progressRow);
                notifyItemInserted(messages.size() - 1);
            }
        } else {
            // Removal only happens when the last row is a placeholder, so an ordinary message is
            // never dropped here.
            if (messages.size() > 0 && messages.get(messages.size() - 1).getSelected()) {
                notifyItemRemoved(messages.size() - 1);
                messages.remove(messages.size() - 1);
            }
        }
    }

    public HashSet<Long> getSelectedIds() {
        return selectedIds;
    }

    public HashSet<Long> getSelectedUnreadIds() {
        return selectedUnreadIds;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public SystemMessageAdapter(Context context, SystemAndBroadcastActivity.Type type, List<ChatGroupInfo> messages) {
        this.context = context;
        this.messages = messages;
        this.type = type;
        // Both drawables are cast to BitmapDrawable, so these resources must be bitmaps or the
        // constructor throws.
        uncheckedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox)).getBitmap();
        selectedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox_click)).getBitmap();
    }

    public ChatGroupInfo getMessage(int position) {
        // Out-of-range positions give null instead of throwing, which lets getItemId return 0 for
        // them.
        return position >= 0 && position < messages.size() ? messages.get(position) : null;
    }

    public boolean isAllSelected() {
        // Short-circuits to false outside edit mode, so the null selection set is never read.
        return editMode && selectedIds.size() == messages.size();
    }

    public boolean isProgressItem(int position) {
        return messages.get(position).getSelected();
    }

    @Override
    public final int getItemViewType(int position) {
        // View type 1 is the progress placeholder and 0 is a message, matching the two branches in
        // onCreateViewHolder.
        return (isProgressItem(position) ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 0
      ?new SystemMessageHolder(LayoutInflater.from(context).inflate(R.layout.system_msg_item,parent,false))
      : new ProgressHolder(LayoutInflater.from(context).
          inflate(R.layout.progressview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Placeholder rows carry no data and need no binding.
        if (!isProgressItem(position)) {
            SystemMessageHolder holder = (SystemMessageHolder) viewHolder;
            final ChatGroupInfo message = messages.get(position);
            holder.mainLayout.setOnClickListener(this);
            // The message is stored under tag_first so the shared onClick and onLongClick handlers
            // can recover it from the clicked view.
            holder.mainLayout.setTag(R.id.tag_first, message);
            SpannableStringBuilder sb = MessageUtils.toSpannable(context, messages.get(position).getMembers());
            // In edit mode the card gets a plain bordered background instead of the pressable
            // selector.
            holder.contentLayout.setBackgroundResource(editMode ? R.drawable.shape_white_border_card_round :
                    R.drawable.selector_white_card);
            holder.contentLayout.setOnClickListener(this);
            holder.contentLayout.setOnLongClickListener(this);
            holder.contentLayout.setTag(R.id.tag_first, message);
            // tag_second keeps the plain text of the content for the Copy action in onLongClick.
            holder.contentLayout.setTag(R.id.tag_second, sb.toString());
            holder.contentText.setText(sb);
            // The dot shows while getArchived is true. markAsRead and markIdsAsRead clear that
            // flag.
            holder.newIndicator.setVisibility(message.getArchived() ? View.VISIBLE : View.GONE);
            String content = message.getSessionId();
            SpannableStringBuilder builder = new SpannableStringBuilder(content);

            // The title starts as getSessionId text, and TextFormatter applies its formatting to
            // the builder.
            new TextFormatter().format(context, content, builder);
            holder.titleText.setText(builder);
            holder.selectedIcon.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (editMode) {
                // Selection is looked up by getCreateTime, the id used everywhere in this adapter.
                holder.selectedIcon.setImageBitmap(isSelected(message.getCreateTime()) ?
                        selectedBitmap : uncheckedBitmap);
            }
            holder.timeText.setText(TimeFormatter.format(message.getStartTime(), true));
            if (type == SystemAndBroadcastActivity.Type.Broadcast) {
                // For broadcasts, getEndTime is passed as the sender's user id and getDescription
                // fills the receiver line.
                UserInfo sender = AppContext.instance.getModelManager().getUserModel().getUser(message.getEndTime(), info -> {});
                holder.senderText.setText(ResourceUtils.getString(R.string.fs_sender_is,
                     MessageUtils.getDisplayName(sender)));
                holder.receiverText.setText(ResourceUtils.getString(R.string.fs_receiver_is,
                        message.getDescription()));
            }
            // Visibility is set on every bind, for each type, because recycled holders keep
            // whatever state the previous row left.
            holder.smsLayout.setVisibility(type == SystemAndBroadcastActivity.Type.Broadcast ? View.GONE : View.VISIBLE);
            holder.receiverText.setVisibility(type == SystemAndBroadcastActivity.Type.Broadcast ? View.VISIBLE : View.GONE);
            holder.senderText.setVisibility(type == SystemAndBroadcastActivity.Type.Broadcast ? View.VISIBLE : View.GONE);
            holder.iconView.setVisibility(type == SystemAndBroadcastActivity.Type.Sms ? View.VISIBLE : View.GONE);
            if (type == SystemAndBroadcastActivity.Type.Sms) {
                // The current user's id and mobile are compared with the message. A match keeps
                // the getSessionId title and uses a1000_045. Any other message shows getOwnerId as
                // the title and uses a1000_044.
                long id = AppContext.instance.getModelManager().getAccountModel().getUserId();
                UserInfo user = AppContext.instance.getModelManager().getUserModel().getUser(id, info -> {});
                if (message.getEndTime() == id || (user.getMobile() != null && user.getMobile().
                        equals(message.getOwnerId()))) {

                    holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.a1000_045));
                } else {
                    holder.titleText.setText(message.getOwnerId());
                    holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.a1000_044));
                }
            }
            // Binding the last row asks the activity to load more if it is idle.
            if (position == getItemCount() - 1) {
                ((SystemAndBroadcastActivity)context).refreshIfIdle();
            }
        }

    }

    /**
     * Linear search by getCreateTime that returns -1 when no row has the id.
     */
    public int indexOfId(long id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getCreateTime() == id) {
                return i;
            }
        }
        return -1;
    }

    public void removeById(long id) {
        int index = indexOfId(id);
        // Unknown ids are ignored.
        if (index != -1) {
            notifyItemRemoved(index);
            messages.remove(index);
        }
    }

    @Override
    public long getItemId(int position) {
        ChatGroupInfo message = getMessage(position);
        // Rows outside the list map to 0.
        return message != null ? message.getCreateTime() : 0;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    public List<ChatGroupInfo> getMessages() {
        return messages;
    }

    private void markAsRead(ChatGroupInfo message) {
        int index = indexOfId(message.getCreateTime());
        // Only messages still in the list and still unread are touched, so a second click does
        // nothing here.
        if (index != -1) {
            if (message.getArchived()) {
                message.setArchived(false);
                ((SystemAndBroadcastActivity) context).addPendingDeleteId(message.getCreateTime());
                // The row refresh runs 300 ms later, using the index captured now. If rows shift
                // before then, a different position is refreshed.
                handler.postDelayed(() -> notifyItemChanged(index), 300);
            }
        }
    }

    /**
     * Clears the unread flag on each listed id found in the list, then sends a single range
     * notification. For example, if changes land at indexes 5 and 2, then min is 2 and max is 5.
     * notifyItemRangeChanged(2, 4) then refreshes rows 2 through 5. Unknown or already-read ids
     * are skipped, and nothing is sent when none changed.
     */
    public void markIdsAsRead(List<Long> ids) {
        int min = -1, max = -1;
        boolean updated = false;
        for (Long id : ids) {
            int index = indexOfId(id);
            if (index != -1) {
                if (messages.get(index).getArchived()) {
                    messages.get(index).setArchived(false);
                    min = min == -1 ? index : Math.min(min, index);
                    // min and max bound the changed rows, and the whole span between them is
                    // refreshed.
                    max = max == -1 ? index : Math.max(max, index);
                    updated = true;
                }
            }
        }
        if (updated) {
            notifyItemRangeChanged(min, max - min + 1);
        }
    }

    public boolean containsId(long id) {
        return indexOfId(id) != -1;
    }

    public long getFirstItemId() {
        return getItemId(0);
    }

    /**
     * Copies the set into a new list in HashSet iteration order, so callers get no particular
     * ordering.
     */
    public ArrayList<Long> getSelectedIdList() {
        ArrayList<Long> result = new ArrayList<>();
        for (Long id : selectedIds) {
            result.add(id);
        }
        return result;
    }

    public boolean isSelected(long id) {
        return selectedIds.contains(id);
    }

    /**
     * index must be a valid row position. Unread rows are also recorded in selectedUnreadIds.
     */
    public void selectItem(long id, int index) {
        selectedIds.add(id);
        if (messages.get(index).getArchived()) {
            selectedUnreadIds.add(id);
        }
    }

    public void selectMessage(long id) {
        // The first selection enables the activity's buttons.
        if (selectedIds.size() == 0) {
            ((SystemAndBroadcastActivity) context).updateButtonsEnabled(true);
        }
        int index = indexOfId(id);
        selectItem(id, index);
        if (index != -1) {
            notifyItemChanged(index);
        }
        // Reaching full selection makes the activity rebuild its options menu.
        if (isAllSelected()) {
            ((SystemAndBroadcastActivity) context).invalidateOptionsMenu();
        }
    }

    public void removeFromSelection(long id) {
        selectedIds.remove(id);
        selectedUnreadIds.remove(id);
    }

    public void deselectMessage(long id) {

        // Checked before removal, so the menu is rebuilt when the selection leaves the
        // all-selected state.
        if (isAllSelected()) {
            ((SystemAndBroadcastActivity) context).invalidateOptionsMenu();
        }
        removeFromSelection(id);
        // Refresh the item so its checkbox updates
        int index = indexOfId(id);
        if (index != -1) {
            notifyItemChanged(index);
        }
        // Removing the last selected id disables the activity's buttons again.
        if (selectedIds.size() == 0) {
            ((SystemAndBroadcastActivity) context).updateButtonsEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Both the outer row and the card carry this listener and the same tag, so either click is
        // handled the same way.
        ChatGroupInfo message = (ChatGroupInfo) view.getTag(R.id.tag_first);
        switch (view.getId()) {
            case R.id.main_ll:
            case R.id.system_all: {
                if (editMode) {
                    long messageId = message.getCreateTime();
                    if (isSelected(messageId)) {
                        deselectMessage(messageId);
                    } else {
                        selectMessage(messageId);
                    }
                } else {
                    markAsRead(message);
                    if (type == SystemAndBroadcastActivity.Type.System || type == SystemAndBroadcastActivity.Type.Sms) {
                        // System opens with 0 and Sms with 1. The session id is used unless it is
                        // empty, in which case the owner id is used.
                        ActivityLauncher.openSystemMsg(context, type == SystemAndBroadcastActivity.Type.System ? 0 : 1,
                                StringUtils.isEmpty(message.getSessionId()) ? message.getOwnerId() : message.getSessionId(),
                                message.getMembers(), TimeFormatter.format(message.getStartTime(), true));
                    } else {
                        // Broadcasts open with the sender id from getEndTime, the receiver text
                        // from getDescription and the fixed value 1.
                        ActivityLauncher.openBroadcastMsg(context, message.getEndTime(), message.getSessionId(),
                                message.getMembers(), TimeFormatter.format(message.getStartTime(), true), message.getDescription(), 1);
                    }
                }
            }
            break;
        }
    }

    private void insertMessage(int position, ChatGroupInfo message) {
        messages.add(position, message);
        notifyItemInserted(position);
    }

    /**
     * Keeps the list in descending getCreateTime order. The scan stops at the first row whose time
     * is not greater than the new one. For example, with times [50, 40, 30], a message with time
     * 35 stops at i = 2 and is inserted before 30. Existing ids are rejected up front, and the
     * second check guards the same case at the insertion point.
     */
    public void addMessage(ChatGroupInfo message) {
        if (!containsId(message.getCreateTime())) {
            int i = 0;
            for (; i < messages.size(); i++) {
                if (messages.get(i).getCreateTime() <= message.getCreateTime()) {
                    break;
                }
            }
            if (i == messages.size() || messages.get(i).getCreateTime() != message.getCreateTime()) {
                insertMessage(i, message);
            }
        }
    }

    public void addMessages(List<ChatGroupInfo> addMessages) {
        // An empty list is filled in the given order with one full refresh, without sorting or
        // duplicate checks. A non-empty list goes through addMessage one message at a time.
        if (messages.size() == 0) {
            for (int i = 0; i < addMessages.size(); i++) {
                messages.add(addMessages.get(i));
            }
            notifyDataSetChanged();
        } else {
            for (ChatGroupInfo message : addMessages) {
                addMessage(message);
            }
        }
    }

    /**
     * Looks up the views of an inflated message row once, so binding does not repeat findViewById.
     */
    class SystemMessageHolder extends RecyclerView.ViewHolder {
        ImageView selectedIcon;
        View mainLayout;
        /** 消息或通告内容 **/
        LinearLayout contentLayout;
        /** 消息或通告条目内容 **/
        TextView contentText;
        /** 通知或者 消息的标题 **/
        TextView titleText;
        /** 新消息标示图标 **/
        ImageView newIndicator;
        /** 群通知接收者 **/
        TextView receiverText;
        /** 通告发送者 **/
        TextView senderText;
        /** 消息通知或者通告发送时间**/
        TextView timeText;
        ImageView iconView;
        LinearLayout smsLayout;
        TextView smsText;

        public SystemMessageHolder(View itemView) {
            super(itemView);
            selectedIcon = (ImageView) itemView.findViewById(R.id.card_selected);
            mainLayout = itemView.findViewById(R.id.main_ll);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.system_all);
            contentText = (TextView) itemView.findViewById(R.id.system_content);
            titleText = (TextView) itemView.findViewById(R.id.system_title);
            newIndicator = (ImageView) itemView.findViewById(R.id.system_new_imageview);
            receiverText = (TextView) itemView.findViewById(R.id.broadcast_receiver_textview);
            timeText = (TextView) itemView.findViewById(R.id.system_time);
            senderText = (TextView) itemView.findViewById(R.id.broadcast_sender);
            iconView = (ImageView) itemView.findViewById(R.id.system_icon);
            smsLayout = (LinearLayout) itemView.findViewById(R.id.llSystem);
            smsText = (TextView) itemView.findViewById(R.id.llSystem_textview);
        }
    }

    /**
     * Holds the inflated progress row, which onBindViewHolder never fills.
     */
    class ProgressHolder extends RecyclerView.ViewHolder {

        View itemView;

        public ProgressHolder(View view) {
            super(view);
            itemView = view;
        }

    }


    @Override
    public boolean onLongClick(View view) {
        // Long presses are ignored in edit mode and on every view except the card. The method
        // always returns true, so a long press on the row is consumed either way.
        if (!editMode) {
            switch (view.getId()) {
                case R.id.system_all: {
                    final List<String> items = new ArrayList<>();
                    items.add(ResourceUtils.getString(R.string.copy));
                    items.add(ResourceUtils.getString(R.string.delete));
                    items.add(ResourceUtils.getString(R.string.more));
                    final ListDialog itemDialog = new ListDialog(context, items);
                    itemDialog.setItemClickListener(text -> {
                        // A callback with the text "/out_side" is skipped and leaves the dialog
                        // open. Any other choice closes it first.
                        if(!text.equals("/out_side")){
                            itemDialog.dismiss();
                            // Menu choices are told apart by comparing against the same localized
                            // labels used to build the list.
                            if (text.equals(ResourceUtils.getString(R.string.copy))) {
                                String title = (String) view.getTag(R.id.tag_second);
                                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(title);
                                ((BaseActivity)context).showToast(ResourceUtils.getString(R.string.copy_successfully), true);
                            } else if (text.equals(ResourceUtils.getString(R.string.more))) {
                                ((SystemAndBroadcastActivity)context).setEditMode(true, new ChatGroupInfo[]{(ChatGroupInfo) view.getTag(R.id.tag_first)});
                            } else if (text.equals(ResourceUtils.getString(R.string.delete))) {
                                // Delete asks for confirmation in a second dialog. Only the
                                // confirming choice calls deleteMessage with the message's
                                // getTitle and getCreateTime. This adapter's list is not changed
                                // here.
                                final List<String> confirmItems = new ArrayList<>();
                                confirmItems.add(ResourceUtils.getString(R.string.delete_msg_prompt));
                                final ListDialog confirmDialog = new ListDialog(context, confirmItems);
                                confirmDialog.setItemClickListener(confirmText -> {
                                    if (!confirmText.equals("/out_side")) {
                                        confirmDialog.dismiss();
                                        if (confirmItems.get(0).equals(confirmText)) {
                                            ChatGroupInfo message = (ChatGroupInfo) view.getTag(R.id.tag_first);
                                            AppContext.instance.getModelManager().getMessageModel().deleteMessage(message.getTitle(), message.getCreateTime());
                                        }
                                    }
                                });
                                confirmDialog.show();
                            }
                        }

                    });
                    itemDialog.show();
                }
                break;
            }
        }
        return true;
    }

}
