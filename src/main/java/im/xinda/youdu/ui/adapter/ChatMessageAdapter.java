/*
 * Feeds a RecyclerView with chat rows: message bubbles, time and history tip rows, helper cards,
 * mail cards, location cards, link cards and a spacer. The adapter shares its message list with
 * the caller and edits it in place. The insert, append and remove methods keep a type-4 time
 * divider ahead of each group of messages whose timestamps lie within 300000 ms (five minutes),
 * and they report their edits to RecyclerView with notify calls. getItemViewType packs the message
 * type and a sent-by-me flag into one int, which onCreateViewHolder unpacks to pick a layout. A
 * selection mode keeps a set of selection keys that the bind methods read to draw checkboxes,
 * while click and long-click handlers look up the tagged MessageItem and route to the hosting
 * activity or the listener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.DetailField;
import im.xinda.youdu.item.MapPoint;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.ProfileInfo;
import im.xinda.youdu.item.ResultSection;
import im.xinda.youdu.item.ShareInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.ui.activities.AppSessionActivity;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.CircleWrapper;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.GestureHelper;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextFormatter;
import im.xinda.youdu.utils.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as its own click and long-click listener. Views are told apart by their id, and each
 * carries its MessageItem under tag_first, so every bind method must set that tag before a click
 * can be handled.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Menu labels shared by all instances. onLongClick builds the menu from these strings, and its
     * dialog callback compares the chosen label with them, so both sides must read the same
     * values.
     */
    public static String copyText;
    public static String repostText;
    public static String resendText;
    public static String deleteText;
    public static String moreText;
    /**
     * Static guard that blocks a second long-press menu while one is open. It is set in
     * onLongClick, cleared by the dialog callback and reset by every constructor.
     */
    public static boolean menuOpen;


    static {
        // Fills the labels once, when the class is first loaded.
        loadLabels();
    }

    /**
     * Public so the labels can be read from resources again; it overwrites all five strings.
     */
    public static void loadLabels() {
        copyText = ResourceUtils.getString(R.string.copy);
        repostText = ResourceUtils.getString(R.string.repost);
        resendText = ResourceUtils.getString(R.string.resend);
        deleteText = ResourceUtils.getString(R.string.delete);
        moreText = ResourceUtils.getString(R.string.more);
    }

    /**
     * Receives clicks on file and image content. While it is null, onClick ignores every click,
     * selection toggles included.
     */
    private OnMessageActionListener listener;

    /**
     * Only chat type 0 offers the repost entry in the long-press menu.
     */
    private int chatType;
    /**
     * In a group chat, a row counts as the user's own only if isInRange also holds (see
     * getItemViewType).
     */
    private boolean groupChat;

    private boolean selectionMode;
    /**
     * Holds selection keys from toSelectionKey, not raw ids. It is null outside selection mode, so
     * isSelected, selectItem, deselectItem and getSelectedIds need selection mode to be on.
     */
    private HashSet<Long> selectedIds;


    private Context context;
    private List<MessageItem> messages;

    /**
     * Pixel size applied by setFormattedText, read once from the font-size setting, so a later
     * setting change needs a new adapter.
     */
    private float textSize;
    /**
     * Unchecked and checked checkbox images, drawn by the bind methods in selection mode.
     */
    private Bitmap uncheckedBitmap;
    private Bitmap checkedBitmap;


    /**
     * The list is kept by reference, not copied; initMessages inserts dividers straight into it,
     * so the caller's list changes too.
     */
    public ChatMessageAdapter(Context context, List<MessageItem> messages) {
        this.context = context;
        this.messages = messages;
        menuOpen = false;
        // Must follow the assignment of messages, because initMessages inserts dividers through
        // the messages field while it reads the argument, and here both are the same list.
        initMessages(messages);

        textSize = MessageUtils.getChatFontSize(AppContext.instance.getModelManager().getSettingModel().getFontSize());

        uncheckedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox)).getBitmap();
        checkedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.checkbox_click)).getBitmap();
    }


    /**
     * Types whose first part keeps its own title. Every other type has its title replaced in
     * applyMessageText.
     */
    private static int skipTimeTypes[] = {0, 1, 5, 6, 2, 19, 4, 18, 17, 23, 24};


    /**
     * Linear scan of skipTimeTypes. Type 6 returns true, type 3 returns false.
     */
    private boolean isSkipType(int msgType) {
        boolean isSkip = false;
        for (int i = 0; i < skipTimeTypes.length; i++) {
            int skipType = skipTimeTypes[i];
            if (skipType == msgType) {
                isSkip = true;
                break;
            }
        }
        return isSkip;
    }

    // 不在上述类型中的消息，首段内容替换为提示文本
    private void applyMessageText(MessageItem item) {
        // Runs from getItemViewType, so the title is rebuilt each time RecyclerView asks for the
        // row's type.
        if (!isSkipType(item.getType())) {
            String error = MessageUtils.buildErrorText(item);
            item.getFirstPart().setTitle(error);
        }
    }


    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setGroupChat(boolean groupChat) {
        this.groupChat = groupChat;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Turning the mode on starts an empty set and turning it off drops the set, so leaving and
     * re-entering clears any earlier selection.
     */
    public void setSelectionMode(boolean selectionMode) {

        this.selectionMode = selectionMode;

        if (selectionMode) {
            selectedIds = new HashSet<>();
        } else {
            selectedIds = null;
        }
    }


    // 小负数 id 与时间戳组合成唯一的选择键
    private long toSelectionKey(long messageId, long timeStamp) {

        // Ids between -9999 and -1 are mixed with the timestamp, which lets several such rows with
        // the same small id get distinct keys. Example: id -3 with timestamp 1000 gives
        // -3*10000+1000 = -29000. Ids of 0 and above, and of -10000 and below, pass through
        // unchanged.
        if (messageId < 0 && messageId > -10000) {

            messageId *= 10000;
            messageId += timeStamp;
        }

        return messageId;
    }


    /**
     * Needs selection mode, because selectedIds is null otherwise.
     */
    public boolean isSelected(long messageId, long timeStamp) {
        messageId = toSelectionKey(messageId, timeStamp);
        return selectedIds.contains(messageId);
    }

    public void selectItem(long messageId, long timeStamp) {


        // Caps the selection at 100 keys. The 101st attempt shows a hint and stores nothing.
        if (selectedIds.size() >= 100) {

            ((BaseActivity) context).showHint(ResourceUtils.getString(R.string.msg_selection_reach_limit), false);

        } else {

            // Enables the activity's selection actions only on the move from an empty set to one
            // item. The context must be an AppSessionActivity.
            if (selectedIds.size() == 0) {
                ((AppSessionActivity) context).setSelectionActionEnabled(true);
            }

            messageId = toSelectionKey(messageId, timeStamp);
            selectedIds.add(messageId);
        }
    }

    public void deselectItem(long messageId, long timeStamp) {

        messageId = toSelectionKey(messageId, timeStamp);
        selectedIds.remove(messageId);

        // Turns the actions off again once the last key is removed. Removing a key that was not in
        // the set still runs this check.
        if (selectedIds.size() == 0) {
            ((AppSessionActivity) context).setSelectionActionEnabled(false);
        }
    }

    /**
     * Needs selection mode. The set gives no order, so the returned list has none either.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> ids = new ArrayList<Long>();

        // Each key is mapped back to the id of the listed message that produced it. A key with no
        // such message is returned as it was stored.
        for (Long val : selectedIds) {

            long id = val;

            for (MessageItem item : messages) {
                // Re-keys each listed message the way selectItem did. Example: a row with id -3
                // and lastUpdate 1000 gives -29000, so a stored -29000 is reported as -3.
                if (toSelectionKey(item.getDownloadedBytes(), item.getLastUpdate()) == id) {
                    id = item.getDownloadedBytes();
                    break;
                }
            }

            ids.add(id);
        }

        return ids;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        // Unpacks the code built by getItemViewType. Example: 3 gives isMe true and type 1, an
        // image bubble on the user's side, while 200 gives type 100 and the spacer.
        boolean isMe = (viewType % 2) == 1;
        viewType /= 2;

        View view;

        // Each case pairs a message type with its holder. Types 4, 19, 23, 18 and 17 use one
        // layout whatever the isMe flag says.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(context)
                        .inflate(isMe ? R.layout.chat_me_text : R.layout.chat_other_text, parent, false);
                holder = new TextViewHolder(view, isMe);
                break;

            case 1:
                view = LayoutInflater.from(context)
                        .inflate(isMe ? R.layout.chat_me_image : R.layout.chat_other_image, parent, false);
                holder = new ImageViewHolder(view, isMe);
                break;
            // 文本图片
            case 5:
                view = LayoutInflater.from(context)
                        .inflate(isMe ? R.layout.chat_me_text_image : R.layout.chat_other_text_image, parent, false);
                holder = new TextImageViewHolder(view, isMe);
                break;

            case 2:
                view = LayoutInflater.from(context)
                        .inflate(isMe ? R.layout.chat_me_file : R.layout.chat_other_file, parent, false);
                holder = new FileViewHolder(view, isMe);
                break;

            case 4:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.chat_tip,
                                parent, false);
                holder = new TipViewHolder(view);
                break;

            case 19:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.chat_helper,
                                parent, false);
                holder = new HelperViewHolder(view);
                break;

            case 23:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.email_msg_item, parent, false);
                holder = new EmailViewHolder(view);
                break;

            case 24:
                view = LayoutInflater.from(context)
                        .inflate(
                                isMe ? R.layout.chat_me_location : R.layout.chat_other_location,
                                parent, false);
                holder = new LocationViewHolder(view, isMe);
                break;

            case 18:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.chat_app_single_link,
                                parent, false);
                holder = new SingleLinkViewHolder(view);
                break;

            case 17:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.chat_app_multi_link,
                                parent, false);
                holder = new MultiLinkViewHolder(view);
                break;

            // Reached through view type 200, which getItemViewType returns for the position equal
            // to the list size. The view is a 120 dp blank row.
            case 100:
                view = new View(context);
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppCommonUtils.dpToPx(context, 120)));
                holder = new SpacerViewHolder(view);
                break;

            // Any type with no case of its own, such as 6, is drawn as plain text through
            // OtherTextViewHolder.
            default:

                view = LayoutInflater.from(context)
                        .inflate(isMe ? R.layout.chat_me_text : R.layout.chat_other_text, parent, false);
                holder = new OtherTextViewHolder(view, isMe);
                break;
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Each holder type has its own bind path. All bubble holders extend BaseMessageViewHolder
        // and share one path, and the spacer is not bound.
        if (holder instanceof BaseMessageViewHolder) {
            bindMessageHolder((BaseMessageViewHolder) holder, position);
        } else if (holder instanceof SingleLinkViewHolder) {
            bindSingleLinkHolder((SingleLinkViewHolder) holder, position, messages.get(position));
        } else if (holder instanceof MultiLinkViewHolder) {
            bindMultiLinkHolder((MultiLinkViewHolder) holder, position, messages.get(position));
        } else if (holder instanceof TipViewHolder) {
            TipViewHolder tipHolder = (TipViewHolder) holder;
            MessageItem item = messages.get(position);

            // 类型为 1 的提示是历史消息分隔，显示两侧横线
            boolean isHistory = item.getMediaData().getKind() == 1;

            tipHolder.leftLine.setVisibility(isHistory ? View.VISIBLE : View.GONE);
            tipHolder.rightLine.setVisibility(isHistory ? View.VISIBLE : View.GONE);
            // A history tip shows its stored text between two lines. A time divider shows its
            // formatted timestamp without lines.
            tipHolder.textView.setText(isHistory ? item.getMediaData().getContent()
                    : TimeFormatter.formatTipTime(item.getTimestamp()));
        } else if (holder instanceof HelperViewHolder) {
            bindHelperHolder((HelperViewHolder) holder, position, messages.get(position));
        } else if (holder instanceof EmailViewHolder) {
            bindEmailHolder((EmailViewHolder) holder, position, messages.get(position));
        }
    }


    @Override
    public int getItemViewType(int position) {

        int viewType = 0;

        // The position one past the end maps to 200, which onCreateViewHolder turns into the
        // spacer.
        if (position == messages.size()) {
            viewType = 200;
        } else {

            // Rewrites the first part's title as a side effect before the type is read.
            applyMessageText(messages.get(position));

            // A row is drawn on the user's side only if isDownloaded is true and, in a group chat,
            // isInRange is also true. In a one-to-one chat, isInRange is not read.
            boolean isSelf = (messages.get(position).isDownloaded()
                    && ((!groupChat) || (messages.get(position).isInRange())));

            // The result is stored back into isDownloaded, so later calls and the bind methods see
            // this narrowed value.
            messages.get(position).setDownloaded(isSelf);

            // Packs type and side into one int: twice the type plus 1 for the user's side. A text
            // message from the user (type 0) gives 1, a file from someone else (type 2) gives 4.
            viewType = messages.get(position).getType() * 2 + (isSelf ? 1 : 0);
        }

        return viewType;
    }


    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not tied to a message and move when rows are
        // inserted or removed.
        return position;
    }


    @Override
    public int getItemCount() {
        return messages.size();
    }


    public void setListener(OnMessageActionListener listener) {
        this.listener = listener;
    }


    /**
     * Timestamp of the oldest message that got a divider at the top. insertTopMessage compares
     * against it.
     */
    private long lastTopTime;
    /**
     * Timestamp of the newest message that opened a divider at the bottom. appendMessage compares
     * against it.
     */
    private long lastMessageTime;

    /**
     * Puts one message at row 0 and returns the number of rows added, 1 or 2.
     */
    private int insertTopMessage(MessageItem msgItem) {
        messages.add(0, msgItem);
        notifyItemInserted(0);

        int messageCount = 1;

        // A new divider is added only when the message is more than five minutes older than
        // lastTopTime. Example: with lastTopTime 1000000, a message at 600000 gives 900000 <
        // 1000000, so a divider goes above it and lastTopTime becomes 600000.
        if (msgItem.getTimestamp() + 300000L < lastTopTime) {

            lastTopTime = msgItem.getTimestamp();

            insertTimeDivider(messages, msgItem.getTimestamp());
            notifyItemInserted(0);

            ++messageCount;
        }

        return messageCount;
    }

    /**
     * Returns the number of rows added above the old first row, dividers included. An empty list
     * returns 0 and changes nothing.
     */
    public int prependMessages(List<MessageItem> msgList) {

        int messageCount = 0;

        if (msgList.size() == 0) return messageCount;

        // Walks the batch from its end, so each earlier entry lands above the later ones and the
        // batch keeps its own order at the top of the list.
        for (int i = msgList.size() - 1; i >= 0; --i) {
            messageCount += insertTopMessage(msgList.get(i));
        }

        // Makes sure row 0 is a divider, stamped with the time of the message now at the top.
        if (messages.get(0).getType() != 4) {

            lastTopTime = msgList.get(0).getTimestamp();
            insertTimeDivider(messages, messages.get(0).getTimestamp());
            notifyItemInserted(0);

            ++messageCount;
        }

        return messageCount;
    }


    /**
     * Places a message at a given row and returns 1, or 2 if a divider was also put in front of
     * it.
     */
    public int insertSingleMessageAt(int index, MessageItem msgItem) {
        messages.add(index, msgItem);
        notifyItemInserted(index);

        int messageCount = 1;
        int lastIndex = index - 1;

        // Walks up to the nearest divider above the new row and compares only with that one. With
        // no divider above, none is added.
        while (lastIndex >= 0) {
            boolean timeFound = (messages.get(lastIndex).getType() == 4);

            if (!timeFound) {
                --lastIndex;
                continue;
            }

            // A divider goes in front only if the nearest divider above is more than five minutes
            // older. Example: a divider at 1000000 and a message at 1400000 give 1300000 <
            // 1400000, so one is added.
            if (messages.get(lastIndex).getTimestamp() + 300000L < msgItem.getTimestamp()) {

                insertTimeDividerAt(messages, msgItem.getTimestamp(), index);
                notifyItemInserted(index);

                ++messageCount;
            }

            break;
        }

        return messageCount;
    }

    // 取 index 起第一条非时间分隔消息的消息 id
    public long getFirstTimeFrom(int index) {
        while (index < messages.size()) {
            if (messages.get(index).getType() == 4) {
                ++index;
            } else {
                break;
            }
        }

        // Returns the value of getDownloadedBytes, which the list code uses as the message id. It
        // returns 0 if only dividers, or nothing, lie at or after index.
        return (index >= messages.size() ? 0 : messages.get(index).getDownloadedBytes());
    }

    /**
     * Merges a batch into the id-ordered list. The return value counts only rows that land above
     * the message that held index when the call began, plus any new top divider.
     */
    public int insertMessagesAt(List<MessageItem> msgList, int index) {

        int messageCount = 0;

        // With an empty list the batch is just appended, index is ignored and 0 is returned.
        if (messages.size() == 0) {
            appendMessages(msgList);
            return messageCount;
        }

        // The anchor message id. Inserts with a smaller id add to the count, because they land
        // above it.
        long lastMsgId = getFirstTimeFrom(index);

        for (int i = msgList.size() - 1; i >= 0; --i) {

            long msgId = msgList.get(i).getDownloadedBytes();

            // Messages already listed are skipped, so the method can be called with batches that
            // overlap the list.
            if (containsMessage(msgId)) continue;

            int behindIndex = -1;

            // Finds the first real message with a larger id and inserts in front of it, or in
            // front of its divider so the divider stays with its group. Example: rows [divider,
            // 10, 20] and new id 15 stop at row 2 (id 20); row 1 is not a divider, so the insert
            // goes at 2.
            for (int j = 0; j < messages.size(); ++j) {

                if (messages.get(j).getType() == 4
                        || messages.get(j).getDownloadedBytes() <= msgId)
                    continue;

                if (j > 0 && messages.get(j - 1).getType() == 4)
                    behindIndex = j - 1;
                else
                    behindIndex = j;

                break;
            }

            // -1 means no larger id exists, so the message goes at the end. 0 means it belongs
            // above everything, which goes through the top-insert path and its divider rule.
            if (behindIndex == -1) {
                appendMessage(msgList.get(i));
            } else if (behindIndex == 0) {
                messageCount += insertTopMessage(msgList.get(i));
            } else {

                int inserted = insertSingleMessageAt(behindIndex, msgList.get(i));

                if (lastMsgId > msgId) {
                    messageCount += inserted;
                }
            }
        }

        // Same top-divider rule as in prependMessages. The list is known to be non-empty here.
        if (messages.get(0).getType() != 4) {

            lastTopTime = msgList.get(0).getTimestamp();
            insertTimeDivider(messages, messages.get(0).getTimestamp());
            notifyItemInserted(0);

            ++messageCount;
        }

        return messageCount;
    }


    /**
     * Adds one message at the bottom and gives it a divider if it starts a new five-minute group.
     */
    public void appendMessage(MessageItem msgItem) {

        messages.add(msgItem);
        notifyItemInserted(messages.size() - 1);

        if (messages.size() == 0) {

            lastTopTime = lastMessageTime = msgItem.getTimestamp();
            insertTimeDivider(messages, lastTopTime);
            notifyItemInserted(0);

        } else {

            // Example: with lastMessageTime 1000000, a message at 1400000 gives a gap of 400000 >
            // 300000. The divider goes at size-1, in front of the new row, and size-2 is the
            // divider's index once the list has grown.
            if (msgItem.getTimestamp() - lastMessageTime > 300000L) {

                lastMessageTime = msgItem.getTimestamp();
                insertTimeDividerAt(messages, lastMessageTime, messages.size() - 1);
                notifyItemInserted(messages.size() - 2);

            }
        }
    }

    /**
     * A null list is ignored. Each entry goes through appendMessage in list order.
     */
    public void appendMessages(List<MessageItem> msgList) {

        if (msgList == null) return;

        for (int i = 0; i < msgList.size(); ++i) {
            appendMessage(msgList.get(i));
        }
    }

    /**
     * Puts the "above is history" tip below the newest real message whose id is positive and at
     * most lastId. Returns 0 if none is found, 1 for the tip alone, or 2 if a time divider was
     * also added below it.
     */
    public int insertHistoryDivider(long lastId) {

        int messageCount = 0;

        for (int i = messages.size() - 1; i >= 0; --i) {

            // Skips dividers, rows with a larger id and rows whose id is 0 or negative, which are
            // rows with no id of their own yet.
            if (messages.get(i).getDownloadedBytes() > lastId
                    || messages.get(i).getType() == 4
                    || messages.get(i).getDownloadedBytes() <= 0)
                continue;

            messageCount = 1;

            MessageItem msgItem = new MessageItem();
            msgItem.setType(4);
            msgItem.getMediaData().setContent(ResourceUtils.getString(R.string.above_is_history));
            msgItem.getMediaData().setKind(1);
            msgItem.setDownloaded(true);
            // Kind 1 is what onBindViewHolder uses to draw this row as a history tip and not as a
            // time divider.
            messages.add(i + 1, msgItem);
            notifyItemInserted(i + 1);

            // If a message follows the tip directly, it gets its own time divider, so the group
            // after the tip keeps a header.
            if (messages.size() > i + 2) {
                boolean timeFound = (messages.get(i + 2).getType() == 4);

                if (!timeFound) {

                    ++messageCount;

                    long timeValue = messages.get(i + 2).getTimestamp();
                    insertTimeDividerAt(messages, timeValue, i + 2);
                    notifyItemInserted(i + 2);

                }
            }

            break;
        }

        return messageCount;
    }

    /**
     * Takes a pending row from its old id to its new id and marks it succeeded or failed. Returns
     * false if no row had oldId.
     */
    public boolean updateSendResult(boolean isSuccess, long oldId, long newId) {

        // Drops any row already holding newId first, so the message is not listed twice once the
        // pending row takes that id.
        removeMessage(newId);

        boolean found = false;

        for (int i = messages.size() - 1; i >= 0; --i) {
            if (oldId == messages.get(i).getDownloadedBytes()) {
                messages.get(i)
                        .setState(isSuccess ? MessageInfo.MsgState.MSG_SUCC.getValue() : MessageInfo.MsgState.MSG_FAIL.getValue());
                messages.get(i).setDownloadedBytes(newId);
                found = true;
                notifyItemChanged(i);
                break;
            }
        }

        return found;
    }


    /**
     * Only a failed row with that id goes back to pending. Any other state is left as it is.
     */
    public void retryMessage(long id) {

        for (int i = messages.size() - 1; i >= 0; --i) {
            if (messages.get(i).getState() == MessageInfo.MsgState.MSG_FAIL.getValue() &&
                    id == messages.get(i).getDownloadedBytes()) {
                messages.get(i).setState(MessageInfo.MsgState.MSG_PENDING.getValue());
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Searches from the bottom, where recently sent rows are, and returns true only for a pending
     * row with that id.
     */
    public boolean isPending(long id) {
        boolean result = false;
        for (int i = messages.size() - 1; i >= 0; --i) {
            if (messages.get(i).getState() == MessageInfo.MsgState.MSG_PENDING.getValue() &&
                    id == messages.get(i).getDownloadedBytes()) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Removes every row with this id. A divider directly above a removed row goes too, and if a
     * message then follows the gap it gets a new divider stamped with its own time.
     */
    public void removeMessage(long msgId) {

        for (int i = 0; i < messages.size(); ++i) {

            if (messages.get(i).getDownloadedBytes() != msgId)
                continue;

            // Notifies before removing, while i still points at the row that is about to go.
            notifyItemRemoved(i);

            messages.remove(i);

            // Checks the row that is now directly above the next row. If it is a divider, it was
            // the header of the removed message and is removed as well.
            if (i > 0 && messages.get(i - 1).getType() == 4) {

                notifyItemRemoved(i - 1);

                messages.remove(i - 1);

                // If a message now sits where the divider was, a divider with that message's time
                // is put back, so the group below keeps a header.
                if (messages.size() > i - 1) {
                    boolean timeTitle = (messages.get(i - 1).getType() == 4);
                    if (!timeTitle) {
                        long time = messages.get(i - 1).getTimestamp();
                        insertTimeDividerAt(messages, time, i - 1);
                        notifyItemInserted(i - 1);
                    }
                }
            }

            // Combined with the loop's ++i, the next pass looks at the row that followed the
            // removed one. Example: [D, X, M] becomes [D', M] and the loop continues at M. [M0, X,
            // M2] becomes [M0, M2] and continues at M2.
            --i;
        }
    }

    /**
     * Divider rows are skipped, so a divider's id never matches.
     */
    public boolean containsMessage(long msgId) {

        boolean contains = false;

        for (int i = 0; i < messages.size(); ++i) {
            if (messages.get(i).getType() != 4
                    && messages.get(i).getDownloadedBytes() == msgId) {
                contains = true;
                break;
            }
        }

        return contains;
    }


    /**
     * Builds the first set of dividers without notify calls. Failed messages are neither checked
     * for nor compared against. Does nothing for a null or empty list.
     */
    private void initMessages(List<MessageItem> msgList) {
        if (msgList != null && msgList.size() > 0) {

            lastTopTime = msgList.get(0).getTimestamp();
            lastMessageTime = lastTopTime;

            insertTimeDivider(messages, lastTopTime);

            // In the constructor both arguments are the same list. After the divider at 0, index 1
            // holds the first message, so the loop starts from the second.
            for (int i = 2; i < msgList.size(); ++i) {

                if (msgList.get(i).getState() == MessageInfo.MsgState.MSG_FAIL.getValue())
                    continue;

                long time = msgList.get(i).getTimestamp();

                if (time - lastMessageTime > 300000L) {

                    lastMessageTime = time;
                    // The divider takes index i and its message moves to i+1. The ++i steps past
                    // the divider so the shifted message is not checked again.
                    insertTimeDividerAt(messages, lastMessageTime, i);
                    ++i;
                }
            }
        }
    }


    private void insertTimeDivider(List<MessageItem> items, long timeValue) {
        insertTimeDividerAt(items, timeValue, 0);
    }

    /**
     * Builds a type-4 row with only the timestamp set and marks it as the user's own. It does not
     * notify; each caller sends its own notify call.
     */
    private void insertTimeDividerAt(List<MessageItem> items, long timeValue, int index) {
        MessageItem msgItem = new MessageItem();
        msgItem.setType(4);
        msgItem.setTimestamp(timeValue);
        msgItem.setDownloaded(true);
        items.add(index, msgItem);
    }


    /**
     * Compares by reference, so only the very same MessageItem matches, not an equal copy.
     */
    private int indexOf(MessageItem item) {
        int index = -1;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) == item) {
                index = i;
                break;
            }
        }
        return index;
    }

    public List<MessageItem> getMessages() {
        return messages;
    }


    /**
     * The lower and upper bounds are passed unchanged to MessageUtils, along with the live list.
     */
    public Pair<List<ChatImageInfo>, Integer> getChatImages(int lower, int upper) {
        return MessageUtils.collectChatImages(messages, lower, upper);
    }

    /**
     * Used for both time dividers and history tips; onBindViewHolder tells them apart by the media
     * kind.
     */
    class TipViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        View leftLine;
        View rightLine;

        public TipViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.chat_tip_textview);
            leftLine = itemView.findViewById(R.id.chat_tip_left_line);
            rightLine = itemView.findViewById(R.id.chat_tip_right_line);
        }
    }


    /**
     * Holds the blank 120 dp row built for view type 200.
     */
    public class SpacerViewHolder extends RecyclerView.ViewHolder {

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Called with the row index and, for images, the clicked view; file clicks pass null.
     */
    public interface OnMessageActionListener {
        void onMessageAction(int index, View view);
    }

    /**
     * The isSelf flag decides which views are looked up: only the user's rows have loadingBar and
     * warnButton, only others' rows have nameText. The rest stay null.
     */
    public class BaseMessageViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        boolean isSelf;     // 是否是自己发的

        HeadPortraitView avatarView;

        ProgressBar loadingBar;             // 自己发的消息显示进度圈
        ImageButton warnButton;             // 自己发的消息，发送失败显示感叹号
        TextView nameText;
        ImageView selectedIcon;

        public BaseMessageViewHolder(View view, boolean isSelf) {
            super(view);
            itemView = view;
            this.isSelf = isSelf;

            // The flag comes from the view type, which is built from the same isDownloaded value
            // that bindMessageHolder checks later. The two therefore agree, and the self-only
            // views are only used when present.
            if (isSelf) {
                loadingBar = (ProgressBar) view.findViewById(R.id.loading);
                warnButton = (ImageButton) view.findViewById(R.id.warn);
            } else {
                nameText = (TextView) view.findViewById(R.id.name);
            }

            avatarView = (HeadPortraitView) view.findViewById(R.id.head_imageview);
            avatarView.setClickable(true);
            avatarView.setBorderWidth(1);
            selectedIcon = (ImageView) view.findViewById(R.id.chat_selected);
        }
    }


    class TextViewHolder extends BaseMessageViewHolder {
        TextView contentText;

        public TextViewHolder(View view, boolean isSelf) {
            super(view, isSelf);
            contentText = (TextView) view.findViewById(R.id.content);
        }

        /**
         * In selection mode the bubble gets a plain background and its links stop reacting, so a
         * tap can toggle the selection.
         */
        public void updateBackground(boolean selectionMode) {
            int resId = isSelf ? (selectionMode ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me)
                    : (selectionMode ? R.drawable.left_chat_bg : R.drawable.selector_chat_other);
            contentText.setBackgroundResource(resId);
            contentText.setMovementMethod(selectionMode ? null : LinkMovementMethod.getInstance());
        }
    }

    class OtherTextViewHolder extends TextViewHolder {

        public OtherTextViewHolder(View view, boolean isSelf) {
            super(view, isSelf);
        }

        /**
         * Keeps the layout's background. bindDefaultHolder does not call this method.
         */
        @Override
        public void updateBackground(boolean selectionMode) {}
    }

    /**
     * Formats a part of a message with its paths and fixes the spacing, the configured size and
     * link handling.
     */
    private void setFormattedText(TextView textView, ResultSection section, List<String> paths, boolean fetchPreviewText) {
        // 设置行间距与字号
        textView.setLineSpacing(0, 1.2f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        TextFormatter formatter = new TextFormatter();
        SpannableStringBuilder text = formatter.format(context, section, paths);
        textView.setText(text);
    }


    /**
     * After the text is formatted, the background and link handling are set again, because
     * updateBackground may remove the movement method in selection mode.
     */
    private void bindTextHolder(TextViewHolder holder, int position, final MessageItem chatItem) {

        setFormattedText(holder.contentText, chatItem.getFirstPart(), chatItem.getPaths(), chatItem.isDownloaded());
        holder.contentText.setTag(R.id.tag_first, chatItem);
        holder.updateBackground(selectionMode);

        // Double-tapping the text opens the single-message preview through itemActionListener.
        GestureHelper.bindActionListener(holder.contentText, itemActionListener);
    }


    class ImageViewHolder extends BaseMessageViewHolder {
        AsyRoundedImageView imageView;
        TextView uploadText;
        CircleWrapper circleWrapper;

        public ImageViewHolder(View view, boolean isSelf) {
            super(view, isSelf);
            imageView = (AsyRoundedImageView) view.findViewById(R.id.img);
            uploadText = (TextView) view.findViewById(R.id.upload_textview);
            circleWrapper = (CircleWrapper) view.findViewById(R.id.img_warpper);
            imageView.setBorderWidth(1);
            imageView.setBorderColor(ContextCompat.getColor(context, R.color.black_10));
            imageView.setCornerRadius(24);
        }
    }

    /**
     * Starts the image load, then sizes the bubble from the image's stored width and height.
     */
    private void bindImageHolder(ImageViewHolder holder, int position, final MessageItem chatItem) {

        holder.imageView.setTag(R.id.tag_first, chatItem);
        ImageLoader.getInstance().loadChatImage(holder.imageView, chatItem.getImageInfo().getFileId(), chatItem.getSessionId(), ImageLoader.Flag.CHAT);

        // computeBubbleSize turns the original size into bubble size. If either side comes back as
        // 0, a 100 dp square is used.
        Point p = ImageUtils.computeBubbleSize(chatItem.getImageInfo().getWidth(), chatItem.getImageInfo().getHeight());

        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        params.width = p.x;
        params.height = p.y;

        if (p.x == 0 || p.y == 0) {
            params.width = params.height = AppCommonUtils.dpToPx(context, 100);
        }

        holder.imageView.setLayoutParams(params);
        // The wrapper gets the same params object as the image, so both share one size.
        holder.circleWrapper.setLayoutParams(params);

        holder.uploadText.setVisibility(View.GONE);

        // State 1, which also shows the loading bar in bindMessageHolder, shows the wrapper over
        // the image.
        if (chatItem.getState() == 1) {
            holder.circleWrapper.setVisibility(View.VISIBLE);
        } else {
            holder.circleWrapper.setVisibility(View.GONE);
        }
    }


    // 图文
    class TextImageViewHolder extends BaseMessageViewHolder {
        AsyImageView imageView;
        AsyImageView imageView1;
        TextView contentText;
        TextView contentText1;
        TextView contentText2;
        LinearLayout textImageLayout;

        public TextImageViewHolder(View view, boolean isSelf) {
            super(view, isSelf);
            imageView = (AsyImageView) view.findViewById(R.id.img);
            imageView1 = (AsyImageView) view.findViewById(R.id.img1);
            contentText = (TextView) view.findViewById(R.id.content);
            contentText1 = (TextView) view.findViewById(R.id.content1);
            contentText2 = (TextView) view.findViewById(R.id.content2);
            textImageLayout = (LinearLayout) view.findViewById(R.id.text_image_ll);
        }
    }

    // 图文
    private void bindTextImageHolder(TextImageViewHolder holder, int position, final MessageItem chatItem) {

        // Each of the three text parts is hidden when its title is empty, but it is still
        // formatted and tagged below.
        holder.contentText.setVisibility(StringUtils.isEmpty(chatItem.getFirstPart().getTitle()) ? View.GONE : View.VISIBLE);
        holder.contentText1.setVisibility(StringUtils.isEmpty(chatItem.getPart(1).getTitle()) ? View.GONE : View.VISIBLE);
        holder.contentText2.setVisibility(StringUtils.isEmpty(chatItem.getPart(2).getTitle()) ? View.GONE : View.VISIBLE);

        setFormattedText(holder.contentText, chatItem.getFirstPart(), chatItem.getPaths(), chatItem.isDownloaded());
        setFormattedText(holder.contentText1, chatItem.getPart(1), chatItem.getPaths(), chatItem.isDownloaded());
        setFormattedText(holder.contentText2, chatItem.getPart(2), chatItem.getPaths(), chatItem.isDownloaded());

        holder.contentText.setTag(R.id.tag_first, chatItem);
        holder.contentText1.setTag(R.id.tag_first, chatItem);
        holder.contentText2.setTag(R.id.tag_first, chatItem);
        holder.imageView.setTag(R.id.tag_first, chatItem);


        ImageLoader.getInstance().loadChatImage(holder.imageView, chatItem.getImageInfo().getFileId(), chatItem.getSessionId(), ImageLoader.Flag.CHAT);
        Point p = ImageUtils.computeBubbleSize(chatItem.getImageInfo().getWidth(),
                chatItem.getImageInfo().getHeight());

        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        params.width = p.x;
        params.height = p.y;

        if (p.x == 0 || p.y == 0) {
            params.width = params.height = AppCommonUtils.dpToPx(context, 100);
        }

        holder.imageView.setLayoutParams(params);

        holder.textImageLayout.setTag(R.id.tag_first, chatItem);
        GestureHelper.bindActionListener(holder.textImageLayout, itemActionListener);

        // The second image appears only when part 1 carries a file id. Its size follows the same
        // 100 dp fallback as the first.
        if (chatItem.getImageInfoAt(1).getFileId() != null) {

            holder.imageView1.setVisibility(View.VISIBLE);
            holder.imageView1.setTag(R.id.tag_first, chatItem);
            ImageLoader.getInstance().loadChatImage(holder.imageView1, chatItem.getImageInfoAt(1).getFileId(), chatItem.getSessionId(), ImageLoader.Flag.CHAT);
            Point p1 = ImageUtils.computeBubbleSize(chatItem.getImageInfoAt(1).getWidth(),
                    chatItem.getImageInfoAt(1).getHeight());

            ViewGroup.LayoutParams params1 = holder.imageView1.getLayoutParams();
            params1.width = p1.x;
            params1.height = p1.y;

            if (p1.x == 0 || p1.y == 0) {
                params1.width = params1.height = AppCommonUtils.dpToPx(context, 100);
            }

            holder.imageView1.setLayoutParams(params1);

        } else {
            holder.imageView1.setVisibility(View.GONE);
        }
    }


    class FileViewHolder extends BaseMessageViewHolder {
        ImageView imageView;
        TextView nameText2;
        TextView sizeText;
        BarChart progressChart;
        RelativeLayout progressLayout;
        TextView suffixText;
        LinearLayout contentLayout;

        public FileViewHolder(View view, boolean isSelf) {
            super(view, isSelf);
            imageView = (ImageView) view.findViewById(R.id.file_imageview);
            nameText2 = (TextView) view.findViewById(R.id.file_name);
            sizeText = (TextView) view.findViewById(R.id.file_size);
            progressChart = (BarChart) view.findViewById(R.id.chat_file_barchart);
            progressLayout = (RelativeLayout) view.findViewById(R.id.progressRl);
            suffixText = (TextView) view.findViewById(R.id.file_suffix);
            contentLayout = (LinearLayout) view.findViewById(R.id.chat_file_ll);

            // 设置进度图
            List<Pair<Integer, Long>> progressValues = new ArrayList<>();
            // Two segments in a green and a grey colour, starting at 1 and 0. setPercent in
            // bindFileHolder sets the progress later.
            progressValues.add(new Pair<>(Color.rgb(60, 186, 54), 1L));
            progressValues.add(new Pair<>(Color.rgb(204, 204, 204), 0L));
            progressChart.setData(progressValues);
        }

        /**
         * Plain backgrounds in selection mode, pressed-state selectors otherwise, chosen per side.
         */
        public void updateBackground(boolean selectionMode) {
            int resId = isSelf ? (selectionMode ? R.drawable.right_chat_doc_bg : R.drawable.selector_chat_me_file)
                    : (selectionMode ? R.drawable.left_chat_doc_bg : R.drawable.selector_chat_other_file);
            contentLayout.setBackgroundResource(resId);
        }
    }


    class LocationViewHolder extends BaseMessageViewHolder {

        RelativeLayout container;
        AsyRoundedImageView image;

        TextView titleText;
        TextView contentText;

        public LocationViewHolder(View view, boolean isSelf) {
            super(view, isSelf);
            container = (RelativeLayout) view.findViewById(R.id.location_rl);
            image = (AsyRoundedImageView) view.findViewById(R.id.img);
            contentText = (TextView) view.findViewById(R.id.content_textview);
            titleText = (TextView) view.findViewById(R.id.title_textview);

            image.setBorderWidth(1);
            image.setBorderColor(ContextCompat.getColor(context, R.color.black_10));
            image.setCornerRadius(24);
        }
    }

    /**
     * Title, subtitle and map image all come from the MapPoint. The container tag is what onClick
     * uses to open the map.
     */
    private void bindLocationHolder(LocationViewHolder holder, int position, final MessageItem chatItem) {
        MapPoint point = chatItem.getMentionInfo();

        holder.titleText.setText(point.getTitle());
        holder.contentText.setText(point.getSubtitle());

        ImageLoader.getInstance().loadMapImage(holder.image, point.getLabel(), ImageLoader.Flag.CHAT);
        holder.container.setTag(R.id.tag_first, chatItem);
    }


    //helper
    class HelperViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private TextView titleText;
        private TextView mobileText;
        private TextView mobileTitleText;
        private LinearLayout mobileLayout;
        private TextView qqText;
        private TextView qqTitleText;
        private LinearLayout qqLayout;
        private RecyclerView recyclerView;
        private ImageView selectedIcon;

        private StringListAdapter adapter;

        public HelperViewHolder(View view) {

            super(view);

            root = view;
            titleText = (TextView) AppCommonUtils.findViewByIdCast(view, R.id.helper_title_textview);
            mobileText = (TextView) AppCommonUtils.findViewByIdCast(view, R.id.helper_mobile_textview);
            mobileTitleText = (TextView) AppCommonUtils.findViewByIdCast(view, R.id.helper_mobile_title_textview);
            mobileLayout = (LinearLayout) AppCommonUtils.findViewByIdCast(view, R.id.helper_mobile_ll);
            qqText = (TextView) AppCommonUtils.findViewByIdCast(view, R.id.helper_qq_textview);
            qqTitleText = (TextView) AppCommonUtils.findViewByIdCast(view, R.id.helper_qq_title_textview);
            qqLayout = (LinearLayout) AppCommonUtils.findViewByIdCast(view, R.id.helper_qq_ll);
            recyclerView = (RecyclerView) AppCommonUtils.findViewByIdCast(view, R.id.helper_recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            recyclerView.setHasFixedSize(true);
            selectedIcon = (ImageView) AppCommonUtils.findViewByIdCast(view, R.id.chat_selected);

            // Starts with no items. bindHelperHolder fills the list on each bind.
            adapter = new StringListAdapter(context, null);
            recyclerView.setAdapter(adapter);
        }

        /**
         * Passes selection mode to the inner list so its rows switch background.
         */
        public void setSelectionMode(boolean selectionMode) {
            adapter.setWhiteBackground(selectionMode);
        }
    }


    /**
     * Fills the helper card from the profile fields, sets up both contact rows and the inner link
     * list, and draws the checkbox in selection mode.
     */
    public void bindHelperHolder(final HelperViewHolder holder, int position, final MessageItem messageItem) {

        final ProfileInfo profileInfo = messageItem.getProfileInfo();
        holder.titleText.setText(profileInfo.getAddress());
        holder.mobileText.setText(profileInfo.getNickname());
        holder.mobileTitleText.setText(profileInfo.getPhone());
        holder.qqText.setText(profileInfo.getDepartment());
        holder.qqTitleText.setText(profileInfo.getEmail());

        // Clicks on this row reach onClick, which has no case for its id, so outside selection
        // mode they do nothing.
        holder.mobileLayout.setOnClickListener(this);
        holder.mobileLayout.setOnLongClickListener(this);
        holder.mobileLayout.setTag(R.id.tag_first, messageItem);

        holder.qqLayout.setOnClickListener(this);
        holder.qqLayout.setOnLongClickListener(this);
        holder.qqLayout.setTag(R.id.tag_first, messageItem);

        holder.adapter.setItems(profileInfo.getTags());
        holder.setSelectionMode(selectionMode);
        // In selection mode a tap on the inner list toggles the whole card through onClick on the
        // root, whose tag holds this message.
        holder.adapter.setClickListener((value) -> {

            if (selectionMode) {
                onClick(holder.root);
            } else {
                // The clicked value is read as an index into getRoles(). Value "2" opens the third
                // role URL.
                Integer index = Integer.parseInt((String) value);
                String url = profileInfo.getRoles().get(index);
                ActivityLauncher.openWebUrl(context, url);
            }

        });

        holder.adapter.setLongClickListener((v) -> {
            return onLongClick(holder.root);
        });

        // Each row is given 46 dp plus one pixel. Three tags give 3*(46 dp + 1) pixels, so the
        // inner list has a fixed height and does not scroll.
        holder.recyclerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (AppCommonUtils.dpToPx(context, 46) + 1) * profileInfo.getTags().size()));
        holder.recyclerView.setOnLongClickListener(this);

        // Tapping the card background toggles selection in selection mode. Outside it, onClick has
        // no case for the root.
        holder.root.setOnClickListener(this);
        holder.root.setOnLongClickListener(this);
        holder.root.setTag(R.id.tag_first, messageItem);

        holder.selectedIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        if (selectionMode) {
            holder.selectedIcon.setImageBitmap(isSelected(messageItem.getDownloadedBytes(), messageItem.getLastUpdate())
                    ? checkedBitmap : uncheckedBitmap);
        }
    }


    class EmailViewHolder extends RecyclerView.ViewHolder {

        ImageView selectedIcon;
        View mainLayout;
        LinearLayout contentLayout;
        TextView titleText;
        TextView contentText;
        TextView timeText;

        public EmailViewHolder(View view) {
            super(view);
            selectedIcon = (ImageView) view.findViewById(R.id.chat_selected);
            mainLayout = view.findViewById(R.id.main_ll);
            contentLayout = (LinearLayout) view.findViewById(R.id.email_all);
            titleText = (TextView) view.findViewById(R.id.email_title_textview);
            contentText = (TextView) view.findViewById(R.id.email_content_textview);
            timeText = (TextView) view.findViewById(R.id.email_time_textview);
        }

        public void updateBackground(boolean selectionMode) {
            contentLayout.setBackgroundResource(selectionMode ? R.drawable.shape_white_border_card_round : R.drawable.selector_white_card);
        }
    }


    /**
     * Shows the mail title, the sender line and the time. Tapping the card opens the activity's
     * mail list, long-pressing it opens the menu.
     */
    public void bindEmailHolder(final EmailViewHolder holder, int position,
                                final MessageItem messageItem) {

        ShareInfo info = messageItem.getKindInfo();

        holder.titleText.setText(info.getTitle());
        // The resource string is formatted with getUrl() as its argument.
        String from = ResourceUtils.getString(R.string.fs_email_from, info.getUrl());
        holder.contentText.setText(from);

        holder.timeText.setText(TimeFormatter.formatTime(info.getTimestamp(), true));

        holder.contentLayout.setTag(R.id.tag_first, messageItem);
        holder.contentLayout.setOnClickListener(this);
        holder.contentLayout.setOnLongClickListener(this);
        holder.updateBackground(selectionMode);

        // The outer layout has only a click listener, so in selection mode a tap anywhere on the
        // row toggles it.
        holder.mainLayout.setOnClickListener(this);
        holder.mainLayout.setTag(R.id.tag_first, messageItem);

        holder.selectedIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        if (selectionMode) {
            holder.selectedIcon.setImageBitmap(isSelected(messageItem.getDownloadedBytes(), messageItem.getLastUpdate())
                    ? checkedBitmap : uncheckedBitmap);
        }
    }


    class SingleLinkViewHolder extends RecyclerView.ViewHolder {

        private View itemView;

        private LinearLayout contentLayout;
        private ImageView selectedIcon;

        private TextView titleText;
        private TextView timeText;
        private AsyImageView imageView;
        private TextView summaryText;

        public SingleLinkViewHolder(View view) {
            super(view);

            itemView = view;

            contentLayout = (LinearLayout) view.findViewById(R.id.chat_single_link_content_ll);     // 单图文内容
            selectedIcon = (ImageView) view.findViewById(R.id.chat_selected);                       // 消息选择图标

            titleText = (TextView) view.findViewById(R.id.chat_single_link_title);
            timeText = (TextView) view.findViewById(R.id.chat_single_link_time);
            imageView = (AsyImageView) view.findViewById(R.id.chat_single_link_img);
            summaryText = (TextView) view.findViewById(R.id.chat_single_link_summary);
        }

        public void updateBackground(boolean selectionMode) {
            contentLayout.setBackgroundResource(selectionMode ? R.drawable.shape_white_border_card_round : R.drawable.selector_white_card);
        }
    }


    /**
     * Fills the card from the first media item, which must be a DetailField.
     */
    public void bindSingleLinkHolder(final SingleLinkViewHolder holder, int position, final MessageItem messageItem) {

        DetailField field = (DetailField) messageItem.getMediaItems().get(0);

        // The summary is hidden when the hint is blank after trimming, but its text is still set.
        holder.summaryText.setVisibility(StringUtils.isEmpty(field.getHint().trim())
                ? View.GONE : View.VISIBLE);

        holder.summaryText.setText(field.getHint());
        holder.titleText.setText(field.getLabel());

        // The code field is used as an image URL. With no code the image is hidden and no load
        // starts.
        holder.imageView.setVisibility(StringUtils.isEmpty(field.getCode()) ? View.GONE : View.VISIBLE);

        if (!StringUtils.isEmpty(field.getCode())) {
            ImageLoader.getInstance().loadUrlImage(holder.imageView, field.getCode(), ImageLoader.Flag.CHAT);
        }

        // The pattern gives a month-day date with Chinese characters, taken from the message
        // timestamp in milliseconds.
        SimpleDateFormat dateFmt = new SimpleDateFormat("MM月dd日");
        String dateText = dateFmt.format(new Date(messageItem.getTimestamp()));
        holder.timeText.setText(dateText);

        holder.contentLayout.setTag(R.id.tag_first, messageItem);
        // Index 0 tells onClick to open the first media item.
        holder.contentLayout.setTag(R.id.tag_second, 0);
        holder.contentLayout.setOnClickListener(this);
        holder.contentLayout.setOnLongClickListener(this);
        holder.updateBackground(selectionMode);

        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(R.id.tag_first, messageItem);

        holder.selectedIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        if (selectionMode) {
            holder.selectedIcon.setImageBitmap(isSelected(messageItem.getDownloadedBytes(), messageItem.getLastUpdate())
                    ? checkedBitmap : uncheckedBitmap);
        }
    }


    class MultiLinkViewHolder extends RecyclerView.ViewHolder {

        private View itemView;

        private LinearLayout contentLayout;
        private ImageView selectedIcon;

        private RelativeLayout headerLayout;
        private AsyImageView headerImage;
        private TextView headerTitle;

        private LinearLayout headerTextLayout;
        private TextView headerTitle1;
        private TextView headerSummary;

        /**
         * visibleCount is the number of rows shown after clamping. hasHeader picks the image
         * header or the text header for row 0.
         */
        private int visibleCount;
        private boolean hasHeader;

        /**
         * Six middle rows plus one last row. Index 6 is always the bottom row, and 0 to 5 are the
         * middle rows.
         */
        private LinearLayout[] itemLayouts = new LinearLayout[7];
        private AsyImageView[] itemImages = new AsyImageView[7];
        private TextView[] itemTitles = new TextView[7];


        public MultiLinkViewHolder(View view) {

            super(view);

            itemView = view;
            contentLayout = (LinearLayout) view.findViewById(R.id.chat_multi_link_content_ll);
            selectedIcon = (ImageView) view.findViewById(R.id.chat_selected);

            headerLayout = (RelativeLayout) view.findViewById(R.id.chat_app_multi_link_header_rl);
            headerImage = (AsyImageView) view.findViewById(R.id.chat_multi_link_header_img);
            headerTitle = (TextView) view.findViewById(R.id.chat_multi_link_header_title);

            headerTextLayout = (LinearLayout) view.findViewById(R.id.chat_app_multi_link_header_ll);
            headerTitle1 = (TextView) view.findViewById(R.id.chat_multi_link_header_title1);
            headerSummary = (TextView) view.findViewById(R.id.chat_multi_link_header_summary);

            itemLayouts[0] = (LinearLayout) view.findViewById(R.id.app_multi_link_item1);
            itemImages[0] = (AsyImageView) view.findViewById(R.id.img1);
            itemTitles[0] = (TextView) view.findViewById(R.id.textView1);
            itemLayouts[1] = (LinearLayout) view.findViewById(R.id.app_multi_link_item2);
            itemImages[1] = (AsyImageView) view.findViewById(R.id.img2);
            itemTitles[1] = (TextView) view.findViewById(R.id.textView2);
            itemLayouts[2] = (LinearLayout) view.findViewById(R.id.app_multi_link_item3);
            itemImages[2] = (AsyImageView) view.findViewById(R.id.img3);
            itemTitles[2] = (TextView) view.findViewById(R.id.textView3);
            itemLayouts[3] = (LinearLayout) view.findViewById(R.id.app_multi_link_item4);
            itemImages[3] = (AsyImageView) view.findViewById(R.id.img4);
            itemTitles[3] = (TextView) view.findViewById(R.id.textView4);
            itemLayouts[4] = (LinearLayout) view.findViewById(R.id.app_multi_link_item5);
            itemImages[4] = (AsyImageView) view.findViewById(R.id.img5);
            itemTitles[4] = (TextView) view.findViewById(R.id.textView5);
            itemLayouts[5] = (LinearLayout) view.findViewById(R.id.app_multi_link_item6);
            itemImages[5] = (AsyImageView) view.findViewById(R.id.img6);
            itemTitles[5] = (TextView) view.findViewById(R.id.textView6);
            itemLayouts[6] = (LinearLayout) view.findViewById(R.id.app_multi_link_item7);
            itemImages[6] = (AsyImageView) view.findViewById(R.id.img7);
            itemTitles[6] = (TextView) view.findViewById(R.id.textView7);
        }

        /**
         * The first and last rows get the top and bottom shapes, the rows between them the middle
         * shape, with plain versions in selection mode.
         */
        public void updateBackgrounds(boolean selectionMode) {

            getItemView(0).setBackgroundResource(selectionMode ? R.drawable.shape_first_white : R.drawable.selector_first_white);
            getItemView(visibleCount - 1).setBackgroundResource(selectionMode ? R.drawable.shape_end_white : R.drawable.selector_end_white);

            for (int i = 1; i < visibleCount - 1; i++) {
                getItemView(i).setBackgroundResource(selectionMode ? R.drawable.shape_middle_white : R.drawable.selector_middle_white);
            }
        }

        /**
         * Clamps the count to 2..8. Example: 4 items hide middle slots 5, 4, 3 and 2 and show
         * slots 0 and 1, so row 0 is the header, rows 1 and 2 use slots 0 and 1, and row 3 uses
         * slot 6.
         */
        public void setItemCount(int count) {

            count = Math.min(8, Math.max(2, count));
            visibleCount = Math.min(8, count);

            for (int i = 0; i < 8 - count; i++) {
                itemLayouts[5 - i].setVisibility(View.GONE);
            }

            for (int i = 0; i < count - 2; i++) {
                itemLayouts[i].setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the image header when hasHeader is true, or the text header otherwise. A blank
         * summary hides the summary view.
         */
        public void bindHeader(boolean hasHeader, String summary) {

            this.hasHeader = hasHeader;

            headerLayout.setVisibility(hasHeader ? View.VISIBLE : View.GONE);
            headerTextLayout.setVisibility(hasHeader ? View.GONE : View.VISIBLE);

            if (StringUtils.isEmpty(summary.trim())) {
                headerSummary.setVisibility(View.GONE);
            } else {
                TextFormatter formatter = new TextFormatter();
                SpannableStringBuilder ssb = formatter.formatSummary(context, summary, false);
                headerSummary.setText(ssb);
                headerSummary.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Row 0 is the current header, row visibleCount-1 is slot 6, and any other row i is slot
         * i-1. With visibleCount 4, rows 1 to 3 map to slots 0, 1 and 6.
         */
        public View getItemView(int index) {
            return (index == 0 ? (hasHeader ? headerLayout : headerTextLayout) : (index == visibleCount - 1 ? itemLayouts[6] : itemLayouts[index - 1]));
        }

        public AsyImageView getItemImage(int index) {
            return (index == 0 ? headerImage : (index == visibleCount - 1 ? itemImages[6] : itemImages[index - 1]));
        }

        public TextView getItemTitle(int index) {
            return (index == 0 ? (hasHeader ? headerTitle : headerTitle1) : (index == visibleCount - 1 ? itemTitles[6] : itemTitles[index - 1]));
        }
    }


    /**
     * Sizes the card to the item count, then binds one row per item, up to eight.
     */
    public void bindMultiLinkHolder(final MultiLinkViewHolder holder, int position,
                                    final MessageItem messageItem) {

        List<DetailField> items = messageItem.getMediaItems();

        holder.setItemCount(items.size());

        // The header uses the image layout only when the first item has an image code. Its hint
        // becomes the summary.
        holder.bindHeader(!StringUtils.isEmpty(items.get(0).getCode()), items.get(0).getHint());

        // Matches the clamp in setItemCount, so items after the eighth are not drawn.
        int itemCount = Math.min(8, items.size());

        for (int i = 0; i < itemCount; i++) {

            DetailField field = items.get(i);

            holder.getItemView(i).setTag(R.id.tag_first, messageItem);
            // The row index goes into tag_second, which is the index onClick uses to pick the
            // media item.
            holder.getItemView(i).setTag(R.id.tag_second, i);
            holder.getItemView(i).setOnClickListener(this);
            holder.getItemView(i).setOnLongClickListener(this);

            holder.getItemTitle(i).setText(field.getLabel());
            holder.getItemImage(i).setVisibility(StringUtils.isEmpty(field.getCode()) ? View.GONE : View.VISIBLE);

            if (!StringUtils.isEmpty(field.getCode())) {
                ImageLoader.getInstance().loadUrlImage(holder.getItemImage(i), field.getCode(), ImageLoader.Flag.CHAT);
            }
        }

        holder.updateBackgrounds(selectionMode);

        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(R.id.tag_first, messageItem);

        holder.selectedIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        if (selectionMode) {
            holder.selectedIcon.setImageBitmap(isSelected(messageItem.getDownloadedBytes(), messageItem.getLastUpdate())
                    ? checkedBitmap : uncheckedBitmap);
        }
    }

    /**
     * Shared gesture listener for message text and text-image content. It returns flag 2 and
     * reacts only to double taps.
     */
    GestureHelper.GestureListener itemActionListener = new GestureHelper.GestureListener() {
        @Override
        public void onLongPress(View view, boolean touchDown) {

        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public int getActionFlags() {
            return 2;
        }

        // Opens the preview with the row's getFileName value and its id.
        @Override
        public void onDoubleClick(View view) {

            MessageItem msgItem = (MessageItem) view.getTag(R.id.tag_first);
            ActivityLauncher.openSingleMessagePreview(context, msgItem.getFileName(), msgItem.getDownloadedBytes());
        }
    };


    /**
     * Binds the parts common to all bubbles (avatar, send state, checkbox), then wires up and
     * binds the content for the row's type.
     */
    private void bindMessageHolder(final BaseMessageViewHolder holder, int position) {

        final MessageItem item = messages.get(position);

        // Reads the flag that getItemViewType stored, so the side agrees with the layout that was
        // inflated.
        boolean isSelf = item.isDownloaded();

        if (isSelf) {

            ImageLoader.getInstance().loadUserHead(holder.avatarView, item.getFileSize());

            // State 1 shows the spinner, state 2 shows the warn button that resends on tap, and
            // any other state hides both.
            switch (item.getState()) {
                case 1:
                    holder.warnButton.setVisibility(View.GONE);
                    holder.loadingBar.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.warnButton.setVisibility(View.VISIBLE);
                    holder.warnButton.setOnClickListener(this);
                    holder.warnButton.setTag(R.id.tag_first, item);
                    holder.loadingBar.setVisibility(View.GONE);
                    break;
                default:
                    holder.warnButton.setVisibility(View.GONE);
                    holder.loadingBar.setVisibility(View.GONE);
                    break;
            }

        } else {

            // Others' rows load an app head from getFileName and hide the name label.
            ImageLoader.getInstance().loadAppHead(holder.avatarView, item.getFileName());
            holder.nameText.setVisibility(View.GONE);
        }

        holder.selectedIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        // In selection mode a tap anywhere on the row toggles it. Outside it the row itself is
        // made non-clickable.
        if (selectionMode) {
            holder.itemView.setOnClickListener(this);
            holder.itemView.setTag(R.id.tag_first, item);
            holder.selectedIcon.setImageBitmap(isSelected(item.getDownloadedBytes(), item.getLastUpdate())
                    ? checkedBitmap : uncheckedBitmap);

        } else {
            holder.itemView.setClickable(false);
        }

        // The avatar listener returns flag 0 and forwards taps to onClick. The tag set below tells
        // onClick which row was tapped.
        GestureHelper.bindActionListener(holder.avatarView, new GestureHelper.GestureListener() {
            @Override
            public void onLongPress(View view, boolean touchDown) {

            }

            @Override
            public void onClick(View view) {

                ChatMessageAdapter.this.onClick(view);
            } // end onClick()


            @Override
            public int getActionFlags() {
                return 0;
            }

            @Override
            public void onDoubleClick(View view) {

            }
        });

        holder.avatarView.setTag(R.id.tag_first, item);

        // The casts hold because onCreateViewHolder built the holder from the same type value.
        // Types without a case here use OtherTextViewHolder.
        switch (item.getType()) {
            case 0: {
                ((TextViewHolder) holder).contentText.setOnLongClickListener(this);
                ((TextViewHolder) holder).contentText.setOnClickListener(this);
                bindTextHolder((TextViewHolder) holder, position, item);
                break;
            }
            case 1: {
                ((ImageViewHolder) holder).imageView.setOnClickListener(this);
                ((ImageViewHolder) holder).imageView.setOnLongClickListener(this);
                bindImageHolder((ImageViewHolder) holder, position, item);
                break;
            }
            // 文本图片
            case 5: {
                ((TextImageViewHolder) holder).imageView.setOnClickListener(this);
                ((TextImageViewHolder) holder).imageView.setOnLongClickListener(this);
                ((TextImageViewHolder) holder).imageView1.setOnClickListener(this);
                ((TextImageViewHolder) holder).imageView1.setOnLongClickListener(this);
                ((TextImageViewHolder) holder).contentText.setOnLongClickListener(this);
                ((TextImageViewHolder) holder).contentText.setOnClickListener(this);
                ((TextImageViewHolder) holder).contentText1.setOnLongClickListener(this);
                ((TextImageViewHolder) holder).contentText1.setOnClickListener(this);
                ((TextImageViewHolder) holder).contentText2.setOnLongClickListener(this);
                ((TextImageViewHolder) holder).contentText2.setOnClickListener(this);
                ((TextImageViewHolder) holder).textImageLayout.setOnClickListener(this);
                ((TextImageViewHolder) holder).textImageLayout.setOnLongClickListener(this);
                bindTextImageHolder((TextImageViewHolder) holder, position, item);
                break;
            }
            case 2: {

                ((FileViewHolder) holder).contentLayout.setOnClickListener(this);
                ((FileViewHolder) holder).contentLayout.setOnLongClickListener(this);
                bindFileHolder((FileViewHolder) holder, position, item);
                break;
            }

            case 4:
                break;

            case 24: {
                ((LocationViewHolder) holder).container.setOnLongClickListener(this);
                ((LocationViewHolder) holder).container.setOnClickListener(this);
                bindLocationHolder((LocationViewHolder) holder, position, item);
                break;
            }
            default: {
                ((OtherTextViewHolder) holder).contentText.setOnLongClickListener(this);
                ((OtherTextViewHolder) holder).contentText.setOnClickListener(this);
                bindDefaultHolder((OtherTextViewHolder) holder, position, item);
                break;
            }
        }
    }

    /**
     * Only formats and tags the text. The background from the layout is kept.
     */
    public void bindDefaultHolder(final OtherTextViewHolder holder, int position, final MessageItem chatItem) {
        setFormattedText(holder.contentText, chatItem.getFirstPart(), chatItem.getPaths(), chatItem.isDownloaded());
        holder.contentText.setTag(R.id.tag_first, chatItem);
    }


    /**
     * Shows name and size, then either a progress bar or a state line, then an icon chosen by
     * extension.
     */
    private void bindFileHolder(final FileViewHolder holder, int position, final MessageItem messageItem) {

        holder.sizeText.setText(AppCommonUtils.formatFileSize(messageItem.getFileInfo().getSize()));

        holder.nameText2.setText(messageItem.getFileInfo().getName());

        holder.contentLayout.setTag(R.id.tag_first, messageItem);

        // State 1 or a running transfer shows the progress chart and its percentage, for example
        // "42%".
        if (messageItem.getState() == 1 ||
                messageItem.getFileInfo().isTransferring()) {
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.progressChart.setPercent(messageItem.getFileInfo().getProgress());
            holder.suffixText.setText(messageItem.getFileInfo().getProgress() + "%");

        } else {

            // INVISIBLE keeps the bar's space, so the bubble does not change size between the two
            // cases.
            holder.progressLayout.setVisibility(View.INVISIBLE);

            UIFileInfo.State fileState = messageItem.getFileInfo().getState();

            // Checked in order: not on server, failed, pending. Otherwise the user's own file
            // shows nothing, and someone else's file shows the downloaded text only in state
            // EXITS.
            String stateText = (UIFileInfo.State.NOT_IN_SERVER == fileState ? ResourceUtils.getString(R.string.not_exist)
                    : (UIFileInfo.State.FAILED == fileState ? ResourceUtils.getString(R.string.failed_to_download)
                    : (UIFileInfo.State.PENDING == fileState ? ResourceUtils.getString(R.string.undownload)
                    : (messageItem.isDownloaded() ? "" : (UIFileInfo.State.EXITS == fileState ? ResourceUtils.getString(R.string.downloaded) : "")))));

            // Rows whose getFileName value is this fixed string never show a state line.
            if ("assistant-10000".equals(messageItem.getFileName())) {
                stateText = "";
            }

            holder.suffixText.setText(stateText);
        }

        String fileName = messageItem.getFileInfo().getName();
        // 根据文件类型取得文件图标
        String fileExtension = FileUtils.getExtension(fileName);
        Drawable fileIcon = context.getResources().getDrawable(FileIconHelper.getIconId(fileExtension));
        holder.imageView.setImageDrawable(fileIcon);

        holder.updateBackground(selectionMode);
    }


    /**
     * Builds the context menu for a message and always returns true, so the long press is
     * consumed.
     */
    @Override
    public boolean onLongClick(View v) {

        // Long presses do nothing in selection mode.
        if (selectionMode) {
            return true;
        }

        MessageItem item = (MessageItem) v.getTag(R.id.tag_first);
        int index = indexOf(item);

        // A tag that is not in the list (or no tag at all) gives -1, and no menu opens.
        if (index == -1) return true;

        v.getId();

        // Only one menu at a time: a second long press while menuOpen is set is ignored.
        if (item == null || menuOpen) return true;
        menuOpen = true;

        List<String> labels = new ArrayList<String>();

        // Copy is offered only for type 0 text, and resend only for failed messages.
        if (item.getType() == 0) {
            labels.add(copyText);
        }

        if (item.getState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
            labels.add(resendText);
        }

        if (!item.isDeleted()) {
            if (item.isPreviewable()) {

                // Repost needs a row that is not deleted, is previewable, is in chat type 0, and
                // needs the user to be authed. Delete and more are added to every menu.
                if (chatType == 0
                        && SettingsModel.isAuthed()) {
                    labels.add(repostText);
                }
            }
        }

        labels.add(deleteText);

        labels.add(moreText);

        final ListDialog dialog = new ListDialog(context, labels);
        final int pos = index;
        final MessageItem tmpItem = item;

        // Any callback clears menuOpen, including a tap outside, which reports the label
        // "/out_side" and leaves the dialog open.
        dialog.setItemClickListener(label -> {
            menuOpen = false;

            if (label.equals("/out_side"))
                return;

            dialog.dismiss();

            // Guards against the list having shrunk since the menu opened. pos is still the index
            // taken when the menu was built.
            if (pos <= messages.size() - 1) {

                if (label.equals(resendText)) {
                    ((AppSessionActivity) context).resendMessage(pos);
                } else {
                    ((AppSessionActivity) context).onMessageMenuSelected(tmpItem, label);
                }
            }
        });

        ((AppSessionActivity) context).runWhenReady(() -> dialog.show());

        return true;
    }


    @Override
    public void onClick(View v) {

        // With no listener set, clicks do nothing, selection toggles included.
        if (listener == null) return;


        MessageItem item = (MessageItem) v.getTag(R.id.tag_first);
        Integer index = indexOf(item);

        // In selection mode every click toggles the tapped message, whatever view was tapped.
        if (selectionMode) {

            if (isSelected(item.getDownloadedBytes(), item.getLastUpdate())) {
                deselectItem(item.getDownloadedBytes(), item.getLastUpdate());
            } else {
                selectItem(item.getDownloadedBytes(), item.getLastUpdate());
            }

            // Refreshes every row with the same id, because each of them draws its checkbox from
            // the same key.
            for (int i = 0; i < messages.size(); ++i) {
                if (messages.get(i).getDownloadedBytes() == item.getDownloadedBytes()) {
                    notifyItemChanged(i);
                }
            }

            return;
        }


        // Outside selection mode the clicked view's id decides the action. Ids with no case do
        // nothing.
        switch (v.getId()) {

            case R.id.chat_file_ll:      // 文件消息
                listener.onMessageAction(index, null);
                break;

            case R.id.img:
                listener.onMessageAction(index, v);
                break;

            // Own rows open the user picker only for a getFileSize value above 1. Others' rows
            // open the app details, except for the fixed value also checked in bindFileHolder.
            case R.id.head_imageview:
                if (item.isDownloaded()) {
                    if (item.getFileSize() > 1) {
                        ActivityLauncher.openUserPicker(
                                context,
                                item.getFileSize(),
                                4,
                                0L);
                    }
                } else {
                    if (!"assistant-10000".equals(item.getFileName()))
                        ActivityLauncher.openApplicationDetails(context, item.getFileName());
                }

                break;

            // Offers a single copy entry that puts the profile's getDepartment value on the
            // clipboard and shows a hint.
            case R.id.helper_qq_ll:
                final List<String> copyStrings = new ArrayList<String>();
                copyStrings.add(ResourceUtils.getString(R.string.copy));

                final String copyString = item.getProfileInfo().getDepartment();

                final ListDialog dialog = new ListDialog(context, copyStrings);
                dialog.setItemClickListener(label -> {

                    if (label.equals("/out_side"))
                        return;

                    dialog.dismiss();

                    if (ResourceUtils.getString(R.string.copy).equals(label)) {
                        ClipboardManager clip = (ClipboardManager) context
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(copyString);
                        ((BaseActivity) context).showHint(ResourceUtils.getString(R.string.copy_successfully),
                                true);
                    }
                });

                dialog.show();
                break;

            case R.id.email_all:             // 邮件消息
                ((AppSessionActivity) context).showEmailList();
                break;

            case R.id.chat_single_link_content_ll:       // 单图文
            case R.id.app_multi_link_item1:    // 多图文
            case R.id.app_multi_link_item2:
            case R.id.app_multi_link_item3:
            case R.id.app_multi_link_item4:
            case R.id.app_multi_link_item5:
            case R.id.app_multi_link_item6:
            case R.id.app_multi_link_item7:
            case R.id.chat_app_multi_link_header_ll:
            case R.id.chat_app_multi_link_header_rl:

                // Every link row stores its item index in tag_second. An index past the end of the
                // media list does nothing.
                Integer position = (Integer) v.getTag(R.id.tag_second);

                if (position < item.getMediaItems().size()) {

                    DetailField field = (DetailField) item.getMediaItems().get(position);
                    String code = field.getUnit();

                    // A non-empty unit is used as an article id in a GetArticle URL, with
                    // getFileName as the session id, opened full screen.
                    if (!StringUtils.isEmpty(code)) {

                        String url = "http://$ip:port$" + YDURL.AppSession.GetArticle.getUrl()
                                + "?sessionId=" + item.getFileName() + "&articleId=" + code;

                        ActivityLauncher.openWebUrlFull(context, url, 1,
                                MessageUtils.getSessionNameById(item.getFileName()), false);
                    } else {
                        // With no unit, the item's value is opened as a URL. Null becomes an empty
                        // string.
                        String url = field.getValue();
                        if (url == null) url = "";
                        ActivityLauncher.openWebUrl(context, url);
                    }
                }

                break;

            case R.id.location_rl:   // 位置消息
                MapPoint mapPoint = item.getMentionInfo();
                ActivityLauncher.openMapView(context, item.getFileName(), item.getDownloadedBytes(), mapPoint);
                break;

            // The warn button is shown only for state 2 rows, and here it asks the activity to
            // resend the row at this index.
            case R.id.warn:
                ((AppSessionActivity) context).resendMessage(index);
                break;

            default:
                break;
        } // end switch
    }


}
