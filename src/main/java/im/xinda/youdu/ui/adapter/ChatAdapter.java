/*
 * Feeds a ListView with chat rows built from a shared list of MessageItem objects, where type 4
 * rows are tips and time dividers that the adapter inserts itself. The list-editing methods
 * (prepend, merge, insert, append, remove) put a divider above a message when more than five
 * minutes separate it from the last divider. Most of them return how many rows they added, so the
 * caller can keep its scroll position. getView picks or reuses a typed holder per row;
 * bindViewHolder then fills the shared sender, state, selection and receipt parts and hands off to
 * a per-type bind method. The click and long-click handlers read the row position from the
 * R.id.tag_first tag that each bind sets, and pass actions to the hosting ChatActivity or the
 * ChatActionListener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.core.model.ModelManager;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.MapPoint;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.ResultSection;
import im.xinda.youdu.item.TipInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.item.VoteResultInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.ContentViewBinder;
import im.xinda.youdu.ui.widget.AsyImageButton;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.ui.widget.BarChart;
import im.xinda.youdu.ui.widget.CircleWrapper;
import im.xinda.youdu.ui.widget.ColorTextView;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.ui.widget.SectorProgressView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ChatTarget;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.GestureHelper;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextFormatter;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A single listener serves the clicks and long clicks of every row child; onClick tells the
 * children apart by resource id, so a child must keep its layout id to be handled.
 */
public class ChatAdapter
extends BaseAdapter
  implements View.OnClickListener, View.OnLongClickListener
{
  /**
   * Shared by all instances. It is set while a long-press menu is open, so further long presses
   * are ignored; the dialog's item callback clears it, and every constructor resets it.
   */
  public static boolean longClickBlocked = false;
  public static boolean sendingFlag = false;
  /**
   * Menu labels filled by initLabels. onLongClick builds the menu from these strings and its click
   * handler compares the chosen text with resendLabel, so the menu and that comparison must read
   * the same field.
   */
  public static String copyLabel;
  public static String favoriteLabel;
  public static String repostLabel;
  public static String earpieceLabel;
  public static String speakerLabel;
  public static String deleteLabel;
  public static String resendLabel;
  public static String moreLabel;
  public static String replyLabel;
  public static String recallLabel;
  public static String createTaskLabel;
  public static String addToStickersLabel;
  /**
   * Message types that have their own row layout in getView; bindSenderInfo gives any type outside
   * this array a fallback title before binding.
   */
  private static int[] allTypes = { 0, 1, 5, 6, 2, 3, 9, 8, 7, 4, 20, 22, 21, 24 };
  /**
   * Scratch references to the most recently created or bound holder of each kind. getView and
   * bindViewHolder overwrite them on every call, so they describe no particular row.
   */
  private TextHolder textHolder;
  private ImageHolder imageHolder;
  private FileHolder fileHolder;
  private VoiceHolder voiceHolder;
  private TextImageHolder textImageHolder;
  private TipHolder tipHolder;
  private PlainTextHolder plainTextHolder;
  private ReferenceHolder referenceHolder;
  private RecordHolder recordHolder;
  private VideoHolder videoHolder;
  private VoteHolder voteHolder;
  private VoipHolder voipHolder;
  private LocationHolder locationHolder;
  /**
   * Receives row actions. onClick checks it for null before use, but playVoice calls it directly,
   * so it must be set before a voice row is tapped.
   */
  private ChatActionListener actionListener;
  private Context context;
  /**
   * The caller's list, held by reference: every edit made here, including inserted dividers, lands
   * in that same list.
   */
  private List<MessageItem> messages;
  /**
   * Reference time for prepends: a prepended message more than 300000 ms older than this value
   * gets a divider above it and becomes the new reference.
   */
  private long latestTime;
  /**
   * Timestamp of the last divider placed at the bottom; appendMessage and initMessages add a new
   * divider once a message is more than 300000 ms past it.
   */
  private long lastDividerTime;
  /**
   * Chat font size from the font-size setting. bindTextView applies it with unit 0, which is
   * TypedValue.COMPLEX_UNIT_PX, so the value is treated as pixels.
   */
  private float textSize;
  /**
   * selectMode turns on the checkboxes. ownOnlySelect limits ticking to previewable rows and lifts
   * the 4000-character cap in selectMessage.
   */
  private boolean selectMode;
  private boolean ownOnlySelect;
  /**
   * getLastUpdate keys of the ticked rows. It is null outside select mode, so selectMessage and
   * unselectMessage must only run after setSelectMode(true, ...).
   */
  private HashSet<Long> selectedIds;
  /**
   * Running sum of getTextLength over the keys in selectedIds. selectMessage and unselectMessage
   * keep it in step, and it returns to zero when select mode starts.
   */
  private int selectedCharCount;
  /**
   * Checkbox images decoded once in the constructor and reused for every row.
   */
  private Bitmap checkboxBitmap;
  private Bitmap checkboxCheckedBitmap;
  private Bitmap checkboxDisabledBitmap;
  /**
   * Shared gesture listener attached to text views. Only double tap acts: it opens a text preview
   * for the row whose position is stored in R.id.tag_first.
   */
  private GestureHelper.GestureListener gestureListener = new GestureHelper.GestureListener()
  {
    @Override
    public int getMode()
    {
      return 2;
    }
    
    @Override
    public void onLongPress(View paramAnonymousView, boolean paramAnonymousBoolean) {}
    
    @Override
    public void onDoubleTap(View paramAnonymousView)
    {
      // The tag holds the row position written by bindTextHolder or bindTextImageHolder, so this
      // reads the row the view was last bound to.
      Integer tag = (Integer)paramAnonymousView.getTag(R.id.tag_first);
      ActivityLauncher.startTextPreview(context, messages.get(tag.intValue()).getFileName(), messages.get(tag.intValue()).getDownloadedBytes());
    }
    
    @Override
    public void onClick(View paramAnonymousView) {}
  };
  
  static
  {
    // Loads the labels once at class load, before any menu can be built.
    initLabels();
  }
  
  public ChatAdapter(Context paramContext, List<MessageItem> paramList)
  {
    context = paramContext;
    messages = paramList;
    // These statics are shared, so a new adapter clears a blocked long press left over from an
    // earlier instance.
    longClickBlocked = false;
    sendingFlag = false;
    // Select mode starts off, which leaves selectedIds null.
    setSelectMode(false, false);
    // Dividers are inserted into the caller's list right away, so getCount includes them from the
    // start.
    initMessages(messages);
    textSize = MessageUtils.getChatFontSize(ModelManager.getInstance().getSettingModel().getFontSizeLevel());
    // The casts to BitmapDrawable require these drawables to be bitmaps; any other drawable kind
    // would throw ClassCastException here.
    checkboxBitmap = ((BitmapDrawable)paramContext.getResources().getDrawable(R.drawable.checkbox)).getBitmap();
    checkboxCheckedBitmap = ((BitmapDrawable)paramContext.getResources().getDrawable(R.drawable.checkbox_click)).getBitmap();
    checkboxDisabledBitmap = ((BitmapDrawable)paramContext.getResources().getDrawable(R.drawable.checkbox_off_ban)).getBitmap();
  }
  
  @Override
  public Object getItem(int paramInt)
  {
    return getMessage(paramInt);
  }
  
  /**
   * Types 4, 6, 20, 21 and 22 have no receipt view. getView looks up R.id.receipt only when this
   * returns true, and bindViewHolder applies the same test, so the two uses must agree.
   */
  public static boolean supportsReceipt(int paramInt)
  {
    boolean bool = true;
    if ((paramInt == 6) || (paramInt == 4) || (paramInt == 21) || (paramInt == 22) || (paramInt == 20)) {
      bool = false;
    }
    return bool;
  }
  
  /**
   * Reads every menu label from resources. It is public, and calling it again replaces each label
   * with a freshly read string.
   */
  public static void initLabels()
  {
    copyLabel = ResourceUtils.getString(R.string.copy, new Object[0]);
    favoriteLabel = ResourceUtils.getString(R.string.favorit, new Object[0]);
    repostLabel = ResourceUtils.getString(R.string.repost, new Object[0]);
    earpieceLabel = ResourceUtils.getString(R.string.play_with_earpices, new Object[0]);
    speakerLabel = ResourceUtils.getString(R.string.play_with_speaker, new Object[0]);
    deleteLabel = ResourceUtils.getString(R.string.delete, new Object[0]);
    resendLabel = ResourceUtils.getString(R.string.resend, new Object[0]);
    moreLabel = ResourceUtils.getString(R.string.more, new Object[0]);
    replyLabel = ResourceUtils.getString(R.string.reply, new Object[0]);
    recallLabel = ResourceUtils.getString(R.string.recall, new Object[0]);
    createTaskLabel = ResourceUtils.getString(R.string.create_task, new Object[0]);
    addToStickersLabel = ResourceUtils.getString(R.string.add_to_stickers, new Object[0]);
  }
  
  /**
   * Linear scan of allTypes: it returns true at the first matching entry and false once the index
   * passes the end.
   */
  private boolean containsType(int paramInt)
  {
    boolean bool1 = false;
    for (int i = 0;; i++)
    {
      boolean bool2 = bool1;
      if (i < allTypes.length)
      {
        if (allTypes[i] != paramInt) {
          continue;
        }
        bool2 = true;
      }
      return bool2;
    }
  }
  
  // Messages of unsupported types get a fallback text
  private void bindSenderInfo(MessageItem paramMessageItem)
  {
    if (!containsType(paramMessageItem.getType())) {
      paramMessageItem.getFirstPart().setTitle(MessageUtils.buildErrorText(paramMessageItem));
    }
  }
  
  /**
   * Turning select mode on starts a new empty selection with a character count of zero. Turning it
   * off drops the set, so getSelectedIds then returns an empty list.
   */
  public void setSelectMode(boolean paramBoolean1, boolean paramBoolean2)
  {
    selectMode = paramBoolean1;
    ownOnlySelect = paramBoolean2;
    if (paramBoolean1)
    {
      selectedIds = new HashSet<>();
      selectedCharCount = 0;
      return;
    }
    selectedIds = null;
  }
  
  public boolean isSelectMode()
  {
    return selectMode;
  }
  
  public boolean isOwnOnlySelectMode()
  {
    // Own-only selection counts only while select mode is on.
    return (isSelectMode()) && (ownOnlySelect);
  }
  
  @Override
  public int getCount()
  {
    // Counts every row, dividers and tips included.
    return messages.size();
  }
  
  /**
   * Bounds-checked access that returns null when the list is missing or the index is outside
   * 0..size-1; getView indexes the list directly instead.
   */
  public MessageItem getMessage(int paramInt)
  {
    if ((messages == null) || (paramInt < 0) || (paramInt >= messages.size())) {
      return null;
    }
    return messages.get(paramInt);
  }
  
  @Override
  public long getItemId(int paramInt)
  {
    // Ids are positions, so a row's id changes whenever rows are inserted above it.
    return paramInt;
  }
  
  /**
   * Largest positive getDownloadedBytes value among non-divider rows; the other methods match
   * messages on this value. It returns 0 for an empty list or one holding only dividers. For keys
   * 12, 40 and -1 the result is 40.
   */
  public long getLatestMessageId()
  {
    int i = messages.size() - 1;
    long l = 0L;
    for (; i >= 0; i--) {
      l = messages.get(i).getType() != 4 && messages.get(i).getDownloadedBytes() > 0L ? Math.max(l, messages.get(i).getDownloadedBytes()) : l;
    }
    return l;
  }
  
  public void setActionListener(ChatActionListener paramChatActionListener)
  {
    actionListener = paramChatActionListener;
  }
  
  /**
   * Adds one message at the top. If it is more than 300000 ms older than latestTime, a divider
   * goes above it and its time becomes the new reference. Returns the rows added. With latestTime
   * 1000000 and a message at 600000, 900000 < 1000000, so a divider is added and 2 is returned.
   */
  private int prependMessage(MessageItem paramMessageItem)
  {
    messages.add(0, paramMessageItem);
    if (paramMessageItem.getTimestamp() + 300000L < latestTime)
    {
      latestTime = paramMessageItem.getTimestamp();
      addTimeDivider(messages, paramMessageItem.getTimestamp());
      return 2;
    }
    return 1;
  }
  
  /**
   * Walks the batch from last to first, so after each insert at index 0 the rows sit at the top in
   * the batch's own order. Returns the total rows added, dividers included, so the caller can
   * shift its scroll position. An empty batch returns 0 without touching the list.
   */
  public int prependMessages(List<MessageItem> paramList)
  {
    int j = 0;
    if (paramList.size() == 0) {
      return 0;
    }
    for (int i = paramList.size() - 1; i >= 0; i--) {
      j += prependMessage(paramList.get(i));
    }
    // Makes sure the list starts with a divider, because the per-message test above adds one only
    // on a five-minute gap.
    if (messages.get(0).getType() != 4)
    {
      latestTime = paramList.get(0).getTimestamp();
      addTimeDivider(messages, messages.get(0).getTimestamp());
      j++;
    }
    return j;
  }
  
  /**
   * Inserts at a given index and keeps the dividers consistent. It finds the nearest divider below
   * the new row and the nearest one above it, and returns the net rows added, 1 or 2.
   */
  public int insertMessage(int paramInt, MessageItem paramMessageItem)
  {
    messages.add(paramInt, paramMessageItem);
    int next = paramInt + 1;
    // Looks for the next divider below the new row; next becomes -1 when none follows.
    while (true)
    {
      if (next >= messages.size())
      {
        next = -1;
        break;
      }
      if (messages.get(next).getType() == 4) {
        break;
      }
      next++;
    }
    int prev = paramInt - 1;
    // Scans upward past messages to the closest divider. If there is none, or it is within 300000
    // ms, the message simply joins that group and 1 is returned.
    while (prev >= 0)
    {
      if (messages.get(prev).getType() != 4)
      {
        prev--;
        continue;
      }
      // More than five minutes after the previous divider: add a divider for this message
      if (messages.get(prev).getTimestamp() + 300000L < paramMessageItem.getTimestamp())
      {
        // Net count: the message plus the new divider, minus one if the following divider is
        // dropped.
        int added = 2;
        // A following divider less than 300000 ms after this message would open a group too close
        // to the new one, so it is removed. Its index is above paramInt, so paramInt stays valid.
        // Example: previous divider at 0, message at 400000, next divider at 600000. 300000 <
        // 400000 adds a divider, and 700000 > 600000 removes the next one, giving 1.
        if (next != -1 && paramMessageItem.getTimestamp() + 300000L > messages.get(next).getTimestamp() && messages.get(next).getType() == 4) {
          messages.remove(next);
          added = 1;
        }
        // Inserting at paramInt pushes the message down one row, so the divider sits directly
        // above it.
        addTimeDividerAt(messages, paramMessageItem.getTimestamp(), paramInt);
        return added;
      }
      break;
    }
    return 1;
  }
  
  /**
   * Skips dividers from the given position and returns the key of the first message found, or 0
   * when only dividers or nothing remain.
   */
  public long findMessageIdAt(int paramInt)
  {
    for (; paramInt < messages.size() && messages.get(paramInt).getType() == 4; paramInt++) {}
    return paramInt >= messages.size() ? 0L : messages.get(paramInt).getDownloadedBytes();
  }
  
  /**
   * Merges a batch into the list in key order and skips keys already present. Returns how many
   * rows were added above the message at paramInt (the anchor), so the caller can hold the anchor
   * still. Rows added below the anchor are not counted, and a merge into an empty list counts
   * nothing.
   */
  public int mergeMessages(List<MessageItem> paramList, int paramInt)
  {
    int count = 0;
    if (paramList.size() != 0)
    {
      if (messages.size() == 0)
      {
        appendMessages(paramList);
      }
      else
      {
        // Key of the first message at or after paramInt; later inserts are compared with it to
        // tell whether they land above the viewed position.
        long anchorId = findMessageIdAt(paramInt);
        int n = paramList.size() - 1;
        count = 0;
        for (; n >= 0; n--)
        {
          long id = paramList.get(n).getDownloadedBytes();
          if (!hasMessage(id))
          {
            int index = 0;
            // Finds the first message with a larger key. If a divider sits just above that
            // message, the new row goes above the divider, so it never lands between a divider and
            // its group. Example: keys [D, 10, 20, D, 30] and id 25 stop at 30 (index 4), then
            // step back to index 3.
            while (true)
            {
              if (index >= messages.size())
              {
                index = -1;
                break;
              }
              if (messages.get(index).getType() == 4 || messages.get(index).getDownloadedBytes() <= id)
              {
                index++;
                continue;
              }
              if (index > 0 && messages.get(index - 1).getType() == 4) {
                index--;
              }
              break;
            }
            // No larger key exists, so the message is the newest and goes to the bottom through
            // the divider-aware append.
            if (index == -1)
            {
              appendMessage(paramList.get(n));
            }
            else
            {
              if (index == 0)
              {
                // A row inserted at the top is always above the anchor, so it is counted without
                // the key check.
                count = prependMessage(paramList.get(n)) + count;
                continue;
              }
              int added = insertMessage(index, paramList.get(n));
              // Only inserts with a key below the anchor's key sit above it and shift it down, so
              // only those are counted.
              count = anchorId > id ? added + count : count;
            }
          }
        }
        // As in prependMessages, the list must open with a divider. That divider lies above the
        // anchor, so it is counted.
        if (messages.get(0).getType() != 4)
        {
          latestTime = paramList.get(0).getTimestamp();
          addTimeDivider(messages, messages.get(0).getTimestamp());
          count++;
        }
      }
    }
    return count;
  }
  
  /**
   * Adds at the bottom. When the message is more than 300000 ms after lastDividerTime, a divider
   * is inserted at size-1, directly above it. With lastDividerTime 0 and a message at 301000,
   * 301000 > 300000 adds the divider and moves lastDividerTime to 301000.
   */
  public void appendMessage(MessageItem paramMessageItem)
  {
    messages.add(paramMessageItem);
    if (messages.size() == 0)
    {
      latestTime = paramMessageItem.getTimestamp();
      lastDividerTime = latestTime;
      addTimeDivider(messages, latestTime);
      return;
    }
    if (paramMessageItem.getTimestamp() - lastDividerTime > 300000L)
    {
      lastDividerTime = paramMessageItem.getTimestamp();
      addTimeDividerAt(messages, lastDividerTime, messages.size() - 1);
    }
  }
  
  /**
   * Accepts null. Messages are appended one at a time, so each gets the five-minute divider test
   * in order.
   */
  public void appendMessages(List<MessageItem> paramList)
  {
    if (paramList != null)
    {
      int i = 0;
      while (i < paramList.size())
      {
        appendMessage(paramList.get(i));
        i += 1;
      }
    }
  }
  
  // Puts an "above is history" tip after the newest message not newer than the given id
  public int insertHistoryDivider(long paramLong)
  {
    // Returns the rows added: 0 when no message qualifies, 1 for the tip alone, 2 when a divider
    // also goes after it.
    int i = messages.size() - 1;
    while (i >= 0)
    {
      // Skips rows newer than the given key, dividers, and rows whose key is not positive.
      if (messages.get(i).getDownloadedBytes() > paramLong || messages.get(i).getType() == 4 || messages.get(i).getDownloadedBytes() <= 0L)
      {
        i--;
        continue;
      }
      // The tip is a type 4 row with count 1, which getView draws as a title between two lines.
      // setDownloaded(true) lets it reuse tip views, whose holder claims isMine.
      MessageItem localMessageItem = new MessageItem();
      localMessageItem.setType(4);
      localMessageItem.getMediaData().setTitle(ResourceUtils.getString(R.string.above_is_history, new Object[0]));
      localMessageItem.getMediaData().setCount(1);
      localMessageItem.setDownloaded(true);
      messages.add(i + 1, localMessageItem);
      // A message right after the tip gets its own divider so its time still shows below the tip.
      // i + 2 is that message's index, so the divider lands just above it.
      if (messages.size() > i + 2 && messages.get(i + 2).getType() != 4)
      {
        long timestamp = messages.get(i + 2).getTimestamp();
        i += 2;
        addTimeDividerAt(messages, timestamp, i);
        return 2;
      }
      return 1;
    }
    return 0;
  }
  
  /**
   * Swaps in the final item for a sent message. Rows keyed by paramLong2 are removed first, so the
   * value then passed to setMessageId does not appear twice. The newest row keyed by paramLong1 is
   * then replaced and marked succeeded or failed. Returns false when no such row exists; the view
   * is not refreshed here.
   */
  public boolean updateSentMessage(MessageItem paramMessageItem, boolean paramBoolean, long paramLong1, long paramLong2)
  {
    removeMessage(paramLong2);
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      if (paramLong1 != messages.get(i).getDownloadedBytes()) {
        continue;
      }
      messages.set(i, paramMessageItem);
      messages.get(i).setState(paramBoolean ? MessageInfo.MsgState.MSG_SUCC.getValue() : MessageInfo.MsgState.MSG_FAIL.getValue());
      messages.get(i).setMessageId(paramLong2);
      return true;
    }
    return false;
  }
  
  /**
   * Matches only pending rows, by getLastUpdate, and stores the percent in the file, image or
   * video info according to type. A matching pending row of another type still returns true with
   * nothing changed. The caller must refresh the view.
   */
  public boolean updateProgress(long paramLong, int paramInt)
  {
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      if (messages.get(i).getState() != MessageInfo.MsgState.MSG_PENDING.getValue() || paramLong != messages.get(i).getLastUpdate()) {
        continue;
      }
      if (messages.get(i).getType() == 2) {
        messages.get(i).getFileInfo().setProgress(paramInt);
      } else if (messages.get(i).getType() == 1) {
        messages.get(i).getImageInfo().setProgress(paramInt);
      } else if (messages.get(i).getType() == 9) {
        messages.get(i).getVideoInfo().setProgress(paramInt);
      }
      return true;
    }
    return false;
  }
  
  /**
   * startDownload runs on every row, since it is evaluated before the type checks. The view
   * refreshes only if a row that is not type 1 or 5 reported true, so a change on type 1 or 5 rows
   * alone does not redraw.
   */
  public void refreshByKey(String paramString, int paramInt)
  {
    boolean changed = false;
    for (int i = messages.size() - 1; i >= 0; i--) {
      changed = messages.get(i).startDownload(paramString, paramInt) && messages.get(i).getType() != 1 && messages.get(i).getType() != 5 ? true : changed;
    }
    if (changed) {
      notifyDataSetChanged();
    }
  }
  
  /**
   * Only a failed row with the matching key goes back to pending, with the new timestamp; the scan
   * from the end stops at the first such row.
   */
  public void markResending(long paramLong1, long paramLong2)
  {
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      if (messages.get(i).getState() == MessageInfo.MsgState.MSG_FAIL.getValue() && paramLong1 == messages.get(i).getDownloadedBytes())
      {
        messages.get(i).setState(MessageInfo.MsgState.MSG_PENDING.getValue());
        messages.get(i).setTimestamp(paramLong2);
        break;
      }
    }
  }
  
  /**
   * Replaces the newest row with the same key and redraws at once, which the other update methods
   * leave to the caller.
   */
  public boolean replaceMessage(MessageItem paramMessageItem)
  {
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      if (messages.get(i).getDownloadedBytes() == paramMessageItem.getDownloadedBytes())
      {
        messages.set(i, paramMessageItem);
        notifyDataSetChanged();
        return true;
      }
    }
    return false;
  }
  
  public boolean isPending(long paramLong)
  {
    for (int i = messages.size() - 1; i >= 0; i--)
    {
      if (messages.get(i).getState() == MessageInfo.MsgState.MSG_PENDING.getValue() && paramLong == messages.get(i).getDownloadedBytes()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The offset stored here is what bindViewHolder tests (greater than 0) to show an incoming
   * message as read. needsUpdate is also set to false. Returns whether the key was found.
   */
  public boolean setMessageOffset(long paramLong, int paramInt)
  {
    int i = indexOfMessage(paramLong);
    if (i != -1)
    {
      messages.get(i).setOffset(paramInt);
      messages.get(i).setNeedsUpdate(false);
    }
    return i != -1;
  }
  
  /**
   * The two lists are parallel: the i-th key gets the i-th flag, so the second list must be at
   * least as long as the first. Only the first row with each key is updated, and nothing is
   * redrawn here.
   */
  public void updateReadStates(List<Long> paramList, List<Boolean> paramList1)
  {
    for (int i = 0; i < paramList.size(); i++)
    {
      for (int j = 0; j < messages.size(); j++)
      {
        if (messages.get(j).getDownloadedBytes() == paramList.get(i).longValue())
        {
          messages.get(j).setRead(paramList1.get(i).booleanValue());
          break;
        }
      }
    }
  }
  
  /**
   * Removes the first row with the key. If a divider sat right above it, that divider goes too;
   * when a message now takes its place, a new divider with that message's timestamp is inserted so
   * the following group keeps a header. Example: [D(100), M1(100), M2(200)] without M1 becomes
   * [D(200), M2].
   */
  public void removeMessage(long paramLong)
  {
    int i = 0;
    while (i < messages.size())
    {
      if (messages.get(i).getDownloadedBytes() != paramLong)
      {
        i++;
        continue;
      }
      messages.remove(i);
      if (i > 0 && messages.get(i - 1).getType() == 4)
      {
        messages.remove(i - 1);
        if (messages.size() > i - 1 && messages.get(i - 1).getType() != 4)
        {
          long timestamp = messages.get(i - 1).getTimestamp();
          i--;
          addTimeDividerAt(messages, timestamp, i);
        }
      }
      break;
    }
  }
  
  /**
   * Runs from the constructor on the caller's list. It puts a divider at index 0 with the first
   * timestamp, then walks on, skipping failed messages, and adds a divider before any message more
   * than 300000 ms after the last divider. The walk starts at 2 because the divider pushed the
   * first message to index 1, so index 2 holds the second message.
   */
  private void initMessages(List<MessageItem> paramList)
  {
    if (paramList != null && paramList.size() > 0)
    {
      latestTime = paramList.get(0).getTimestamp();
      lastDividerTime = latestTime;
      addTimeDivider(messages, latestTime);
      for (int i = 2; i < paramList.size(); i++)
      {
        if (paramList.get(i).getState() != MessageInfo.MsgState.MSG_FAIL.getValue())
        {
          long timestamp = paramList.get(i).getTimestamp();
          if (timestamp - lastDividerTime > 300000L)
          {
            lastDividerTime = timestamp;
            // Inserting at i shifts the message to i+1, and the extra i++ skips it so it is not
            // tested again. The loop bound reads the list size each time, so the added dividers
            // are counted.
            addTimeDividerAt(messages, lastDividerTime, i);
            i++;
          }
        }
      }
    }
  }
  
  private void addTimeDivider(List<MessageItem> paramList, long paramLong)
  {
    addTimeDividerAt(paramList, paramLong, 0);
  }
  
  /**
   * Dividers are type 4 rows that carry only a timestamp. setDownloaded(true) matches TipHolder's
   * isMine, so recycled tip views fit them.
   */
  private void addTimeDividerAt(List<MessageItem> paramList, long paramLong, int paramInt)
  {
    MessageItem localMessageItem = new MessageItem();
    localMessageItem.setType(4);
    localMessageItem.setTimestamp(paramLong);
    localMessageItem.setDownloaded(true);
    paramList.add(paramInt, localMessageItem);
  }
  
  public boolean hasMessage(long paramLong)
  {
    return indexOfMessage(paramLong) != -1;
  }
  
  public int indexOfMessage(long paramLong)
  {
    return ContentViewBinder.indexOfMessageById(messages, paramLong);
  }
  
  /**
   * Returns the live list, not a copy; edits made through it skip the divider bookkeeping done
   * here.
   */
  public List<MessageItem> getMessages()
  {
    return messages;
  }
  
  public Pair<List<ChatImageInfo>, Integer> getChatImages(int paramInt1, int paramInt2)
  {
    return MessageUtils.collectChatImages(messages, paramInt1, paramInt2);
  }
  
  @Override
  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    // The fallback title is applied first, so rows of unknown types bind their text like plain
    // rows.
    final MessageItem message = messages.get(paramInt);
    bindSenderInfo(message);
    boolean recreate;
    // A recycled view is reused only if its holder exists, is on the same side (holder isMine
    // against the message's isDownloaded), has the same viewType and, in select mode, was last
    // bound to this same position. Any mismatch inflates a new row.
    if (paramView == null) {
      recreate = true;
    } else {
      recreate = false;
    }
    ViewHolder holder;
    if (!recreate)
    {
      boolean mine = message.isDownloaded();
      holder = (ViewHolder)paramView.getTag();
      if (holder == null || mine ^ holder.isMine) {
        recreate = true;
      }
    }
    else
    {
      holder = null;
    }
    if (!recreate)
    {
      int type = message.getType();
      if (holder.viewType != type) {
        recreate = true;
      }
    }
    // In select mode a row is reused only for its own position, which the R.id.tag_first tag on
    // the root records.
    if (!recreate && selectMode)
    {
      if (paramView.getTag(R.id.tag_first) == null) {
        recreate = true;
      } else if (((Integer)paramView.getTag(R.id.tag_first)).intValue() != paramInt) {
        recreate = true;
      }
    }
    View view;
    if (recreate)
    {
      // Each case inflates the "me" or "other" layout according to isDownloaded, keeps the child
      // views in a new holder, and registers this adapter as the click or long-click listener on
      // the parts that react.
      switch (message.getType())
      {
      case 0: 
        textHolder = new TextHolder();
        textHolder.viewType = 0;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_text, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_text, null);
        }
        textHolder.contentView = (TextView)view.findViewById(R.id.content);
        textHolder.contentView.setOnLongClickListener(this);
        view.setTag(textHolder);
        break;
      case 1: 
        imageHolder = new ImageHolder();
        imageHolder.viewType = 1;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_image, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_image, null);
        }
        imageHolder.image = (AsyImageView)view.findViewById(R.id.img);
        imageHolder.uploadTextView = (TextView)view.findViewById(R.id.upload_textview);
        imageHolder.imageWrapper = (CircleWrapper)view.findViewById(R.id.img_warpper);
        imageHolder.image.setOnClickListener(this);
        imageHolder.image.setOnLongClickListener(this);
        view.setTag(imageHolder);
        break;
      case 2: 
        fileHolder = new FileHolder();
        fileHolder.viewType = 2;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_file, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_file, null);
        }
        fileHolder.iconView = (ImageView)view.findViewById(R.id.file_imageview);
        fileHolder.nameView2 = (TextView)view.findViewById(R.id.file_name);
        fileHolder.sizeView = (TextView)view.findViewById(R.id.file_size);
        fileHolder.progressChart = (BarChart)view.findViewById(R.id.chat_file_barchart);
        fileHolder.progressLayout = (RelativeLayout)view.findViewById(R.id.progressRl);
        fileHolder.suffixView = (TextView)view.findViewById(R.id.file_suffix);
        fileHolder.container = (LinearLayout)view.findViewById(R.id.chat_file_ll);
        fileHolder.container.setOnClickListener(this);
        fileHolder.container.setOnLongClickListener(this);
        // Chart data: a green segment and a grey one; bindFileHolder later sets only the percent.
        List list = new ArrayList<>();
        list.add(new Pair(Integer.valueOf(Color.rgb(60, 186, 54)), Long.valueOf(1L)));
        list.add(new Pair(Integer.valueOf(Color.rgb(136, 136, 136)), Long.valueOf(0L)));
        fileHolder.progressChart.setData(list);
        view.setTag(fileHolder);
        break;
      case 3: 
        voiceHolder = new VoiceHolder();
        voiceHolder.viewType = 3;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_voice, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_voice, null);
        }
        voiceHolder.durationView = (TextView)view.findViewById(R.id.chat_voice_len_textview);
        voiceHolder.unreadView = (ImageView)view.findViewById(R.id.chat_voice_unread);
        voiceHolder.voiceIcon = (ImageView)view.findViewById(R.id.chat_voice_iamgeview);
        voiceHolder.voiceLayout = (RelativeLayout)view.findViewById(R.id.chat_voice_rl);
        voiceHolder.voiceLayout.setOnClickListener(this);
        voiceHolder.voiceLayout.setOnLongClickListener(this);
        view.setTag(voiceHolder);
        break;
      case 4: 
        tipHolder = new TipHolder();
        tipHolder.viewType = 4;
        view = LayoutInflater.from(context).inflate(R.layout.chat_tip, null);
        // Tip holders claim isMine, so the reuse test passes for the dividers and the history tip
        // made here, all of which set downloaded to true.
        tipHolder.isMine = true;
        tipHolder.nameView = (TextView)view.findViewById(R.id.chat_tip_textview);
        tipHolder.leftLine = view.findViewById(R.id.chat_tip_left_line);
        tipHolder.rightLine = view.findViewById(R.id.chat_tip_right_line);
        view.setTag(tipHolder);
        break;
      case 5: 
        textImageHolder = new TextImageHolder();
        textImageHolder.viewType = 5;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_text_image, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_text_image, null);
        }
        textImageHolder.image1 = (AsyImageView)view.findViewById(R.id.img);
        textImageHolder.image1.setOnClickListener(this);
        textImageHolder.image2 = (AsyImageView)view.findViewById(R.id.img1);
        textImageHolder.image2.setOnClickListener(this);
        textImageHolder.contentView1 = (TextView)view.findViewById(R.id.content);
        textImageHolder.contentView2 = (TextView)view.findViewById(R.id.content1);
        textImageHolder.contentView3 = (TextView)view.findViewById(R.id.content2);
        textImageHolder.container = (LinearLayout)view.findViewById(R.id.text_image_ll);
        textImageHolder.contentView1.setOnLongClickListener(this);
        textImageHolder.contentView2.setOnLongClickListener(this);
        textImageHolder.contentView3.setOnLongClickListener(this);
        textImageHolder.container.setOnLongClickListener(this);
        view.setTag(textImageHolder);
        break;
      case 7: 
        referenceHolder = new ReferenceHolder();
        referenceHolder.viewType = 7;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_text_reference, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_text_reference, null);
        }
        referenceHolder.contentView = (TextView)view.findViewById(R.id.content);
        referenceHolder.container = (LinearLayout)view.findViewById(R.id.content_ll);
        referenceHolder.contentImage = (ColorTextView)view.findViewById(R.id.reference_content);
        referenceHolder.container.setOnLongClickListener(this);
        referenceHolder.contentView.setOnLongClickListener(this);
        referenceHolder.contentImage.setOnLongClickListener(this);
        referenceHolder.contentImage.setOnClickListener(this);
        view.setTag(referenceHolder);
        break;
      case 8: 
        recordHolder = new RecordHolder();
        recordHolder.viewType = 8;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_record, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_record, null);
        }
        recordHolder.textView = (TextView)view.findViewById(R.id.record_textview);
        recordHolder.container = (LinearLayout)view.findViewById(R.id.chat_record_ll);
        recordHolder.titleView = (TextView)view.findViewById(R.id.record_title);
        recordHolder.container.setOnClickListener(this);
        recordHolder.container.setOnLongClickListener(this);
        view.setTag(recordHolder);
        break;
      case 9: 
        videoHolder = new VideoHolder();
        videoHolder.viewType = 9;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_video, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_video, null);
        }
        videoHolder.contentLayout = (RelativeLayout)view.findViewById(R.id.video_content_rl);
        videoHolder.videoImage = (AsyImageButton)view.findViewById(R.id.video_img);
        videoHolder.timeView = (TextView)view.findViewById(R.id.video_time);
        videoHolder.sizeView = (TextView)view.findViewById(R.id.video_size);
        videoHolder.progressView = (SectorProgressView)view.findViewById(R.id.sector_chart);
        videoHolder.progressView.setBorderColor(Color.rgb(230, 255, 255));
        videoHolder.progressView.setProgressBarColor(Color.argb(230, 255, 255, 255));
        videoHolder.progressView.setBorder(AppCommonUtils.dpToPx(context, 1.5F));
        videoHolder.progressView.setProgressBarWidth(AppCommonUtils.dpToPx(context, 3.0F));
        videoHolder.progressView.setTextColor(-1);
        videoHolder.iconView = (ImageView)view.findViewById(R.id.icon);
        videoHolder.cancelButton = (ImageButton)view.findViewById(R.id.cancel);
        videoHolder.cancelButton.setOnClickListener(this);
        videoHolder.videoImage.setOnClickListener(this);
        videoHolder.videoImage.setOnLongClickListener(this);
        view.setTag(videoHolder);
        break;
      case 20: 
      case 22: 
        voteHolder = new VoteHolder();
        // Types 20 and 22 share the vote layout, and the stored type keeps one from reusing the
        // other's row.
        voteHolder.viewType = message.getType();
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_vote, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_vote, null);
        }
        voteHolder.deadlineView = (TextView)view.findViewById(R.id.vote_deadline);
        voteHolder.iconView = (ImageView)view.findViewById(R.id.vote_imageview);
        voteHolder.titleView = (TextView)view.findViewById(R.id.vote_title);
        voteHolder.container = (LinearLayout)view.findViewById(R.id.chat_vote_ll);
        voteHolder.container.setOnClickListener(this);
        voteHolder.container.setOnLongClickListener(this);
        voteHolder.container.setOnLongClickListener(this);
        view.setTag(voteHolder);
        break;
      case 21: 
        voipHolder = new VoipHolder();
        voipHolder.viewType = 21;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_voip, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_voip, null);
        }
        voipHolder.container = (LinearLayout)view.findViewById(R.id.voip_ll);
        voipHolder.contentView = (TextView)view.findViewById(R.id.content);
        voipHolder.icon = (ImageView)view.findViewById(R.id.icon);
        voipHolder.container.setOnLongClickListener(this);
        voipHolder.container.setOnClickListener(this);
        view.setTag(voipHolder);
        break;
      case 24: 
        locationHolder = new LocationHolder();
        locationHolder.viewType = 24;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_location, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_location, null);
        }
        locationHolder.rootLayout = (RelativeLayout)view.findViewById(R.id.location_rl);
        locationHolder.image = (AsyImageView)view.findViewById(R.id.img);
        locationHolder.contentView = (TextView)view.findViewById(R.id.content_textview);
        locationHolder.titleView = (TextView)view.findViewById(R.id.title_textview);
        locationHolder.rootLayout.setOnLongClickListener(this);
        locationHolder.rootLayout.setOnClickListener(this);
        view.setTag(locationHolder);
        break;
      default: 
        plainTextHolder = new PlainTextHolder();
        // Unknown types and type 6 share the text layout but record viewType 6, so a row of an
        // unlisted type never matches a stored holder type and is inflated each time.
        plainTextHolder.viewType = 6;
        if (message.isDownloaded()) {
          view = LayoutInflater.from(context).inflate(R.layout.chat_me_text, null);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.chat_other_text, null);
        }
        plainTextHolder.contentView = (TextView)view.findViewById(R.id.content);
        plainTextHolder.contentView.setOnLongClickListener(this);
        view.setTag(plainTextHolder);
        break;
      }
      // Reads the holder back from the tag set by whichever case ran.
      holder = (ViewHolder)view.getTag();
      if (holder.viewType != 4)
      {
        // Only own rows have a spinner and a warn button, and only others' rows have a name view,
        // so each of these fields stays null on the other side.
        if (message.isDownloaded())
        {
          holder.isMine = true;
          holder.loadingView = (ProgressBar)view.findViewById(R.id.loading);
          holder.warnButton = (ImageButton)view.findViewById(R.id.warn);
        }
        else
        {
          holder.nameView = (TextView)view.findViewById(R.id.name);
          holder.isMine = false;
        }
        holder.selectedContainer = view.findViewById(R.id.chat_selected_view);
        holder.selectedContainer.setOnClickListener(this);
        holder.checkView = (ImageView)view.findViewById(R.id.chat_selected);
        holder.avatarView = (HeadPortraitView)view.findViewById(R.id.head_imageview);
        holder.avatarView.setClickable(true);
        holder.avatarView.setBorderWidth(1);
        // Avatar gestures. A long press on someone else's message, when the activity allows
        // mentions and the user is not deleted, inserts a mention of the sender, or opens the
        // mention picker when the flag is true. A click opens the sender's profile. The sender is
        // the getFileSize value of the row in the avatar's tag.
        GestureHelper.attach(holder.avatarView, new GestureHelper.GestureListener()
        {
          @Override
          public void onLongPress(View paramAnonymousView, boolean paramAnonymousBoolean)
          {
            if (!message.isDownloaded() && ((ChatActivity)context).canMention())
            {
              Integer tag = (Integer)paramAnonymousView.getTag(R.id.tag_first);
              UserInfo info = ModelManager.getInstance().getUserModel().findUserInfo(messages.get(tag.intValue()).getFileSize(), userInfo -> {});
              if (!info.isDeleted())
              {
                if (!paramAnonymousBoolean)
                {
                  ChatTarget target = MessageUtils.buildUserEntry(info);
                  ((ChatActivity)context).insertMention(target.name, target.gid);
                }
                else
                {
                  ((ChatActivity)context).openMentionPicker();
                }
              }
            }
          }
          
          @Override
          public void onClick(View paramAnonymousView)
          {
            Integer tag = (Integer)paramAnonymousView.getTag(R.id.tag_first);
            ActivityLauncher.startUserInfo(context, messages.get(tag.intValue()).getFileSize(), 4, 0L);
          }
          
          @Override
          public int getMode()
          {
            return 1;
          }
          
          @Override
          public void onDoubleTap(View paramAnonymousView) {}
        });
        // The receipt view is looked up only for types that supportsReceipt accepts.
        if (supportsReceipt(holder.viewType))
        {
          holder.receiptView = (TextView)view.findViewById(R.id.receipt);
          holder.receiptView.setOnClickListener(this);
        }
      }
    }
    else
    {
      view = paramView;
    }
    // The position tag on the root lets the select-mode reuse test recognise this row on a later
    // call.
    view.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    if (holder.viewType == 4)
    {
      tipHolder = (TipHolder)holder;
      // Tip rows: count 1 shows the title between the two lines, count 0 shows the formatted
      // timestamp, and any other count shows the title, made clickable when the tip carries an
      // item.
      if (message.getMediaData().getCount() == 1)
      {
        tipHolder.leftLine.setVisibility(0);
        tipHolder.rightLine.setVisibility(0);
        tipHolder.nameView.setText(message.getMediaData().getTitle());
      }
      else
      {
        tipHolder.leftLine.setVisibility(8);
        tipHolder.rightLine.setVisibility(8);
        if (message.getMediaData().getCount() == 0)
        {
          tipHolder.nameView.setText(TimeFormatter.formatChatTime(message.getTimestamp()));
        }
        else
        {
          TipInfo tipInfo = message.getMediaData();
          if (tipInfo.getItem() != null)
          {
            SpannableStringBuilder builder = new SpannableStringBuilder(tipInfo.getTitle());
            new TextFormatter().applyTipLinks(context, tipInfo.getTitle(), builder, tipInfo.getItem());
            tipHolder.nameView.setText(builder);
            tipHolder.nameView.setMovementMethod(LinkMovementMethod.getInstance());
          }
          else
          {
            tipHolder.nameView.setText(tipInfo.getTitle());
            // A recycled tip may still have the link movement method from a linked tip, so it is
            // cleared for plain text.
            tipHolder.nameView.setMovementMethod(null);
          }
        }
      }
    }
    else
    {
      bindViewHolder(holder, paramInt, message);
      if (selectMode)
      {
        View postView = view;
        ViewHolder postHolder = holder;
        // The selection overlay covers the whole row once its height is known
        view.post(() -> {
          int height = postView.getHeight();
          postHolder.selectedContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, height));
        });
      }
    }
    // The root id becomes the row's getLastUpdate value cast to int, which keeps only its low 32
    // bits.
    view.setId((int)messages.get(paramInt).getLastUpdate());
    return view;
  }
  
  private void bindViewHolder(ViewHolder paramViewHolder, int paramInt, MessageItem paramMessageItem)
  {
    // The sender is looked up by getFileSize, the same value used for the avatar and the profile
    // link.
    ChatTarget localChatTarget = MessageUtils.buildUserEntry(ModelManager.getInstance().getUserModel().findUserInfo(paramMessageItem.getFileSize(), info -> {}));
    if (paramViewHolder.isMine)
    {
      // State 1 shows the spinner. State 2 shows the warn button, tagged with the position so
      // onClick can resend. Any other state hides both.
      switch (paramMessageItem.getState())
      {
      case 1: 
        paramViewHolder.warnButton.setVisibility(8);
        paramViewHolder.loadingView.setVisibility(0);
        break;
      case 2: 
        paramViewHolder.warnButton.setVisibility(0);
        paramViewHolder.warnButton.setOnClickListener(this);
        paramViewHolder.warnButton.setTag(R.id.tag_first, Integer.valueOf(paramInt));
        paramViewHolder.loadingView.setVisibility(8);
        break;
      default: 
        paramViewHolder.warnButton.setVisibility(8);
        paramViewHolder.loadingView.setVisibility(8);
        break;
      }
    }
    else if (ChatActivity.isGroupChat)
    {
      // In group chats the sender's name is shown. For a sender whose gid isOtherEnt accepts, a
      // "·" and the display name are appended and highlighted.
      paramViewHolder.nameView.setVisibility(0);
      if (UserInfo.isOtherEnt(localChatTarget.gid)) {
        paramViewHolder.nameView.setText(AppCommonUtils.highlightSuffix(localChatTarget.name, "\u00b7" + paramMessageItem.getSenderDisplayName()));
      } else {
        paramViewHolder.nameView.setText(localChatTarget.name);
      }
    }
    else
    {
      paramViewHolder.nameView.setVisibility(8);
    }
    // The checkbox and the overlay follow select mode on every bind, since the view may come from
    // a row bound before the mode changed.
    paramViewHolder.checkView.setVisibility(selectMode ? 0 : 8);
    paramViewHolder.selectedContainer.setVisibility(selectMode ? 0 : 8);
    ImageLoader.getInstance().loadAvatar(paramViewHolder.avatarView, paramMessageItem.getFileSize());
    paramViewHolder.avatarView.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    paramViewHolder.selectedContainer.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    if (selectMode)
    {
      // In own-only mode, rows that are not previewable get the disabled box, and onClick refuses
      // to toggle them. Other rows show whether their getLastUpdate key is selected.
      if (ownOnlySelect && !messages.get(paramInt).isPreviewable()) {
        paramViewHolder.checkView.setImageBitmap(checkboxDisabledBitmap);
      } else {
        paramViewHolder.checkView.setImageBitmap(selectedIds.contains(Long.valueOf(paramMessageItem.getLastUpdate())) ? checkboxCheckedBitmap : checkboxBitmap);
      }
    }
    if (supportsReceipt(paramViewHolder.viewType))
    {
      // An invisible receipt keeps its space (visibility 4), and a missing one is removed (8). On
      // others' messages it reads read when the offset is above 0, the receipt prompt for media
      // types, or nothing. On own messages, 0 remaining shows all-read in groups or read
      // otherwise, in grey; else unread when getPosition is 1, or the remaining count, in blue.
      if (paramMessageItem.isReceiptInvisible())
      {
        paramViewHolder.receiptView.setVisibility(4);
      }
      else if (!paramMessageItem.hasReceipt())
      {
        paramViewHolder.receiptView.setVisibility(8);
      }
      else
      {
        paramViewHolder.receiptView.setVisibility(0);
        if (!paramMessageItem.isDownloaded())
        {
          paramViewHolder.receiptView.setText(paramMessageItem.getOffset() > 0 ? ResourceUtils.getString(R.string.read, new Object[0])
              : paramMessageItem.isMediaType() ? ResourceUtils.getString(R.string.receipt_msg, new Object[0]) : "");
        }
        else if (paramMessageItem.getRemaining() == 0)
        {
          paramViewHolder.receiptView.setText(ResourceUtils.getString(ChatActivity.isGroupChat ? R.string.all_read : R.string.read, new Object[0]));
          paramViewHolder.receiptView.setTextColor(ContextCompat.getColor(context, R.color.text_gary));
        }
        else
        {
          paramViewHolder.receiptView.setText(paramMessageItem.getPosition() == 1 ? ResourceUtils.getString(R.string.unread, new Object[0])
              : ResourceUtils.getString(R.string.fs_is_unread, Integer.valueOf(paramMessageItem.getRemaining())));
          paramViewHolder.receiptView.setTextColor(ContextCompat.getColor(context, R.color.font_blue));
        }
      }
      paramViewHolder.receiptView.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    }
    // Dispatches to the per-type binder. Each cast relies on getView having created the matching
    // holder kind for that type.
    switch (paramMessageItem.getType())
    {
    case 0: 
      textHolder = ((TextHolder)paramViewHolder);
      bindTextHolder(textHolder, paramInt, paramMessageItem);
      break;
    case 1: 
      imageHolder = ((ImageHolder)paramViewHolder);
      bindImageHolder(imageHolder, paramInt, paramMessageItem);
      break;
    case 2: 
      fileHolder = ((FileHolder)paramViewHolder);
      bindFileHolder(fileHolder, paramInt, paramMessageItem);
      break;
    case 3: 
      voiceHolder = ((VoiceHolder)paramViewHolder);
      bindVoiceHolder(voiceHolder, paramInt, paramMessageItem);
      break;
    case 4: 
      break;
    case 5: 
      textImageHolder = ((TextImageHolder)paramViewHolder);
      bindTextImageHolder(textImageHolder, paramInt, paramMessageItem);
      break;
    case 6: 
      plainTextHolder = ((PlainTextHolder)paramViewHolder);
      bindPlainTextHolder(plainTextHolder, paramInt, paramMessageItem);
      break;
    case 7: 
      referenceHolder = ((ReferenceHolder)paramViewHolder);
      bindReferenceHolder(referenceHolder, paramInt, paramMessageItem);
      break;
    case 8: 
      recordHolder = ((RecordHolder)paramViewHolder);
      bindRecordHolder(recordHolder, paramInt, paramMessageItem);
      break;
    case 9: 
      videoHolder = ((VideoHolder)paramViewHolder);
      bindVideoHolder(videoHolder, paramInt, paramMessageItem);
      break;
    case 20: 
      voteHolder = ((VoteHolder)paramViewHolder);
      bindVoteHolder(voteHolder, paramInt, paramMessageItem);
      break;
    case 21: 
      voipHolder = ((VoipHolder)paramViewHolder);
      bindVoipHolder(voipHolder, paramInt, paramMessageItem);
      break;
    case 22: 
      voteHolder = ((VoteHolder)paramViewHolder);
      bindVoteIconHolder(voteHolder, paramInt, paramMessageItem);
      break;
    case 24: 
      locationHolder = ((LocationHolder)paramViewHolder);
      bindLocationHolder(locationHolder, paramInt, paramMessageItem);
      break;
    default: 
      plainTextHolder = ((PlainTextHolder)paramViewHolder);
      bindPlainTextHolder(plainTextHolder, paramInt, paramMessageItem);
      break;
    }
  }
  
  /**
   * Sets 1.2 line spacing, the chat font size in pixels and link handling, then formats the
   * section together with the message paths.
   */
  private void bindTextView(TextView paramTextView, ResultSection paramResultSection, List<String> paramList, boolean paramBoolean)
  {
    paramTextView.setLineSpacing(0.0F, 1.2F);
    paramTextView.setTextSize(0, textSize);
    paramTextView.setMovementMethod(LinkMovementMethod.getInstance());
    paramTextView.setText(new TextFormatter().format(context, paramResultSection, paramList));
  }
  
  private void bindTextHolder(TextHolder paramTextHolder, int paramInt, MessageItem paramMessageItem)
  {
    bindTextView(paramTextHolder.contentView, paramMessageItem.getFirstPart(), paramMessageItem.getPaths(), paramMessageItem.isDownloaded());
    paramTextHolder.contentView.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    // Attaching the shared listener enables double tap to preview.
    GestureHelper.attach(paramTextHolder.contentView, gestureListener);
  }
  
  private void bindReferenceHolder(ReferenceHolder paramReferenceHolder, int paramInt, MessageItem paramMessageItem)
  {
    // ReferenceHolder extends TextHolder, so the reply text binds like a text message before the
    // quoted part is added.
    bindTextHolder((TextHolder)paramReferenceHolder, paramInt, paramMessageItem);
    paramReferenceHolder.container.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    paramReferenceHolder.contentImage.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    paramReferenceHolder.contentImage.setLineSpacing(0.0F, 1.2F);
    paramReferenceHolder.contentImage.setTextSize(0, textSize - 2.0F);
    paramReferenceHolder.contentImage.setMovementMethod(LinkMovementMethod.getInstance());
    // The quote reads: an opening quotation mark, the sender, a space, the send time, a line
    // break, then the quoted content. It is drawn 2 px smaller than the body, and a click on it
    // jumps to the original through onClick.
    String text = "\u201c" + paramMessageItem.getLinkInfo().getSenderName() + " " + TimeFormatter.formatChatTime(paramMessageItem.getLinkInfo().getSendTime()) + "\n" + paramMessageItem.getLinkInfo().getContent();
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    new TextFormatter().applyReferenceStyle(context, text, builder);
    paramReferenceHolder.contentImage.setText(builder);
  }
  
  private void bindImageHolder(ImageHolder paramImageHolder, int paramInt, MessageItem paramMessageItem)
  {
    paramImageHolder.image.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    // The size comes from the image's stored width and height; if either computed side is 0, a 100
    // dp square is used instead.
    Point point = ImageUtils.getChatImageSize(paramMessageItem.getImageInfo().getWidth(), paramMessageItem.getImageInfo().getHeight());
    RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams)paramImageHolder.image.getLayoutParams();
    localLayoutParams1.width = point.x;
    localLayoutParams1.height = point.y;
    if ((point.x == 0) || (point.y == 0)) {
      localLayoutParams1.width = localLayoutParams1.height = AppCommonUtils.dpToPx(context, 100.0F);
    }
    // Stickers (isEmotion) get an 8 dp margin, on the right for own rows and on the left for
    // others' rows.
    if (paramMessageItem.getImageInfo().isEmotion())
    {
      RelativeLayout.LayoutParams localLayoutParams2 = (RelativeLayout.LayoutParams)paramImageHolder.image.getLayoutParams();
      localLayoutParams2.height = localLayoutParams1.height;
      localLayoutParams2.width = localLayoutParams1.width;
      int margin = AppCommonUtils.dpToPx(context, 8.0F);
      localLayoutParams2.setMargins(paramMessageItem.isDownloaded() ? 0 : margin, 0, !paramMessageItem.isDownloaded() ? 0 : margin, 0);
      paramImageHolder.image.setLayoutParams(localLayoutParams2);
    }
    else
    {
      paramImageHolder.image.setLayoutParams(localLayoutParams1);
    }
    paramImageHolder.imageWrapper.setLayoutParams(localLayoutParams1);
    // The progress wrapper shows only while the state is pending, fed with the key and the upload
    // percent that updateProgress stores.
    if (paramMessageItem.getState() == MessageInfo.MsgState.MSG_PENDING.getValue())
    {
      paramImageHolder.imageWrapper.setVisibility(0);
      paramImageHolder.imageWrapper.showProgress(paramMessageItem.getDownloadedBytes(), paramMessageItem.getImageInfo().getProgress());
    }
    else
    {
      paramImageHolder.imageWrapper.setVisibility(8);
    }
    paramImageHolder.uploadTextView.setVisibility(8);
    ImageLoader.getInstance().loadImage(paramImageHolder.image, paramMessageItem.getImageInfo().getPath(), paramMessageItem.getImageInfo().getFileId(), ImageLoader.Flag.CHAT);
  }
  
  private void bindFileHolder(FileHolder paramFileHolder, int paramInt, MessageItem paramMessageItem)
  {
    paramFileHolder.sizeView.setText(AppCommonUtils.formatFileSize(paramMessageItem.getFileInfo().getSize()));
    paramFileHolder.nameView2.setText(paramMessageItem.getFileInfo().getName());
    paramFileHolder.container.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    // The progress area is hidden with INVISIBLE (4), so the row keeps its height.
    paramFileHolder.progressLayout.setVisibility(4);
    // When the state is not 1 and nothing is downloading, a status word shows: not in server,
    // failed, not downloaded, nothing for own files, downloaded when the file exists, else
    // nothing. Otherwise the chart and the percent are shown, for example 42%.
    if (paramMessageItem.getState() != 1 && !paramMessageItem.getFileInfo().isDownloading())
    {
      UIFileInfo.State state = paramMessageItem.getFileInfo().getState();
      String text = UIFileInfo.State.NOT_IN_SERVER == state
          ? ResourceUtils.getString(R.string.not_exist, new Object[0])
          : UIFileInfo.State.FAILED == state
          ? ResourceUtils.getString(R.string.failed_to_download, new Object[0])
          : UIFileInfo.State.PENDING == state ? ResourceUtils.getString(R.string.undownload, new Object[0])
          : paramMessageItem.isDownloaded() ? ""
          : UIFileInfo.State.EXITS == state ? ResourceUtils.getString(R.string.downloaded, new Object[0])
          : "";
      paramFileHolder.suffixView.setText(text);
    }
    else
    {
      paramFileHolder.progressLayout.setVisibility(0);
      paramFileHolder.progressChart.setPercent(paramMessageItem.getFileInfo().getProgress());
      paramFileHolder.suffixView.setText(paramMessageItem.getFileInfo().getProgress() + "%");
    }
    // The icon is chosen from the suffix of the file name.
    Drawable drawable = context.getResources().getDrawable(FileIconHelper.getIconRes(FileUtils.getSuffix(paramMessageItem.getFileInfo().getName())).intValue());
    paramFileHolder.iconView.setImageDrawable(drawable);
  }
  
  private void bindVoiceHolder(VoiceHolder paramVoiceHolder, int paramInt, MessageItem paramMessageItem)
  {
    paramVoiceHolder.voiceLayout.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    // The unread dot and the voice icon are kept on the layout's tags so onClick can hand them to
    // playVoice; the dot is kept only for unread messages.
    if (!paramMessageItem.isRead()) {
      paramVoiceHolder.voiceLayout.setTag(R.id.tag_second, paramVoiceHolder.unreadView);
    }
    paramVoiceHolder.voiceLayout.setTag(R.id.tag_third, paramVoiceHolder.voiceIcon);
    // Shows the duration followed by two apostrophes, for example 8''.
    paramVoiceHolder.durationView.setText(paramMessageItem.getAudioInfo().getDuration() + "''");
    // Own messages always count as played.
    paramVoiceHolder.setPlayed(paramMessageItem.isRead() || paramMessageItem.isDownloaded());
    ViewGroup.LayoutParams layoutParams = paramVoiceHolder.voiceLayout.getLayoutParams();
    // Worked example: a 1080 px screen and 50 dp taken as 150 px give a cap of 648. A 1 s message
    // gives log 0, so width 150; 8 s gives 498 × ln8/ln60, about 252, so 402; 60 s or more reaches
    // 648. A duration of 0 is treated as 1.
    int i = paramMessageItem.getAudioInfo().getDuration();
    int j = AppCommonUtils.getScreenWidth(context);
    int k = AppCommonUtils.dpToPx(context, 50.0F);
    j = j * 3 / 5;
    // Bubble width grows logarithmically with the duration, up to 3/5 of the screen
    layoutParams.width = Math.min(j, (int)((j - k) * (Math.log(Math.max(1, i)) / Math.log(60.0D))) + k);
    layoutParams.height = AppCommonUtils.dpToPx(context, 44.0F);
    paramVoiceHolder.voiceLayout.setLayoutParams(layoutParams);
  }
  
  /**
   * Binds three text parts; the first is bold and 2 sp larger when isOriginal, and a part with an
   * empty title is hidden. Up to two images follow, each hidden when its path is null and
   * otherwise sized like chat images, with a 100 dp fallback.
   */
  public void bindTextImageHolder(TextImageHolder paramTextImageHolder, int paramInt, MessageItem paramMessageItem)
  {
    bindTextView(paramTextImageHolder.contentView1, paramMessageItem.getFirstPart(), paramMessageItem.getPaths(), paramMessageItem.isDownloaded());
    bindTextView(paramTextImageHolder.contentView2, paramMessageItem.getPart(1), paramMessageItem.getPaths(), paramMessageItem.isDownloaded());
    bindTextView(paramTextImageHolder.contentView3, paramMessageItem.getPart(2), paramMessageItem.getPaths(), paramMessageItem.isDownloaded());
    paramTextImageHolder.contentView1.getPaint().setFakeBoldText(paramMessageItem.isOriginal());
    paramTextImageHolder.contentView1.setTextSize(0, paramMessageItem.isOriginal() ? textSize + AppCommonUtils.spToPx(context, 2.0F) : textSize);
    paramTextImageHolder.contentView1.setVisibility(StringUtils.isEmpty(paramMessageItem.getFirstPart().getTitle()) ? 8 : 0);
    paramTextImageHolder.contentView2.setVisibility(StringUtils.isEmpty(paramMessageItem.getPart(1).getTitle()) ? 8 : 0);
    paramTextImageHolder.contentView3.setVisibility(StringUtils.isEmpty(paramMessageItem.getPart(2).getTitle()) ? 8 : 0);
    paramTextImageHolder.contentView1.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    paramTextImageHolder.contentView2.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    paramTextImageHolder.contentView3.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    paramTextImageHolder.container.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    GestureHelper.attach(paramTextImageHolder.container, gestureListener);
    GestureHelper.attach(paramTextImageHolder.contentView1, gestureListener);
    GestureHelper.attach(paramTextImageHolder.contentView2, gestureListener);
    GestureHelper.attach(paramTextImageHolder.contentView3, gestureListener);
    if (paramMessageItem.getImageInfoAt(0).getPath() != null)
    {
      paramTextImageHolder.image1.setVisibility(0);
      paramTextImageHolder.image1.setTag(R.id.tag_first, Integer.valueOf(paramInt));
      ImageLoader.getInstance().loadImage(paramTextImageHolder.image1, paramMessageItem.getImageInfo().getPath(), paramMessageItem.getImageInfo().getFileId(), ImageLoader.Flag.CHAT);
      Point point = ImageUtils.getChatImageSize(paramMessageItem.getImageInfo().getWidth(), paramMessageItem.getImageInfo().getHeight());
      ViewGroup.LayoutParams layoutParams = paramTextImageHolder.image1.getLayoutParams();
      layoutParams.width = point.x;
      layoutParams.height = point.y;
      if ((point.x == 0) || (point.y == 0)) {
        layoutParams.width = layoutParams.height = AppCommonUtils.dpToPx(context, 100.0F);
      }
      paramTextImageHolder.image1.setLayoutParams(layoutParams);
    }
    else
    {
      paramTextImageHolder.image1.setVisibility(8);
    }
    if (paramMessageItem.getImageInfoAt(1).getPath() != null)
    {
      paramTextImageHolder.image2.setVisibility(0);
      paramTextImageHolder.image2.setTag(R.id.tag_first, Integer.valueOf(paramInt));
      // The second image uses its own path and its own file id.
      ImageLoader.getInstance().loadImage(paramTextImageHolder.image2, paramMessageItem.getImageInfoAt(1).getPath(), paramMessageItem.getImageInfoAt(1).getFileId(), ImageLoader.Flag.CHAT);
      Point point = ImageUtils.getChatImageSize(paramMessageItem.getImageInfoAt(1).getWidth(), paramMessageItem.getImageInfoAt(1).getHeight());
      ViewGroup.LayoutParams layoutParams = paramTextImageHolder.image2.getLayoutParams();
      layoutParams.width = point.x;
      layoutParams.height = point.y;
      if ((point.x == 0) || (point.y == 0)) {
        layoutParams.width = layoutParams.height = AppCommonUtils.dpToPx(context, 100.0F);
      }
      paramTextImageHolder.image2.setLayoutParams(layoutParams);
    }
    else
    {
      paramTextImageHolder.image2.setVisibility(8);
    }
  }
  
  /**
   * Used for type 6 and unknown types: it shows the first part's title, formatted like text but
   * without the double-tap listener.
   */
  public void bindPlainTextHolder(PlainTextHolder paramPlainTextHolder, int paramInt, MessageItem paramMessageItem)
  {
    bindTextView(paramPlainTextHolder.contentView, paramMessageItem.getFirstPart(), paramMessageItem.getPaths(), paramMessageItem.isDownloaded());
    paramPlainTextHolder.contentView.setTag(R.id.tag_first, Integer.valueOf(paramInt));
  }
  
  /**
   * A record card: the title at chat size and the content styled by applyRecordStyle, both read
   * from getLocationInfo.
   */
  public void bindRecordHolder(RecordHolder paramRecordHolder, int paramInt, MessageItem paramMessageItem)
  {
    paramRecordHolder.titleView.setText(paramMessageItem.getLocationInfo().getTitle());
    paramRecordHolder.titleView.setLineSpacing(0.0F, 1.2F);
    paramRecordHolder.titleView.setTextSize(0, textSize);
    SpannableStringBuilder builder = new SpannableStringBuilder(paramMessageItem.getLocationInfo().getContent());
    new TextFormatter().applyRecordStyle(context, paramMessageItem.getLocationInfo().getContent(), builder);
    paramRecordHolder.textView.setText(builder);
    paramRecordHolder.container.setTag(R.id.tag_first, Integer.valueOf(paramInt));
  }
  
  /**
   * The thumbnail and its container share the size derived from the video dimensions, with a 160
   * dp square when either side is 0.
   */
  public void bindVideoHolder(VideoHolder paramVideoHolder, int paramInt, MessageItem paramMessageItem)
  {
    paramVideoHolder.videoImage.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    paramVideoHolder.cancelButton.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    ImageLoader.getInstance().loadVideoThumbnail(paramVideoHolder.videoImage, paramMessageItem.getVideoInfo().getPath(), ImageLoader.Flag.CHAT);
    Point point = ImageUtils.getChatVideoSize(paramMessageItem.getVideoInfo().getWidth(), paramMessageItem.getVideoInfo().getHeight());
    ViewGroup.LayoutParams layoutParams = paramVideoHolder.videoImage.getLayoutParams();
    layoutParams.width = point.x;
    layoutParams.height = point.y;
    if ((point.x == 0) || (point.y == 0)) {
      layoutParams.width = layoutParams.height = AppCommonUtils.dpToPx(context, 160.0F);
    }
    paramVideoHolder.videoImage.setLayoutParams(layoutParams);
    paramVideoHolder.imageWrapper.setLayoutParams(layoutParams);
    ViewGroup.LayoutParams layoutParams1 = paramVideoHolder.contentLayout.getLayoutParams();
    layoutParams1.width = point.x;
    layoutParams1.height = point.y;
    if ((point.x == 0) || (point.y == 0)) {
      layoutParams1.width = layoutParams1.height = AppCommonUtils.dpToPx(context, 160.0F);
    }
    paramVideoHolder.contentLayout.setLayoutParams(layoutParams1);
    paramVideoHolder.sizeView.setText(AppCommonUtils.formatFileSize(paramMessageItem.getVideoInfo().getSize()));
    paramVideoHolder.timeView.setText(AppCommonUtils.formatDuration(paramMessageItem.getVideoInfo().getDuration()));
    // The play icon shows unless the state is 1 or the video is downloading; in those cases the
    // sector progress shows the percent instead.
    if (paramMessageItem.getState() != 1 && !paramMessageItem.getVideoInfo().isDownloading())
    {
      paramVideoHolder.iconView.setVisibility(0);
      paramVideoHolder.progressView.setVisibility(8);
    }
    else
    {
      paramVideoHolder.iconView.setVisibility(8);
      int progress = paramMessageItem.getVideoInfo().getProgress();
      paramVideoHolder.progressView.setVisibility(0);
      paramVideoHolder.progressView.setPercent(progress);
    }
    // The cancel button stays hidden. loadingView exists only on own rows, hence the null check.
    paramVideoHolder.cancelButton.setVisibility(8);
    if (paramVideoHolder.loadingView != null) {
      paramVideoHolder.loadingView.setVisibility(8);
    }
  }
  
  /**
   * The deadline is multiplied by 1000 before formatChatTime, the function that takes millisecond
   * message timestamps elsewhere, so the stored value is in seconds.
   */
  public void bindVoteHolder(VoteHolder paramVoteHolder, int paramInt, MessageItem paramMessageItem)
  {
    paramVoteHolder.container.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    paramVoteHolder.iconView.setImageResource(R.drawable.a400_028);
    paramVoteHolder.titleView.setText(paramMessageItem.getVoteInfo().getTitle());
    paramVoteHolder.deadlineView.setText(ResourceUtils.getString(R.string.fs_deadline_is, TimeFormatter.formatChatTime(paramMessageItem.getVoteInfo().getDeadline() * 1000L)));
  }
  
  /**
   * Vote result rows (type 22): status 1 selects one icon and any other status selects the second;
   * the title and summary come from the result.
   */
  public void bindVoteIconHolder(VoteHolder paramVoteHolder, int paramInt, MessageItem paramMessageItem)
  {
    VoteResultInfo voteResult = paramMessageItem.getVoteResult();
    paramVoteHolder.container.setTag(R.id.tag_first, Integer.valueOf(paramInt));
    int icon;
    switch (voteResult.getStatus())
    {
    case 1: 
      icon = R.drawable.a400_003;
      break;
    default: 
      icon = R.drawable.a400_018;
      break;
    }
    paramVoteHolder.iconView.setImageResource(icon);
    paramVoteHolder.titleView.setText(voteResult.getTitle());
    paramVoteHolder.deadlineView.setText(voteResult.getSummary());
  }
  
  /**
   * The icon depends on isVideoCall, and the text is the first part's title.
   */
  public void bindVoipHolder(VoipHolder paramVoipHolder, int paramInt, MessageItem paramMessageItem)
  {
    paramVoipHolder.contentView.setText(paramMessageItem.getFirstPart().getTitle());
    paramVoipHolder.icon.setImageDrawable(ContextCompat.getDrawable(context,
        paramMessageItem.isVideoCall() ? R.drawable.a12300_031 : R.drawable.a12300_041));
    paramVoipHolder.container.setTag(R.id.tag_first, Integer.valueOf(paramInt));
  }
  
  /**
   * Shows the point's title and subtitle and loads its map image by label; the root layout carries
   * the position for clicks.
   */
  public void bindLocationHolder(LocationHolder paramLocationHolder, int paramInt, MessageItem paramMessageItem)
  {
    MapPoint location = paramMessageItem.getMentionInfo();
    paramLocationHolder.titleView.setText(location.getTitle());
    paramLocationHolder.contentView.setText(location.getSubtitle());
    ImageLoader.getInstance().loadLocationImage(paramLocationHolder.image, location.getLabel(), ImageLoader.Flag.CHAT);
    paramLocationHolder.rootLayout.setTag(R.id.tag_first, Integer.valueOf(paramInt));
  }
  
  /**
   * Builds the menu in a fixed order from what the message allows. Delete and More are always
   * present. The message is looked up again on click because the list may have changed while the
   * dialog was open.
   */
  @Override
  public boolean onLongClick(View paramView)
  {
    final Integer tag = (Integer)paramView.getTag(R.id.tag_first);
    paramView.getId();
    // Ignored while another menu is open. The flag clears only when the dialog reports an item, a
    // tap outside included.
    if (tag != null && !longClickBlocked)
    {
      longClickBlocked = true;
      // The row object is kept so the click handler can find it again by identity after rows have
      // moved.
      final MessageItem target = messages.get(tag.intValue());
      List<String> arrayList = new ArrayList<>();
      if (((ChatActivity)context).canAddSticker(messages.get(tag.intValue()))) {
        arrayList.add(addToStickersLabel);
      }
      if (messages.get(tag).isPreviewable() && ((ChatActivity)context).canCreateTask()) {
        arrayList.add(createTaskLabel);
      }
      if (messages.get(tag.intValue()).getType() == 0 || messages.get(tag.intValue()).getType() == 7) {
        arrayList.add(copyLabel);
      }
      if (messages.get(tag.intValue()).getState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
        arrayList.add(resendLabel);
      }
      if (!messages.get(tag).isDeleted())
      {
        if (messages.get(tag.intValue()).getType() == 3) {
          // Voice rows offer the opposite of the current playback route.
          arrayList.add(ModelManager.getInstance().getSettingModel().isEarpieceMode() ? speakerLabel : earpieceLabel);
        }
        if (messages.get(tag).canRepost()) {
          arrayList.add(repostLabel);
        }
        if (messages.get(tag).isResumable()) {
          arrayList.add(favoriteLabel);
        }
        if (messages.get(tag).isRecentDownload()) {
          arrayList.add(recallLabel);
        }
        if (messages.get(tag).canReply()) {
          arrayList.add(replyLabel);
        }
      }
      arrayList.add(deleteLabel);
      arrayList.add(moreLabel);
      final ListDialog localListDialog = new ListDialog(context, arrayList);
      localListDialog.setItemClickListener((ListDialog.ItemClickListener) item -> {
        longClickBlocked = false;
        // The "/out_side" value only clears the flag. Any other item dismisses the dialog and is
        // dispatched, resend through resendMessage and the rest through onMessageMenuClick, unless
        // the row was removed meanwhile.
        if (!item.equals("/out_side"))
        {
          localListDialog.dismiss();
          int pos = messages.indexOf(target);
          if (pos != -1)
          {
            if (item.equals(resendLabel)) {
              ((ChatActivity)context).resendMessage(pos);
            } else {
              ((ChatActivity)context).onMessageMenuClick(messages.get(pos), item);
            }
          }
        }
      });
      ((ChatActivity)context).postToUi(() -> localListDialog.show());
    }
    // The long press is always consumed, even when it was ignored.
    return true;
  }
  
  /**
   * Returns a copy of the selection, empty outside select mode.
   */
  public ArrayList<Long> getSelectedIds()
  {
    ArrayList<Long> localArrayList = new ArrayList<>();
    if (selectedIds != null) {
      localArrayList.addAll(selectedIds);
    }
    return localArrayList;
  }
  
  /**
   * Character count of a message found by its getLastUpdate key: the summed lengths of the titles
   * of parts 0 to 2, with null titles counting 0. A key that is not found gives 0.
   */
  private int getTextLength(long paramLong)
  {
    int length = 0;
    int index = ContentViewBinder.indexOfMessageByUid(messages, paramLong);
    if (index != -1)
    {
      MessageItem localMessageItem = messages.get(index);
      for (int i = 0; i < 3; i++)
      {
        if (localMessageItem.getPart(i).getTitle() != null) {
          length += localMessageItem.getPart(i).getTitle().length();
        }
      }
    }
    return length;
  }
  
  // At most 100 messages, and unless own-only selection at most 4000 characters in total
  public void selectMessage(long paramLong)
  {
    // The count limit is checked before the length is computed, and both limits show the same
    // hint. Example: with 3900 characters selected, a 200-character message gives 4100 > 4000 and
    // is refused. The first accepted selection tells the activity that selection is active.
    if (selectedIds.size() >= 100)
    {
      ((BaseActivity)context).showHint(ResourceUtils.getString(R.string.msg_selection_reach_limit, new Object[0]), false);
    }
    else
    {
      int length = getTextLength(paramLong);
      if (!ownOnlySelect && selectedCharCount + length > 4000)
      {
        ((BaseActivity)context).showHint(ResourceUtils.getString(R.string.msg_selection_reach_limit, new Object[0]), false);
      }
      else
      {
        if (selectedIds.size() == 0) {
          ((ChatActivity)context).setSelectionActive(true);
        }
        selectedCharCount += length;
        selectedIds.add(paramLong);
      }
    }
  }
  
  public void unselectMessage(long paramLong)
  {
    // Subtracts the length before removing the key; removing the last key tells the activity that
    // selection is no longer active.
    selectedCharCount -= getTextLength(paramLong);
    selectedIds.remove(paramLong);
    if (selectedIds.size() == 0) {
      ((ChatActivity)context).setSelectionActive(false);
    }
  }
  
  /**
   * Plays a row's audio, using the kept unread dot and icon when a view is given; with a null view
   * there is no icon to animate. For an unread incoming message, completion chains to
   * playNextVoice. The row is then marked read and the listener receives action 0 for it.
   */
  private void playVoice(View paramView, int paramInt)
  {
    ImageView localImageView;
    if (paramView != null)
    {
      ImageView unreadView = (ImageView)paramView.getTag(R.id.tag_second);
      if (unreadView != null) {
        unreadView.setVisibility(8);
      }
      localImageView = (ImageView)paramView.getTag(R.id.tag_third);
    }
    else
    {
      localImageView = null;
    }
    if (ChatActivity.voicePlayer != null && messages != null && messages.get(paramInt) != null)
    {
      ChatActivity.voicePlayer.play(messages.get(paramInt).getAudioInfo().getPath(), localImageView, messages.get(paramInt).isDownloaded());
      ChatActivity.voicePlayer.setOnCompletion(!messages.get(paramInt).isRead() && !messages.get(paramInt).isDownloaded() ? (() -> {
        playNextVoice(paramInt);
        LogUtils.info("play next");
      }) : null);
      messages.get(paramInt).setRead(true);
      actionListener.onAction(paramInt, 0, null);
    }
  }
  
  // Plays the next unread incoming voice message after the given position
  private void playNextVoice(int paramInt)
  {
    // Recursive scan: a row that does not match moves the search to the next one, ending at the
    // end of the list. When the target is on screen its voice layout is passed so its dot and icon
    // update; otherwise null is passed.
    int next = paramInt + 1;
    if (next < getCount())
    {
      if (messages.get(next).getType() == 3 && !messages.get(next).isDownloaded() && !messages.get(next).isRead())
      {
        int first = ((ChatActivity)context).getListView().getFirstVisiblePosition();
        // getChildAt counts only on-screen children, so the child index is the position minus the
        // first visible position.
        playVoice(next >= first && next <= ((ChatActivity)context).getListView().getLastVisiblePosition()
            ? ((ChatActivity)context).getListView().getChildAt(next - first).findViewById(R.id.chat_voice_rl) : null, next);
      }
      else
      {
        playNextVoice(next);
      }
    }
  }
  
  @Override
  public void onClick(View paramView)
  {
    // Every handled view carries its row position in R.id.tag_first, and the view id tells which
    // part was tapped. The images pass index 0 or 1 with the view; most other parts pass index 0
    // and no view.
    Integer tag = (Integer)paramView.getTag(R.id.tag_first);
    switch (paramView.getId())
    {
    case R.id.chat_file_ll: 
      if (actionListener != null) {
        actionListener.onAction(tag, 0, null);
      }
      break;
    case R.id.chat_record_ll: 
      if (actionListener != null) {
        actionListener.onAction(tag, 0, null);
      }
      break;
    case R.id.chat_selected_view: 
      // Toggles the key and redraws the sibling checkbox at once, without a full refresh; a
      // refused selection leaves the box unchecked.
      if (selectMode && (!ownOnlySelect || messages.get(tag).isPreviewable()))
      {
        long l = messages.get(tag).getLastUpdate();
        if (selectedIds.contains(l)) {
          unselectMessage(l);
        } else {
          selectMessage(l);
        }
        ((ImageView)((ViewGroup)paramView.getParent()).findViewById(R.id.chat_selected))
            .setImageBitmap(selectedIds.contains(Long.valueOf(l)) ? checkboxCheckedBitmap : checkboxBitmap);
      }
      break;
    case R.id.chat_voice_rl: 
      playVoice(paramView, tag.intValue());
      break;
    case R.id.chat_vote_ll: 
      if (actionListener != null) {
        actionListener.onAction(tag, 0, null);
      }
      break;
    case R.id.head_imageview: 
      ActivityLauncher.startUserInfo(context, messages.get(tag.intValue()).getFileSize(), 4, 0L);
      break;
    case R.id.img: 
      if (actionListener != null) {
        actionListener.onAction(tag, 0, paramView);
      }
      break;
    case R.id.img1: 
      if (actionListener != null) {
        actionListener.onAction(tag, 1, paramView);
      }
      break;
    case R.id.location_rl: 
      if (actionListener != null) {
        actionListener.onAction(tag, 0, null);
      }
      break;
    case R.id.receipt: 
      // Receipt details open only for own messages.
      if (messages.get(tag).isDownloaded()) {
        ActivityLauncher.startReceiptDetail(context, messages.get(tag.intValue()).getFileName(), messages.get(tag.intValue()).getDownloadedBytes());
      }
      break;
    // Jumps to the quoted message by its session id and message id.
    case R.id.reference_content: 
      ((ChatActivity)context).jumpToMessage(messages.get(tag.intValue()).getLinkInfo().getSessionId(), messages.get(tag.intValue()).getLinkInfo().getMessageId());
      break;
    case R.id.video_img: 
      if (actionListener != null) {
        actionListener.onAction(tag, 0, null);
      }
      break;
    case R.id.voip_ll: 
      if (actionListener != null) {
        actionListener.onAction(tag, 0, null);
      }
      break;
    // The warn button on a failed own message resends it.
    case R.id.warn: 
      ((ChatActivity)context).resendMessage(tag.intValue());
      break;
    default: 
      break;
    }
  }
  
  /**
   * Location row: the map image, a title and a subtitle; the root layout takes the clicks.
   */
  class LocationHolder
    extends ChatAdapter.ViewHolder
  {
    RelativeLayout rootLayout;
    AsyImageView image;
    TextView titleView;
    TextView contentView;
    
    LocationHolder()
    {
      super();
    }
  }
  
  /**
   * Extends TextHolder; bindVoipHolder uses the inherited contentView plus its own icon and
   * container.
   */
  class VoipHolder
    extends ChatAdapter.TextHolder
  {
    ImageView icon;
    LinearLayout container;
    
    VoipHolder()
    {
      super();
    }
  }
  
  /**
   * Shared by vote rows (type 20) and vote-result rows (type 22).
   */
  class VoteHolder
    extends ChatAdapter.ViewHolder
  {
    ImageView iconView;
    TextView titleView;
    TextView deadlineView;
    LinearLayout container;
    
    VoteHolder()
    {
      super();
    }
  }
  
  /**
   * Video row parts: thumbnail, container, size and duration text, sector progress, play icon and
   * cancel button.
   */
  class VideoHolder
    extends ChatAdapter.ViewHolder
  {
    RelativeLayout contentLayout;
    AsyImageButton videoImage;
    FrameLayout imageWrapper;
    TextView sizeView;
    TextView timeView;
    SectorProgressView progressView;
    ImageView iconView;
    ImageButton cancelButton;
    
    VideoHolder()
    {
      super();
    }
  }
  
  /**
   * Holder for type 6 and unknown types; it is a separate class so the cast in bindViewHolder's
   * default branch matches the holder made in getView's default branch.
   */
  class PlainTextHolder
    extends ChatAdapter.TextHolder
  {
    PlainTextHolder()
    {
      super();
    }
  }
  
  class RecordHolder
    extends ChatAdapter.ViewHolder
  {
    TextView titleView;
    TextView textView;
    LinearLayout container;
    
    RecordHolder()
    {
      super();
    }
  }
  
  /**
   * Tip and divider row: the text plus the two side lines shown only for count 1.
   */
  class TipHolder
    extends ChatAdapter.ViewHolder
  {
    View leftLine;
    View rightLine;
    
    TipHolder()
    {
      super();
    }
  }
  
  /**
   * Mixed rows: three text parts and up to two images inside one container.
   */
  class TextImageHolder
    extends ChatAdapter.ViewHolder
  {
    AsyImageView image1;
    AsyImageView image2;
    TextView contentView1;
    TextView contentView2;
    TextView contentView3;
    LinearLayout container;
    
    TextImageHolder()
    {
      super();
    }
  }
  
  class VoiceHolder
    extends ChatAdapter.ViewHolder
  {
    ImageView unreadView;
    TextView durationView;
    ImageView voiceIcon;
    RelativeLayout voiceLayout;
    boolean played;
    
    VoiceHolder()
    {
      super();
    }
    
    /**
     * Stores the flag, hides the unread dot when true and shows it when false.
     */
    public void setPlayed(boolean paramBoolean)
    {
      played = paramBoolean;
      unreadView.setVisibility(paramBoolean ? 8 : 0);
    }
  }
  
  /**
   * File row: icon, name, size, status or percent text, and the progress chart with its layout.
   */
  class FileHolder
    extends ChatAdapter.ViewHolder
  {
    ImageView iconView;
    TextView nameView2;
    TextView sizeView;
    TextView suffixView;
    LinearLayout container;
    BarChart progressChart;
    RelativeLayout progressLayout;
    
    FileHolder()
    {
      super();
    }
  }
  
  /**
   * Image row: the image, an upload label kept hidden, and the progress wrapper.
   */
  class ImageHolder
    extends ChatAdapter.ViewHolder
  {
    AsyImageView image;
    TextView uploadTextView;
    CircleWrapper imageWrapper;
    
    ImageHolder()
    {
      super();
    }
  }
  
  /**
   * Reply row: the body text from TextHolder plus the quoted block and its container.
   */
  class ReferenceHolder
    extends ChatAdapter.TextHolder
  {
    ColorTextView contentImage;
    LinearLayout container;
    
    ReferenceHolder()
    {
      super();
    }
  }
  
  class TextHolder
    extends ChatAdapter.ViewHolder
  {
    TextView contentView;
    
    TextHolder()
    {
      super();
    }
  }
  
  /**
   * Base holder with the parts every non-tip row has. getView compares isMine and viewType to
   * decide whether a recycled view can be reused.
   */
  public class ViewHolder
  {
    public boolean isMine;
    public int viewType;
    HeadPortraitView avatarView;
    TextView nameView;
    ImageButton warnButton;
    ProgressBar loadingView;
    ImageView checkView;
    View selectedContainer;
    TextView receiptView;
    
    public ViewHolder() {}
  }
  
  /**
   * Callback for row actions: the row position, a sub-index (0, or 1 for the second image) and the
   * tapped view or null.
   */
  public interface ChatActionListener
  {
    void onAction(int paramInt1, int paramInt2, View paramView);
  }
}
