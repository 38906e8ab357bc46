/*
 * Feeds a RecyclerView with chat rows. Each MessageItem in a shared list becomes one of several
 * holder kinds, chosen by its type and by a side bit taken from isDownloaded(). Type-4 rows act as
 * dividers. The insert, append, prepend, replace and remove methods edit that list in place and
 * send the matching notifyItem calls. They keep dividers so that a new one starts once a message
 * comes more than 300000 ms (five minutes) after the current group's start. Bubble holders are
 * filled through bindCommon; link, helper and email cards have their own bind methods. Most taps
 * and long presses reach onClick and onLongClick, which read the message from the view's
 * tag_first. They then toggle selection in select mode, or forward to ChatActivity2 and the
 * MessageActionListener.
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
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.DetailField;
import im.xinda.youdu.item.MapPoint;
import im.xinda.youdu.item.MessageExtraInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.ProfileInfo;
import im.xinda.youdu.item.ResultRow;
import im.xinda.youdu.item.ResultSection;
import im.xinda.youdu.item.ShareInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity2;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.ContentViewBinder;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.ui.widget.AsyRoundedImageView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/*
 * 聊天消息的Adapter
 */
public class ChatAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Cast to ChatActivity2 or BaseActivity on the menu, selection, voice, avatar and resend
     * paths, so it has to be that activity and not a plain Context.
     */
    private Context context;
    /**
     * Held by reference and changed in place: dividers and new rows go straight into the caller's
     * list, so it must be mutable.
     */
    private List<MessageItem> messages;
    /**
     * Keys built by toSelectKey for the selected rows. It is a fresh set while select mode is on
     * and null otherwise, so isSelected, selectMessage, deselectMessage and getSelectedIds only
     * work in select mode.
     */
    private HashSet<Long> selectedKeys;
    /**
     * Running sum of countTextLength over the selected rows. selectMessage refuses a row that
     * would take it past 4000, unless single select is on.
     */
    private int selectedTextLength;
    private boolean selectMode;
    /**
     * With single select on, only rows whose isInlinePreviewable() is true can be toggled; the
     * rest show uncheckableBitmap.
     */
    private boolean singleSelect;

    private MessageActionListener listener;

    /**
     * Timestamp of the divider at the top of the list. addFirst compares each prepended message
     * against it.
     */
    private long firstTime;
    /**
     * Timestamp of the newest divider, not of the newest message. appendMessage and
     * rebuildTimeline measure the five-minute gap from the start of the current group. For
     * example, with a group starting at 0 and messages at 120000, 240000 and 360000, only the last
     * one gets a divider, since 360000 - 0 > 300000.
     */
    private long lastTime;

    /**
     * Read only by getItemViewType; while it is false, the side flag there reduces to
     * isDownloaded().
     */
    private boolean unreadOnly = false;

    /**
     * Chat font size in pixels: every setTextSize call that uses it passes COMPLEX_UNIT_PX.
     */
    private float textSize;
    private int hintColor = 0;
    private boolean darkMode = false;
    /**
     * When on, bindReceipt hides the receipt on every row whose isDownloaded() is false.
     */
    private boolean readMode = false;

    /**
     * Checkbox images are taken once in the constructor. The drawables must be BitmapDrawable, or
     * the cast there throws ClassCastException.
     */
    private Bitmap checkBitmap;
    private Bitmap checkedBitmap;

    /**
     * Static guard so that a second long press does not stack another menu. onLongClick sets it,
     * the dialog's item callback clears it, and the constructor resets it.
     */
    public static boolean menuShowing;
    private Bitmap uncheckableBitmap;
    public static boolean selectionLocked;

    /**
     * Menu labels. onLongClick puts these strings into the dialog. The chosen string is handed to
     * ChatActivity2.handleMessageAction as it is, except resendLabel, which is matched here.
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
    public static String addStickerLabel;

    static {
        // The labels are read once when the class loads; initLabels is public and can be called
        // again to reload them.
        initLabels();
    }

    /**
     * Returns true for every type except 4, 6, 20, 21 and 22. onCreateViewHolder looks up the
     * receipt view only for these types, and bindCommon calls bindReceipt only for them, so the
     * two tests must stay in step.
     */
    public static boolean isBubbleType(int type) {
        return type != 6 && type != 4 &&
                type != 21 && type != 22 &&
                type != 20;
    }

    public static void initLabels(){
        copyLabel = ResourceUtils.getString(R.string.copy);
        favoriteLabel = ResourceUtils.getString(R.string.favorit);
        repostLabel = ResourceUtils.getString(R.string.repost);

        earpieceLabel = ResourceUtils.getString(R.string.play_with_earpices);
        speakerLabel = ResourceUtils.getString(R.string.play_with_speaker);
        deleteLabel = ResourceUtils.getString(R.string.delete);
        resendLabel = ResourceUtils.getString(R.string.resend);
        moreLabel = ResourceUtils.getString(R.string.more);
        replyLabel = ResourceUtils.getString(R.string.reply);
        recallLabel = ResourceUtils.getString(R.string.recall);
        createTaskLabel = ResourceUtils.getString(R.string.create_task);
        addStickerLabel = ResourceUtils.getString(R.string.add_to_stickers);
    }

    /**
     * Resets the static menu flags and starts outside select mode. It also adds divider rows to
     * the given list right away, so the caller's list gains type-4 rows before anything is drawn.
     */
    public ChatAdapter2(Context context, List<MessageItem> messages){
        this.context = context;
        this.messages = messages;

        menuShowing = false;
        selectionLocked = false;
        setSelectMode(false, false);

        rebuildTimeline(this.messages);
        // The size comes from the font-size setting in the setting model, converted by
        // MessageUtils.
        textSize = MessageUtils.getChatFontSize(AppContext.instance.getModelManager().getSettingModel().getFontSize());

        checkBitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.checkbox)).getBitmap();
        checkedBitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.checkbox_click)).getBitmap();
        uncheckableBitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.checkbox_off_ban)).getBitmap();

        hintColor = ContextCompat.getColor(context, R.color.chat_hint);
    }

    /**
     * Types that keep their own first-part text; isHiddenType reports membership in this list.
     */
    private static int[] knownTypes = {0, 1, 5, 6, 2, 3, 9, 8, 7, 4, 20, 22, 21, 24};

    /**
     * Linear scan over knownTypes: 0 gives true, while 17, which is not listed, gives false.
     */
    private boolean isHiddenType(int type) {
        boolean result = false;
        for (int i = 0; i < knownTypes.length; i++) {
            if (knownTypes[i] == type) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void setHintColor(int hintColor) {
        this.hintColor = hintColor;
    }

    public void setDarkMode(boolean dark) {
        this.darkMode = dark;
    }

    public void setReadMode(boolean readMode) {
        this.readMode = readMode;
    }

    /**
     * For any type outside knownTypes, the card types 17, 18, 19 and 23 among them, this
     * overwrites the first part's title with MessageUtils.buildErrorText(message). It is called
     * from getItemViewType, so the title is replaced before the row is bound.
     */
    private void applyAvatar(MessageItem message) {
        if (!isHiddenType(message.getType())) {
            message.getFirstPart().setTitle(MessageUtils.buildErrorText(message));
        }
    }

    /**
     * Entering select mode always starts from an empty selection and a zero text length; leaving
     * it drops the set to null. No rows are notified here, so bound rows keep their old check
     * views until they are rebound.
     */
    public void setSelectMode(boolean selectMode, boolean singleSelect) {
        this.selectMode = selectMode;
        this.singleSelect = singleSelect;
        if (selectMode)
        {
            selectedKeys = new HashSet<>();
            selectedTextLength = 0;
        }
        else
            selectedKeys = null;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public boolean isSingleSelect() {
        // singleSelect only counts while select mode is on.
        return isSelectMode() && singleSelect;
    }

    /**
     * Bounds-checked lookup: a null list, or a negative or too large position, gives null instead
     * of throwing.
     */
    public MessageItem getMessage(int position) {
        if (messages == null || position < 0 || position >= messages.size())
            return null;

        return messages.get(position);
    }

    @Override
    //实例化Holder
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view = null;
        // viewType packs the message type times two plus a side bit, as built by getItemViewType.
        // For example, 7 gives type 3 on the right and 6 gives type 3 on the left.
        int type = viewType / 2;
        boolean right = viewType % 2 == 1;
        switch (type) {
            case 0:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_text : R.layout.chat_other_text, parent, false);
                holder = new TextHolder(view, right);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_image : R.layout.chat_other_image, parent, false);
                holder = new ImageHolder(view, right);
                break;
            case 2:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_file : R.layout.chat_other_file, parent, false);
                holder = new FileHolder(view, right);
                break;
            case 3:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_voice : R.layout.chat_other_voice, parent, false);
                holder = new VoiceHolder(view, right);
                break;
            // Dividers use one layout whatever the side bit says, so the side flag insertDivider
            // sets on them has no effect here.
            case 4:
                view = LayoutInflater.from(context).inflate(R.layout.chat_tip, parent, false);
                holder = new TipHolder(view);
                break;
            case 5:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_text_image : R.layout.chat_other_text_image, parent, false);
                holder = new TextImageHolder(view, right);
                break;
            case 7:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_text_reference : R.layout.chat_other_text_reference, parent, false);
                holder = new ReferenceHolder(view, right);
                break;
            case 8:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_record : R.layout.chat_other_record, parent, false);
                holder = new RecordHolder(view, right);
                break;
            case 9:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_video : R.layout.chat_other_video, parent, false);
                holder = new VideoHolder(view, right);
                break;
            // Card types 17, 18, 19 and 23 ignore the side bit and are not BaseHolder, so they
            // carry their own check view and background logic.
            case 17:
                view = LayoutInflater.from(context).inflate(R.layout.chat_app_multi_link, parent, false);
                holder = new MultiLinkHolder(view);
                break;
            case 18:
                view = LayoutInflater.from(context).inflate(R.layout.chat_app_single_link, parent, false);
                holder = new SingleLinkHolder(view);
                break;
            case 19:
                view = LayoutInflater.from(context).inflate(R.layout.chat_helper, parent, false);
                holder = new HelperHolder(view);
                break;
            // Types 20 and 22 share one holder; bindCommon then chooses bindVote or bindVoteByType
            // by type.
            case 20:
            case 22:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_vote : R.layout.chat_other_vote, parent, false);
                holder = new VoteHolder(view, right);
                break;
            case 21:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_voip : R.layout.chat_other_voip, parent, false);
                holder = new VoipHolder(view, right);
                break;
            case 23:
                view = LayoutInflater.from(context).inflate(R.layout.email_msg_item, parent, false);
                holder = new EmailHolder(view);
                break;
            case 24:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_location : R.layout.chat_other_location, parent, false);
                holder = new LocationHolder(view, right);
                break;
            // Unlisted types, 6 among them, reuse the text layout through OtherHolder, which
            // bindOther fills from the first part.
            default:
                view = LayoutInflater.from(context).inflate(right ? R.layout.chat_me_text : R.layout.chat_other_text, parent, false);
                holder = new OtherHolder(view, right);
        }

        // Only bubble types get receiptText; for the others it stays null, which is why bindCommon
        // guards bindReceipt with the same isBubbleType test.
        if (holder instanceof BaseHolder && isBubbleType(type)) {
            BaseHolder baseHolder = (BaseHolder)holder;
            baseHolder.receiptText = (TextView)view.findViewById(R.id.receipt);
            baseHolder.receiptText.setOnClickListener(this);
        }

        return holder;
    }

    /**
     * Shared part of the side-aware bubbles. Right-hand layouts supply loading and warnButton, and
     * left-hand ones supply nameText; the other set stays null. bindCommon relies on this by
     * picking its branch from isDownloaded(), the same flag that chose the side.
     */
    public abstract class BaseHolder extends RecyclerView.ViewHolder {
        View root;
        HeadPortraitView avatar;
        TextView nameText;
        /**
         * The last background state applied. Recycled holders keep it, so setChecked can skip work
         * when nothing changed.
         */
        private boolean checked = false;
        ImageView checkView;
        ProgressBar loading;
        ImageButton warnButton;
        boolean isMine;
        TextView receiptText;

        public BaseHolder(View itemView, boolean isMine) {
            super(itemView);

            this.root = itemView;
            this.isMine = isMine;

            if(isMine){
                loading = (ProgressBar)itemView.findViewById(R.id.loading);
                warnButton = (ImageButton)itemView.findViewById(R.id.warn);
            }else{
                nameText = (TextView)itemView.findViewById(R.id.name);
            }
            avatar=(HeadPortraitView) itemView.findViewById(R.id.head_imageview);
            avatar.setClickable(true);
            avatar.setBorderWidth(1);
            checkView=(ImageView) itemView.findViewById(R.id.chat_selected);
        }

        /**
         * The XOR is true only when the new value differs, so applyBackground runs on a switch
         * between modes and not on every bind. A fresh holder starts unchecked and keeps its
         * layout's background until it is first checked.
         */
        public void setChecked(boolean checked) {
            if (this.checked ^ checked) {
                this.checked = checked;
                applyBackground(checked);
            }
        }

        /**
         * Each bubble swaps its background between a selector drawable when unchecked and a fixed
         * drawable when checked.
         */
        abstract void applyBackground(boolean checked);
    }

    //时间
    class TipHolder extends RecyclerView.ViewHolder {
        /**
         * Divider row. It shows either a formatted time or a titled notice, and the two side lines
         * appear only when the media count is 1.
         */
        TextView tipText;
        View leftLine;
        View rightLine;

        public TipHolder(View itemView) {
            super(itemView);
            tipText = (TextView) itemView.findViewById(R.id.chat_tip_textview);
            leftLine = itemView.findViewById(R.id.chat_tip_left_line);
            rightLine = itemView.findViewById(R.id.chat_tip_right_line);
        }
    }

    //普通文本
    class TextHolder extends BaseHolder {
        /**
         * Text bubble. The content view gets click, long click and linkTouchListener, whose only
         * action is opening the single-message preview on a double tap.
         */
        TextView contentText;

        public TextHolder(View itemView, boolean isMine) {
            super(itemView, isMine);
            //消息内容
            contentText = (TextView) itemView.findViewById(R.id.content);
            contentText.setOnClickListener(ChatAdapter2.this);
            contentText.setOnLongClickListener(ChatAdapter2.this);
            GestureHelper.bindActionListener(contentText, linkTouchListener);
        }

        @Override
        void applyBackground(boolean checked) {
            contentText.setBackgroundResource(isMine ?
                    (checked ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me) :
                    (checked ? R.drawable.left_chat_bg : R.drawable.selector_chat_other)
            );
            // While checked, links stop reacting to touch and the double-tap listener is removed;
            // both come back when unchecked.
            contentText.setMovementMethod(checked ? null : LinkMovementMethod.getInstance());
            GestureHelper.bindActionListener(contentText, !checked ? linkTouchListener : null);
        }
    }

    class OtherHolder extends TextHolder {

        /**
         * Same as TextHolder; the separate class is what bindCommon's default branch casts to.
         */
        public OtherHolder(View itemView, boolean isMine) {
            super(itemView, isMine);
        }
    }

    //引用文本
    class ReferenceHolder extends TextHolder {
        /**
         * Quote bubble. Tapping referenceText outside select mode asks ChatActivity2 to open the
         * quoted message by its session id and message id.
         */
        ColorTextView referenceText;
        LinearLayout contentLayout;

        public ReferenceHolder(View itemView, boolean isMine) {
            super(itemView, isMine);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.content_ll);
            referenceText = (ColorTextView)itemView.findViewById(R.id.reference_content);
            contentText.setOnLongClickListener(ChatAdapter2.this);
            contentLayout.setOnLongClickListener(ChatAdapter2.this);
            referenceText.setOnLongClickListener(ChatAdapter2.this);
            referenceText.setOnClickListener(ChatAdapter2.this);
        }

        @Override
        void applyBackground(boolean checked) {
            contentLayout.setBackgroundResource(isMine ?
                    (checked ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me) :
                    (checked ? R.drawable.left_chat_bg : R.drawable.selector_chat_other)
            );

            // Only the link movement is switched here; the gesture listener bound by TextHolder is
            // left as it is.
            contentText.setMovementMethod(checked ? null : LinkMovementMethod.getInstance());
        }
    }

    // voip
    class VoipHolder extends TextHolder {
        /**
         * Call bubble built on the text layout. Taps go to voipLayout; the text view is made inert
         * by removing the gesture listener and click handling that TextHolder set.
         */
        LinearLayout voipLayout;
        ImageView icon;

        public VoipHolder(View itemView, boolean isMine) {
            super(itemView, isMine);

            voipLayout = (LinearLayout) itemView.findViewById(R.id.voip_ll);
            icon = (ImageView) itemView.findViewById(R.id.icon);

            //重置链接点击事件
            GestureHelper.bindActionListener(contentText, null);
            contentText.setClickable(false);
            contentText.setLongClickable(false);

            voipLayout.setOnLongClickListener(ChatAdapter2.this);
            voipLayout.setOnClickListener(ChatAdapter2.this);
        }
        @Override
        void applyBackground(boolean checked) {
            voipLayout.setBackgroundResource(isMine ?
                    (checked ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me) :
                    (checked ? R.drawable.left_chat_bg : R.drawable.selector_chat_other)
            );
        }
    }

    //文本加图片
    class TextImageHolder extends BaseHolder {
        /**
         * Up to three text parts and two images in one bubble. Every part forwards to the adapter:
         * images reach onClick with ids img or img1, and the text views fall through its switch.
         */
        AsyImageView image1;
        AsyImageView image2;
        TextView content1;
        TextView content2;
        TextView content3;
        LinearLayout textImageLayout;

        public TextImageHolder(View itemView, boolean isMine) {
            super(itemView, isMine);

            image1 = (AsyImageView) itemView.findViewById(R.id.img);
            image2 = (AsyImageView) itemView.findViewById(R.id.img1);
            content1 = (TextView) itemView.findViewById(R.id.content);
            content2 = (TextView) itemView.findViewById(R.id.content1);
            content3 = (TextView) itemView.findViewById(R.id.content2);
            textImageLayout = (LinearLayout) itemView.findViewById(R.id.text_image_ll);

            image1.setOnClickListener(ChatAdapter2.this);
            image1.setOnLongClickListener(ChatAdapter2.this);
            image2.setOnClickListener(ChatAdapter2.this);
            image2.setOnLongClickListener(ChatAdapter2.this);

            content1.setOnLongClickListener(ChatAdapter2.this);
            content1.setOnClickListener(ChatAdapter2.this);
            content2.setOnLongClickListener(ChatAdapter2.this);
            content2.setOnClickListener(ChatAdapter2.this);
            content3.setOnLongClickListener(ChatAdapter2.this);
            content3.setOnClickListener(ChatAdapter2.this);

            //消息内容
            textImageLayout.setOnClickListener(ChatAdapter2.this);
            textImageLayout.setOnLongClickListener(ChatAdapter2.this);
        }

        @Override
        void applyBackground(boolean checked) {
            textImageLayout.setBackgroundResource(isMine ?
                    (checked ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me) :
                    (checked ? R.drawable.left_chat_bg : R.drawable.selector_chat_other)
            );
            content1.setMovementMethod(checked ? null : LinkMovementMethod.getInstance());
            content2.setMovementMethod(checked ? null : LinkMovementMethod.getInstance());
            content3.setMovementMethod(checked ? null : LinkMovementMethod.getInstance());
        }
    }

    //单张图片
    class ImageHolder extends BaseHolder {
        /**
         * Single picture with a progress overlay, imageWrapper. Its id img makes onClick pass
         * target 0 and the view itself to the listener.
         */
        AsyRoundedImageView image;
        TextView uploadText;
        CircleWrapper imageWrapper;

        public ImageHolder(View itemView, boolean isMine) {
            super(itemView, isMine);
            image = (AsyRoundedImageView) itemView.findViewById(R.id.img);
            uploadText = (TextView) itemView.findViewById(R.id.upload_textview);
            imageWrapper = (CircleWrapper) itemView.findViewById(R.id.img_warpper);

            image.setBorderWidth(1);
            image.setBorderColor(ContextCompat.getColor(ChatAdapter2.this.context, R.color.black_10));
            image.setCornerRadius(24);

            image.setOnClickListener(ChatAdapter2.this);
            image.setOnLongClickListener(ChatAdapter2.this);
        }
        /**
         * Empty: picture bubbles keep the same background in select mode. The video and location
         * holders do the same.
         */
        @Override
        void applyBackground(boolean checked) {
        }
    }

    //语音
    class VoiceHolder extends BaseHolder {
        /**
         * Voice bubble whose width grows with the clip length; see bindVoice.
         */
        TextView lengthText;
        ImageView unreadIcon;
        ImageView voiceIcon;
        RelativeLayout voiceLayout;
        boolean unread;

        public VoiceHolder(View itemView, boolean isMine) {
            super(itemView, isMine);

            lengthText = (TextView) itemView.findViewById(R.id.chat_voice_len_textview);
            unreadIcon = (ImageView) itemView.findViewById(R.id.chat_voice_unread);
            voiceIcon = (ImageView) itemView.findViewById(R.id.chat_voice_iamgeview);
            voiceLayout = (RelativeLayout) itemView.findViewById(R.id.chat_voice_rl);

            voiceLayout.setOnClickListener(ChatAdapter2.this);
            voiceLayout.setOnLongClickListener(ChatAdapter2.this);
        }
        @Override
        void applyBackground(boolean checked) {
            voiceLayout.setBackgroundResource(isMine ?
                    (checked ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me) :
                    (checked ? R.drawable.left_chat_bg : R.drawable.selector_chat_other)
            );
        }
        /**
         * Passing true hides unreadIcon and false shows it. bindVoice passes isRead() ||
         * isDownloaded(), so the icon appears only on unread left-hand clips.
         */
        public void setUnread(boolean read) {
            this.unread = read;
            unreadIcon.setVisibility(unread ? View.GONE : View.VISIBLE);
        }
    }

    //文件
    class FileHolder extends BaseHolder {
        /**
         * File bubble with a name, a size, an icon chosen by extension, and a bar chart that shows
         * progress while a transfer runs.
         */
        private ImageView fileIcon;
        private TextView fileName;
        private TextView fileSize;
        private BarChart progressChart;
        private TextView fileSuffix;
        private LinearLayout fileLayout;

        private RelativeLayout progressLayout;

        public FileHolder(View itemView, boolean isMine) {
            super(itemView, isMine);

            fileIcon = (ImageView) itemView.findViewById(R.id.file_imageview);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            fileSize = (TextView) itemView.findViewById(R.id.file_size);
            progressChart = (BarChart) itemView.findViewById(R.id.chat_file_barchart);
            progressLayout = (RelativeLayout) itemView.findViewById(R.id.progressRl);
            fileSuffix = (TextView) itemView.findViewById(R.id.file_suffix);
            fileLayout = (LinearLayout) itemView.findViewById(R.id.chat_file_ll);

            // The chart gets its two colored entries once per holder; bindFile later only changes
            // the percent.
            List<Pair<Integer, Long>> data = new ArrayList<>();
            data.add(new Pair<>(Color.rgb(60, 186, 54), 1l));
            data.add(new Pair<>(Color.rgb(204, 204, 204), 0l));
            progressChart.setData(data);

            fileLayout.setOnClickListener(ChatAdapter2.this);
            fileLayout.setOnLongClickListener(ChatAdapter2.this);
        }
        @Override
        void applyBackground(boolean checked) {
            fileLayout.setBackgroundResource(isMine ?
                    (checked ? R.drawable.right_chat_doc_bg : R.drawable.selector_chat_me_file) :
                    (checked ? R.drawable.left_chat_doc_bg : R.drawable.selector_chat_other_file)
            );
        }
    }

    //记录
    class RecordHolder extends BaseHolder{
        /**
         * Record bubble: a title plus content with links; taps go through recordLayout.
         */
        TextView recordText;
        LinearLayout recordLayout;
        TextView recordTitle;

        public RecordHolder(View itemView, boolean isMine) {
            super(itemView, isMine);

            recordText=(TextView) itemView.findViewById(R.id.record_textview);
            recordLayout=(LinearLayout) itemView.findViewById(R.id.chat_record_ll);
            recordTitle=(TextView) itemView.findViewById(R.id.record_title);

            recordLayout.setOnClickListener(ChatAdapter2.this);
            recordLayout.setOnLongClickListener(ChatAdapter2.this);
        }

        @Override
        void applyBackground(boolean checked) {
            recordLayout.setBackgroundResource(isMine ?
                    (checked ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me) :
                    (checked ? R.drawable.left_chat_bg : R.drawable.selector_chat_other)
            );
        }
    }

    //视频
    class VideoHolder extends BaseHolder {
        /**
         * Video thumbnail with a sector progress view. The cancel button is wired to onClick, but
         * bindVideo always hides it.
         */
        RelativeLayout contentLayout;
        TextView timeText;
        TextView sizeText;
        ImageView icon;
        ImageButton cancelButton;
        AsyRoundedImageView videoImage;
        SectorProgressView progressView;

        public VideoHolder(View itemView, boolean isMine) {
            super(itemView, isMine);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.video_content_rl);
            videoImage = (AsyRoundedImageView) itemView.findViewById(R.id.video_img);
            timeText = (TextView) itemView.findViewById(R.id.video_time);
            sizeText = (TextView) itemView.findViewById(R.id.video_size);
            progressView = (SectorProgressView) itemView.findViewById(R.id.sector_chart);
            //贴边图片
            videoImage.setBorderWidth(1);
            videoImage.setBorderColor(ContextCompat.getColor(ChatAdapter2.this.context, R.color.black_10));
            videoImage.setCornerRadius(24);

            progressView.setBorderColor(Color.rgb(230, 255, 255));
            progressView.setProgressBarColor(Color.argb(230, 255, 255, 255));
            // Border and bar widths are given in dp and converted to pixels for the current
            // screen.
            progressView.setBorder(AppCommonUtils.dpToPx(ChatAdapter2.this.context, 1.5f));
            progressView.setProgressBarWidth(AppCommonUtils.dpToPx(ChatAdapter2.this.context, 3f));
            progressView.setTextColor(Color.WHITE);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            cancelButton = (ImageButton) itemView.findViewById(R.id.cancel);

            cancelButton.setOnClickListener(ChatAdapter2.this);
            videoImage.setOnClickListener(ChatAdapter2.this);
            videoImage.setOnLongClickListener(ChatAdapter2.this);
        }
        @Override
        void applyBackground(boolean checked) {
        }
    }


    //投票
    class VoteHolder extends BaseHolder {
        /**
         * Vote bubble used by types 20 and 22.
         */
        TextView deadlineText;
        ImageView image;
        TextView titleText;
        LinearLayout voteLayout;

        public VoteHolder(View itemView, boolean isMine) {
            super(itemView, isMine);
            deadlineText = (TextView)itemView.findViewById(R.id.vote_deadline);
            image = (ImageView)itemView.findViewById(R.id.vote_imageview);
            titleText = (TextView)itemView.findViewById(R.id.vote_title);
            voteLayout = (LinearLayout)itemView.findViewById(R.id.chat_vote_ll);

            voteLayout.setOnClickListener(ChatAdapter2.this);
            voteLayout.setOnLongClickListener(ChatAdapter2.this);
            voteLayout.setOnLongClickListener(ChatAdapter2.this);
        }
        @Override
        void applyBackground(boolean checked) {
            voteLayout.setBackgroundResource(isMine ?
                    (checked ? R.drawable.right_chat_bg : R.drawable.seletor_chat_me) :
                    (checked ? R.drawable.left_chat_bg : R.drawable.selector_chat_other)
            );
        }
    }

    //邮件
    class EmailHolder extends RecyclerView.ViewHolder {
        /**
         * Email card, not a BaseHolder. bindEmail wires its clicks and check view itself, and
         * applyBackground swaps between a card selector and a bordered round shape.
         */
        ImageView checkView;
        View mainLayout;
        LinearLayout allLayout;
        TextView titleText;
        TextView contentText;
        TextView timeText;

        public EmailHolder(View itemView) {
            super(itemView);

            checkView = (ImageView)itemView.findViewById(R.id.chat_selected);
            mainLayout = itemView.findViewById(R.id.main_ll);
            allLayout = (LinearLayout)itemView.findViewById(R.id.email_all);
            titleText = (TextView)itemView.findViewById(R.id.email_title_textview);
            contentText = (TextView)itemView.findViewById(R.id.email_content_textview);
            timeText = (TextView)itemView.findViewById(R.id.email_time_textview);
        }

        public void applyBackground(boolean checked) {
            allLayout.setBackgroundResource(checked ?
                    R.drawable.shape_white_border_card_round : R.drawable.selector_white_card
            );
        }
    }

    //多链接消息
    class MultiLinkHolder extends RecyclerView.ViewHolder {
        /**
         * Link-list card with one header and seven physical slots. Logical index 0 is the header:
         * headerLayout when the first item has an image, headerRow otherwise. Index itemCount-1 is
         * always items[6], and the indexes in between map to items[index-1]. For example,
         * itemCount 4 shows the header, items[0], items[1] and items[6].
         */
        private View root;
        private LinearLayout contentLayout;
        private ImageView checkView;

        private RelativeLayout headerLayout;
        private AsyImageView headerImage;
        private TextView headerTitle;

        private LinearLayout headerRow;
        private TextView headerTitleAlt;
        private TextView headerSummary;

        /**
         * items[6] is kept for the last entry and is never hidden by setItemCount.
         */
        private LinearLayout[] items = new LinearLayout[7];
        private AsyImageView[] itemImages = new AsyImageView[7];
        private TextView[] itemTexts = new TextView[7];

        /**
         * Set by setHeader; getItemView and getItemTitle read it to choose between the two header
         * variants.
         */
        private boolean headerOnTop;
        private int itemCount;

        public MultiLinkHolder(View itemView) {
            super(itemView);
            root = itemView;
            contentLayout = (LinearLayout)itemView.findViewById(R.id.chat_multi_link_content_ll);
            checkView = (ImageView)itemView.findViewById(R.id.chat_selected);

            headerLayout = (RelativeLayout) itemView.findViewById(R.id.chat_app_multi_link_header_rl);
            headerImage=(AsyImageView) itemView.findViewById(R.id.chat_multi_link_header_img);
            headerTitle=(TextView) itemView.findViewById(R.id.chat_multi_link_header_title);

            headerRow = (LinearLayout) itemView.findViewById(R.id.chat_app_multi_link_header_ll);
            headerTitleAlt = (TextView) itemView.findViewById(R.id.chat_multi_link_header_title1);
            headerSummary = (TextView) itemView.findViewById(R.id.chat_multi_link_header_summary);

            items[0] = (LinearLayout)itemView.findViewById(R.id.app_multi_link_item1);
            itemImages[0] = (AsyImageView)itemView.findViewById(R.id.img1);
            itemTexts[0] = (TextView)itemView.findViewById(R.id.textView1);

            items[1] = (LinearLayout)itemView.findViewById(R.id.app_multi_link_item2);
            itemImages[1] = (AsyImageView)itemView.findViewById(R.id.img2);
            itemTexts[1] = (TextView)itemView.findViewById(R.id.textView2);

            items[2] = (LinearLayout)itemView.findViewById(R.id.app_multi_link_item3);
            itemImages[2] = (AsyImageView)itemView.findViewById(R.id.img3);
            itemTexts[2] = (TextView)itemView.findViewById(R.id.textView3);

            items[3] = (LinearLayout)itemView.findViewById(R.id.app_multi_link_item4);
            itemImages[3] = (AsyImageView)itemView.findViewById(R.id.img4);
            itemTexts[3] = (TextView)itemView.findViewById(R.id.textView4);

            items[4] = (LinearLayout)itemView.findViewById(R.id.app_multi_link_item5);
            itemImages[4] = (AsyImageView)itemView.findViewById(R.id.img5);
            itemTexts[4] = (TextView)itemView.findViewById(R.id.textView5);

            items[5] = (LinearLayout)itemView.findViewById(R.id.app_multi_link_item6);
            itemImages[5] = (AsyImageView)itemView.findViewById(R.id.img6);
            itemTexts[5] = (TextView)itemView.findViewById(R.id.textView6);

            items[6] = (LinearLayout)itemView.findViewById(R.id.app_multi_link_item7);
            itemImages[6] = (AsyImageView)itemView.findViewById(R.id.img7);
            itemTexts[6] = (TextView)itemView.findViewById(R.id.textView7);
        }

        /**
         * Rounds the first and last rows and squares the ones in between. It uses itemCount and
         * headerOnTop, so setItemCount and setHeader must come first.
         */
        public void applyBackground(boolean checked) {
            getItemView(0).setBackgroundResource(checked ?
                    R.drawable.shape_first_white : R.drawable.selector_first_white
            );

            getItemView(itemCount - 1).setBackgroundResource(checked ?
                    R.drawable.shape_end_white : R.drawable.selector_end_white
            );

            for (int i = 1; i < itemCount - 1; i++) {
                getItemView(i).setBackgroundResource(checked ?
                        R.drawable.shape_middle_white : R.drawable.selector_middle_white
                );
            }
        }

        /**
         * Clamps the count to 2..8. It hides items[5] downwards for the 8-itemCount unused middle
         * slots and shows items[0] up to items[itemCount-3]. For example, count 5 hides items[5],
         * items[4] and items[3] and shows items[0] to items[2]; with the header and items[6] that
         * makes five rows. A count of 0 or 1 still lays out two rows.
         */
        public void setItemCount(int count) {
            this.itemCount = Math.min(8, Math.max(2, count));
            for (int i = 0; i < 8 - itemCount; i++) {
                items[5 - i].setVisibility(View.GONE);
            }
            for (int i = 0; i < itemCount - 2; i++) {
                items[i].setVisibility(View.VISIBLE);
            }

        }

        /**
         * Chooses the header variant and hides the summary when it trims to empty. The summary
         * must not be null, because trim is called on it.
         */
        public void setHeader(boolean headerOnTop, String summary) {
            this.headerOnTop = headerOnTop;

            headerLayout.setVisibility(headerOnTop ? View.VISIBLE : View.GONE);
            headerRow.setVisibility(headerOnTop ? View.GONE : View.VISIBLE);

            if (StringUtils.isEmpty(summary.trim())) {
                headerSummary.setVisibility(View.GONE);
            } else {
                SpannableStringBuilder ssb = new TextFormatter().format(context, summary, false);
                headerSummary.setText(ssb);
                headerSummary.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Maps a logical index to a physical view, as described on the class: the first index goes
         * to a header, the last to slot 6, and the rest shift down by one.
         */
        public View getItemView(int index) {
            return index == 0 ? (headerOnTop ? headerLayout : headerRow) :
                    (index == itemCount - 1 ? items[6] : items[index - 1]);
        }

        public AsyImageView getItemImage(int index) {
            return index == 0 ? headerImage :
                    (index == itemCount - 1 ? itemImages[6] : itemImages[index - 1]);
        }

        public TextView getItemTitle(int index) {
            return index == 0 ? (headerOnTop ? headerTitle : headerTitleAlt)
                    :(index == itemCount - 1 ? itemTexts[6] : itemTexts[index - 1]);
        }

    }

    //单链接消息
    class SingleLinkHolder extends RecyclerView.ViewHolder {
        /**
         * Single-link card: a title, a date, an optional image and a summary inside a round white
         * card.
         */
        private View root;
        private LinearLayout contentLayout;
        private ImageView checkView;

        private TextView titleText;
        private TextView timeText;
        private AsyImageView image;
        private TextView summaryText;

        public SingleLinkHolder(View itemView) {
            super(itemView);

            root = itemView;
            contentLayout = (LinearLayout)itemView.findViewById(R.id.chat_single_link_content_ll);
            checkView = (ImageView)itemView.findViewById(R.id.chat_selected);

            titleText=(TextView) itemView.findViewById(R.id.chat_single_link_title);
            timeText=(TextView) itemView.findViewById(R.id.chat_single_link_time);
            image=(AsyImageView) itemView.findViewById(R.id.chat_single_link_img);
            summaryText=(TextView) itemView.findViewById(R.id.chat_single_link_summary);
        }

        public void applyBackground(boolean checked) {
            contentLayout.setBackgroundResource(checked ?
                    R.drawable.shape_white_border_card_round : R.drawable.selector_white_card
            );
        }
    }

    //帮助
    class HelperHolder extends RecyclerView.ViewHolder {
        /**
         * Help card with text fields and a nested vertical list of strings. The nested adapter
         * starts empty and gets its items in bindHelper.
         */
        private View root;

        private TextView titleText;
        private TextView mobileText;
        private TextView mobileTitle;
        private LinearLayout mobileLayout;
        private TextView qqText;
        private TextView qqTitle;
        private LinearLayout qqLayout;
        private RecyclerView recyclerView;
        private ImageView checkView;
        private StringListAdapter adapter;

        public HelperHolder(View itemView) {
            super(itemView);

            root = itemView;
            titleText = (TextView)AppCommonUtils.findViewByIdCast(itemView, R.id.helper_title_textview);
            mobileText = (TextView)AppCommonUtils.findViewByIdCast(itemView, R.id.helper_mobile_textview);
            mobileTitle = (TextView)AppCommonUtils.findViewByIdCast(itemView, R.id.helper_mobile_title_textview);
            mobileLayout = (LinearLayout)AppCommonUtils.findViewByIdCast(itemView, R.id.helper_mobile_ll);
            qqText = (TextView)AppCommonUtils.findViewByIdCast(itemView, R.id.helper_qq_textview);
            qqTitle = (TextView)AppCommonUtils.findViewByIdCast(itemView, R.id.helper_qq_title_textview);
            qqLayout = (LinearLayout)AppCommonUtils.findViewByIdCast(itemView, R.id.helper_qq_ll);
            recyclerView = (RecyclerView)AppCommonUtils.findViewByIdCast(itemView, R.id.helper_recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            recyclerView.setHasFixedSize(true);
            checkView = (ImageView)AppCommonUtils.findViewByIdCast(itemView, R.id.chat_selected);

            adapter = new StringListAdapter(context, null);
            recyclerView.setAdapter(adapter);
        }

        /**
         * In select mode, the background change is handed to the nested list adapter.
         */
        public void applyBackground(boolean checked) {
            adapter.setWhiteBackground(checked);
        }
    }

    //位置
    class LocationHolder extends BaseHolder {
        /**
         * Location bubble: a title, a subtitle and a map image loaded by ImageLoader.displayMap.
         */
        private RelativeLayout container;
        private AsyRoundedImageView image;
        private TextView contentText;
        private TextView titleText;

        public LocationHolder(View itemView, boolean isMine) {
            super(itemView, isMine);

            container = (RelativeLayout) itemView.findViewById(R.id.location_rl);

            image = (AsyRoundedImageView) itemView.findViewById(R.id.img);
            contentText = (TextView)itemView.findViewById(R.id.content_textview);
            titleText = (TextView) itemView.findViewById(R.id.title_textview);

            image.setBorderWidth(1);
            image.setBorderColor(ContextCompat.getColor(context, R.color.black_10));
            image.setCornerRadius(24);

            container.setOnLongClickListener(ChatAdapter2.this);
            container.setOnClickListener(ChatAdapter2.this);
        }

        @Override
        void applyBackground(boolean checked) {

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // getLastUpdate() is a long narrowed to int, so only its low 32 bits become the view id.
        viewHolder.itemView.setId((int)messages.get(position).getLastUpdate());

        if(viewHolder instanceof TipHolder){//时间
            TipHolder holder = (TipHolder) viewHolder;
            MessageItem message = messages.get(position);
            // A media count of 1 marks a notice, such as the one insertHistoryDivider adds; only
            // notices get lines on both sides.
            boolean isResult = message.getMediaData().getCount() == 1;
            holder.leftLine.setVisibility(isResult ? View.VISIBLE : View.GONE);
            holder.rightLine.setVisibility(isResult ? View.VISIBLE : View.GONE);
            holder.leftLine.setBackgroundResource(darkMode ? R.color.white_40 : R.color.black_10);
            holder.rightLine.setBackgroundResource(darkMode ? R.color.white_40 : R.color.black_10);
            holder.tipText.setBackgroundResource(darkMode ? R.drawable.chat_hint_white : R.drawable.chat_hint_black);
            holder.tipText.setTextColor(darkMode ? Color.BLACK : Color.WHITE);
            // Count 0 shows the formatted timestamp. Any other count shows the title, with links
            // only when an item is attached and select mode is off.
            if (message.getMediaData().getCount() == 0) {
                holder.tipText.setText(TimeFormatter.formatTime(message.getTimestamp()));
            } else {
                ResultRow resultRow = message.getMediaData();

                if (resultRow.getItem() == null) {
                    holder.tipText.setText(resultRow.getTitle());
                    holder.tipText.setMovementMethod(null);
                } else {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(resultRow.getTitle());
                    new TextFormatter().format(context, resultRow.getTitle(), ssb, resultRow.getItem());
                    holder.tipText.setText(ssb);
                    holder.tipText.setMovementMethod(selectMode ? null : LinkMovementMethod.getInstance());
                }
            }
        }
        else if(viewHolder instanceof BaseHolder){
            // Bubble holders share the avatar, name, state, selection and receipt binding before
            // the type-specific bind runs.
            bindCommon((BaseHolder)viewHolder, position);
        }
        else if(viewHolder instanceof SingleLinkHolder)
            bindSingleLink((SingleLinkHolder)viewHolder, position, messages.get(position));
        else if(viewHolder instanceof MultiLinkHolder)
            bindMultiLink((MultiLinkHolder)viewHolder, position, messages.get(position));
        else if(viewHolder instanceof HelperHolder)
            bindHelper((HelperHolder)viewHolder, position, messages.get(position));
        else if(viewHolder instanceof EmailHolder)
            bindEmail((EmailHolder)viewHolder, position, messages.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Besides choosing the type, this changes the item: applyAvatar may rewrite its text, and
        // the side flag is written back through setDownloaded. For example, a right-side image
        // (type 1) gives 3 and a left-side one gives 2; onCreateViewHolder splits these again.
        applyAvatar(messages.get(position));
        boolean checked = messages.get(position).isDownloaded() && (!unreadOnly ||
                messages.get(position).isInRange());
        messages.get(position).setDownloaded(checked);
        return messages.get(position).getType()*2
                + (checked ? 1 : 0);
    }

    @Override
    public long getItemId(int i) {
        // Ids are adapter positions, so a row's id changes whenever rows are inserted or removed
        // above it.
        return i;
    }

    @Override
    public int getItemCount(){
        return messages.size();
    }

    /**
     * Ids strictly between -10000 and 0 are mixed with the uid to tell such rows apart; any other
     * id is its own key. For example, id -3 with uid 42 gives -30000 + 42 = -29958, while id 12345
     * stays 12345.
     */
    private long toSelectKey(long msgId, long msgUid) {
        return msgId < 0 && msgId > -10000 ? msgId * 10000 + msgUid : msgId;
    }

    /**
     * Needs select mode, since selectedKeys is null outside it.
     */
    public boolean isSelected(long msgId, long msgUid) {
        return selectedKeys.contains(toSelectKey(msgId, msgUid));
    }

    /**
     * Binds the parts every bubble shares, then dispatches on the message type. Which of loading,
     * warnButton and nameText exist depends on the side, so the branch below follows
     * isDownloaded(), the flag that chose the layout.
     */
    private void bindCommon(BaseHolder holder, int position) {
        MessageItem message = messages.get(position);
        // The sender is looked up by getFileSize() with an empty callback, so the name shown is
        // whatever getUser returns at this moment.
        UserInfo user = AppContext.instance.getModelManager().getUserModel().getUser(message.getFileSize(), info -> {});

        if (message.isDownloaded()) {
            switch (message.getState()) {
                // On the right side, state 1 shows the spinner. State 2 shows the warn button,
                // tagged with the message so that onClick can resend it. Other states hide both.
                case 1:
                    holder.warnButton.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.warnButton.setVisibility(View.VISIBLE);
                    holder.warnButton.setOnClickListener(this);
                    holder.warnButton.setTag(R.id.tag_first, message);
                    holder.loading.setVisibility(View.GONE);
                    break;
                default:
                    holder.warnButton.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.GONE);
            }
        } else if (ChatActivity2.groupChat) {
            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setTextColor(hintColor);
            // When UserInfo.isOtherEnt(gid) holds for the sender, a middle dot and the message's
            // sender tag are added to the name as a highlighted suffix.
            if (UserInfo.isOtherEnt(user.getGid())) {
                holder.nameText.setText(AppCommonUtils.highlightSuffix(MessageUtils.getDisplayName(user), "\u00B7" + message.getSenderTag()));
            } else {
                holder.nameText.setText(MessageUtils.getDisplayName(user));
            }
        } else {
            holder.nameText.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayAvatar(holder.avatar, message.getFileSize());

        holder.avatar.setTag(R.id.tag_first, message);
        // The listener is created on every bind and reads the message from the tag set just above,
        // so a recycled avatar always acts on its current row.
        GestureHelper.bindActionListener(holder.avatar, new GestureHelper.GestureListener() {
            @Override
            public void onLongPress(View v, boolean longPress) {
                MessageItem message = (MessageItem)v.getTag(R.id.tag_first);
                // Only left-side rows react, and only when ChatActivity2 allows opening profiles
                // and the user is not deleted. The boolean separates opening a session with that
                // user (false) from showing the sender menu (true).
                if (!message.isDownloaded() && ((ChatActivity2)context).canOpenProfile()) {
                    UserInfo user = AppContext.instance.getModelManager().getUserModel().getUser(message.getFileSize(), info -> {});
                    if (!user.isDeleted()) {
                        if (!longPress) {
                            ChatTarget chatTarget = MessageUtils.buildUserEntry(user);
                            ((ChatActivity2)context).openSession(chatTarget.sessionId, chatTarget.name);
                        } else {
                            ((ChatActivity2)context).showSenderMenu();
                        }
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // A plain click goes through the adapter's onClick. There the id head_imageview
                // opens the user picker, or, in select mode, the row's selection is toggled.
                ChatAdapter2.this.onClick(v);
            }

            @Override
            public int getActionFlags() {
                return 1;
            }

            @Override
            public void onDoubleClick(View v) {

            }
        });
        // In select mode the whole row toggles selection through onClick, using the message tagged
        // on the root.
        holder.checkView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        if (selectMode) {
            holder.root.setOnClickListener(this);
            holder.root.setTag(R.id.tag_first, message);
            // In single select, rows that cannot be picked show the barred checkbox instead of an
            // empty one.
            if (singleSelect && !messages.get(position).isInlinePreviewable())
                holder.checkView.setImageBitmap(uncheckableBitmap);
            else
                holder.checkView.setImageBitmap(isSelected(message.getDownloadedBytes(), message.getLastUpdate()) ? checkedBitmap : checkBitmap);
        } else {
            // Outside select mode the root stops taking taps; setOnClickListener makes it
            // clickable again when select mode returns.
            holder.root.setClickable(false);
        }
        if (isBubbleType(message.getType())) {
            bindReceipt(holder, message);
        }
        // Passes the mode, not the row's own selection: every bubble gets the checked background
        // while select mode is on.
        holder.setChecked(selectMode);

        // Each case casts to the holder that onCreateViewHolder built for that type, so the two
        // switches must list the same types.
        switch (message.getType())
        {
            case 0:
                bindText((TextHolder) holder, position, message);
                break;
            case 1:
                bindImage((ImageHolder) holder, position, message);
                break;
            case 2:
                bindFile((FileHolder) holder, position, message);
                break;
            case 3:
                bindVoice((VoiceHolder) holder, position, message);
                break;
            case 4:
                break;
            case 5:
                bindTextImage((TextImageHolder) holder, position, message);
                break;
            case 7:
                bindReference((ReferenceHolder) holder, position, message);
                break;
            case 8:
                bindRecord((RecordHolder) holder, position, message);
                break;
            case 9:
                bindVideo((VideoHolder) holder, position, message);
                break;
            case 22:
                bindVoteByType((VoteHolder) holder, position, message);
                break;
            case 20:
                bindVote((VoteHolder) holder, position, message);
                break;
            case 21:
                bindVoip((VoipHolder) holder, position, message);
                break;
            case 24:
                bindLocation((LocationHolder) holder, position, message);
                break;
            default:
                bindOther((OtherHolder) holder, position, message);
        }
    }

    /**
     * Hidden when read mode is on and the row is on the left, or when the message has no position
     * or its position is unset. Otherwise the text depends on the side, and the message is stored
     * as the tag for the receipt tap in onClick.
     */
    private void bindReceipt(BaseHolder holder, MessageItem message) {
        if (!(!readMode || message.isDownloaded()) ||
                !message.hasPosition() || message.isPositionUnset()) {
            holder.receiptText.setVisibility(View.GONE);
        } else {
            holder.receiptText.setVisibility(View.VISIBLE);
            // Left-side rows show "read" once getOffset() is above 0 (see setMessageFlag);
            // otherwise they show the receipt prompt for media types and nothing for the rest.
            if (!message.isDownloaded()) {
                holder.receiptText.setText(
                        message.getOffset() > 0 ? ResourceUtils.getString(R.string.read) :
                            (message.isMediaType() ? ResourceUtils.getString(R.string.receipt_msg) : ""));
            } else if (message.getRemaining() == 0) {
                // Right-side rows with nothing remaining say "all read" in a group chat and "read"
                // otherwise, in gray.
                holder.receiptText.setText(ResourceUtils.getString(ChatActivity2.groupChat ?
                        R.string.all_read : R.string.read));
                holder.receiptText.setTextColor(ContextCompat.getColor(context, R.color.text_gary));
            } else {
                // When some remain, a position of 1 shows "unread". Otherwise the remaining count
                // is formatted in, so a remaining count of 3 shows the fs_is_unread text built
                // with 3, in blue.
                holder.receiptText.setText(message.getPosition() == 1 ?
                        ResourceUtils.getString(R.string.unread) :
                        ResourceUtils.getString(R.string.fs_is_unread, message.getRemaining()));
                holder.receiptText.setTextColor(ContextCompat.getColor(context, R.color.font_blue));
            }
        }
        holder.receiptText.setTag(R.id.tag_first, message);
    }

    /**
     * Returns the largest positive getDownloadedBytes() value among non-divider rows, or 0 if
     * there is none. The loop covers the whole list because it takes a maximum rather than
     * stopping at the first match.
     */
    public long getLatestTime() {
        long latest = 0;
        for(int i=messages.size()-1;i>=0;i--){
            if(messages.get(i).getType() != 4)
                latest = messages.get(i).getDownloadedBytes() > 0 ? Math.max(latest, messages.get(i).getDownloadedBytes()) : latest;
        }
        return latest;
    }

    public void setListener(MessageActionListener listener) {
        this.listener = listener;
    }
    /**
     * Adds the message at the top. Only when it is more than five minutes older than firstTime
     * does it put a divider above it, move firstTime, and return true, meaning two rows were
     * added.
     */
    private boolean addFirst(MessageItem message) {
        messages.add(0, message);
        notifyItemInserted(0);
        if (message.getTimestamp() + 300000 < firstTime) {
            firstTime = message.getTimestamp();
            addDivider(messages, message.getTimestamp());
            notifyItemInserted(0);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Adds a batch of older messages at the top, skipping ids already present, and returns the
     * number of rows inserted, dividers included. This method's parameter hides the field, so
     * this.messages is the adapter's list. For example, with firstTime 1000000 and a batch at
     * 900000 and 950000: neither is more than five minutes older, so both go in without dividers;
     * a top divider at 900000 is then added, and the result is 3.
     */
    public int prependAll(List<MessageItem> messages) {
        if (messages.size() == 0)
            return 0;
        int cnt = 0;
        // Walking the batch from its end makes each addFirst land above the previous one, so the
        // batch keeps its order at the top.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (!containsId(messages.get(i).getDownloadedBytes())) {
                cnt += addFirst(messages.get(i)) ? 2 : 1;
            }
        }
        // Makes sure the list starts with a divider, since addFirst skips one when the message is
        // close in time to the old top.
        if (this.messages.get(0).getType() != 4) {
            firstTime = this.messages.get(0).getTimestamp();
            addDivider(this.messages, this.messages.get(0).getTimestamp());
            notifyItemInserted(0);
            cnt++;
        }
        return cnt;
    }

    /**
     * Inserts one message at index and adjusts dividers around it. It returns 1, or 2 when a
     * divider is placed right before the message.
     */
    public int insertAt(int index, MessageItem message) {
        messages.add(index, message);
        notifyItemInserted(index);

        // Finds the first divider after the new row, or -1 if none follows.
        int i = index + 1;
        while(i < messages.size() && messages.get(i).getType() != 4)
            i++;

        int divider = -1;
        if(i < messages.size())
            divider = i;

        // Finds the nearest divider above the new row; when there is none, no divider work is
        // done.
        i = index - 1;
        while(i >= 0 && messages.get(i).getType() != 4)
            i--;
        if(i < 0)
            return 1;

        // A new group starts when the message is more than five minutes after the divider above.
        // For example, a divider at 1000000 and a message at 1400000 give 1300000 < 1400000.
        if(messages.get(i).getTimestamp() + 300000 < message.getTimestamp()){

            // If the next divider is less than five minutes after the new message, that divider is
            // removed so that its rows join the new group. For example, a message at 1400000 and a
            // next divider at 1600000 give 1700000 > 1600000. The removal must come before
            // insertDivider, because the next divider's index lies after index and is computed
            // before the insert.
            if(divider != -1 && message.getTimestamp() + 300000 > messages.get(divider).getTimestamp() && messages.get(divider).getType() == 4){ // 后面间隔大的时候
                messages.remove(divider);
                notifyItemRemoved(divider);
            }
            insertDivider(messages, message.getTimestamp(), index);
            notifyItemInserted(index);
            return 2;
        }
        return 1;
    }

    /**
     * Skips dividers from index and returns the id (getDownloadedBytes) of the first message
     * there, or 0 if only dividers or nothing follow.
     */
    public long findNextTime(int index){
        int i = index;
        while(i < messages.size() && messages.get(i).getType()==4)
            i++;
        if(i >= messages.size())
            return 0;
        else
            return messages.get(i).getDownloadedBytes();
    }
    /**
     * Merges a batch into the list in id order and returns the number of rows placed ahead of the
     * message found at index. Appended rows and rows with ids at or above that message's id are
     * left out of the count. The parameter hides the field, so this.messages is the adapter's
     * list.
     */
    public int insertListAt(List<MessageItem> messages, int index){
        if(messages.size() == 0)
            return 0;
        int cnt = 0;

        // An empty adapter takes the whole batch by appending, and returns 0 since nothing was
        // above.
        if(this.messages.size() == 0){
            addAllMessages(messages);
            return 0;
        }

        // The id of the first real message at or after index; insertions with smaller ids are the
        // ones counted.
        long nextTime = findNextTime(index);

        for(int i=messages.size() -1;i>=0;i--){
            long id = messages.get(i).getDownloadedBytes();
            if(!containsId(id)){
                // Finds the first message whose id is larger than the new one. Dividers are
                // skipped when comparing, since they carry no id.
                int idx = -1;
                for(int j=0;j<this.messages.size();j++){
                    if(this.messages.get(j).getType()==4) continue;
                    if(this.messages.get(j).getDownloadedBytes() > id){
                        idx = j;
                        // When that message opens a group, the new row goes before its divider, so
                        // it stays in the earlier group.
                        if(j>0 && this.messages.get(j-1).getType()==4) idx=j-1;
                        break;
                    }
                }
                // No larger id exists, so the message goes to the end through appendMessage, with
                // its own divider logic.
                if(idx == -1){
                    appendMessage(messages.get(i));
                    continue;
                }

                if(idx == 0){
                    cnt += addFirst(messages.get(i)) ? 2:1;
                }else{
                    int added = insertAt(idx, messages.get(i));
                    // Only rows that land before the message at index are counted; rows after it
                    // do not change what lies above it.
                    cnt = nextTime > id ? cnt + added : cnt;
                }
            }
        }

        // As in prependAll, the list must start with a divider after the merge.
        if(this.messages.get(0).getType() != 4){
            firstTime = this.messages.get(0).getTimestamp();
            addDivider(this.messages,this.messages.get(0).getTimestamp());
            notifyItemInserted(0);
            cnt++;
        }
        return cnt;
    }

    /**
     * Adds a message at the end. The first message in an empty list gets a top divider and sets
     * both times. Later ones get a divider when they are more than five minutes after lastTime.
     * For example, with lastTime 1000000, a message at 1400000 gets a divider and lastTime becomes
     * 1400000, while one at 1200000 does not.
     */
    public void appendMessage(MessageItem message) {
        boolean wasEmpty = messages.size() == 0;
        messages.add(message);
        notifyItemInserted(messages.size() - 1);

        if(wasEmpty){
            lastTime = message.getTimestamp();
            firstTime = lastTime;
            addDivider(messages,lastTime);
            notifyItemInserted(0);
        }else if(message.getTimestamp() - lastTime > 300000){
            lastTime = message.getTimestamp();
            insertDivider(messages, lastTime, messages.size() - 1);
            // The divider was inserted before the new last row, so its index is size-2; the
            // message itself was already notified before it moved down.
            notifyItemInserted(messages.size() - 2);
        }
    }

    /**
     * Appends each item whose id is not yet listed, so duplicates in the batch or already shown
     * are dropped. The parameter hides the field. A null batch is ignored.
     */
    public void addAllMessages(List<MessageItem> messages){
        if(messages == null) return;
        messages.forEach(item -> {
            if(!containsId(item.getDownloadedBytes())){
                appendMessage(item);
            }
        });
    }

    /**
     * Puts a history notice after the last message whose id is positive and not above the given
     * value. If a message follows, it also inserts a time divider before it, so that message
     * starts a new group. Returns the number of rows added: 2, 1, or 0 when no message qualifies.
     */
    public int insertHistoryDivider(long timestamp) {
        for (int i = messages.size() - 1; i >= 0; i--)
            if (messages.get(i).getDownloadedBytes() <= timestamp && messages.get(i).getType() != 4 && messages.get(i).getDownloadedBytes() > 0) {
                MessageItem divider = new MessageItem();
                divider.setType(4);
                divider.getMediaData().setTitle(ResourceUtils.getString(R.string.above_is_history));
                // A count of 1 makes the divider row show its title with side lines, instead of a
                // time.
                divider.getMediaData().setCount(1);
                divider.setDownloaded(true);
                messages.add(i + 1, divider);
                notifyItemInserted(i + 1);
                if (messages.size() > i + 2 && messages.get(i + 2).getType() != 4) {
                    insertDivider(messages, messages.get(i + 2).getTimestamp(), i + 2);
                    notifyItemInserted(i + 2);
                    return 2;
                } else {
                    return 1;
                }
            }
        return 0;
    }

    /**
     * Removes any row already holding msgId, then finds the row whose id equals uid, puts the new
     * item there, sets its success or failure state, and gives it id msgId. Returns false if no
     * row has uid.
     */
    public boolean replaceMessage(MessageItem message, boolean success, long uid, long msgId) {
        // Done first so that, after the id swap, no second row carries msgId.
        removeById(msgId);
        for (int i = messages.size() - 1; i >= 0; i--)
            if (uid == messages.get(i).getDownloadedBytes()) {
                messages.set(i, message);
                messages.get(i).setState(success ? MessageInfo.MsgState.MSG_SUCC.getValue() : MessageInfo.MsgState.MSG_FAIL.getValue());
                messages.get(i).setDownloadedBytes(msgId);
                notifyItemChanged(i);
                return true;
            }
        return false;
    }

    /**
     * Every pending row whose getLastUpdate() equals uid is refreshed, not just the first.
     * Progress is stored only for file, image and video types.
     */
    public void updateSendState(long uid, int progress) {
        for (int i = messages.size() - 1; i >= 0; i--)
            if (messages.get(i).getState() == MessageInfo.MsgState.MSG_PENDING.getValue() && uid == messages.get(i).getLastUpdate()) {
                if (messages.get(i).getType() == 2)
                    messages.get(i).getFileInfo().setProgress(progress);
                else if(messages.get(i).getType() == 1)
                    messages.get(i).getImageInfo().setProgress(progress);
                else if(messages.get(i).getType() == 9)
                    messages.get(i).getVideoInfo().setProgress(progress);
                notifyItemChanged(i);
            }
    }

    /**
     * startDownload both updates the item and reports whether it matches key. Matching rows of
     * types 1 and 5 are updated in the item but not rebound.
     */
    public void refreshByKey(String key, int progress) {
        for (int i = messages.size() - 1; i >= 0; i--)
            if (messages.get(i).startDownload(key, progress))
                if (messages.get(i).getType() != 1 && messages.get(i).getType() != 5)
                    notifyItemChanged(i);
    }

    /**
     * Only the first failed row with that id, searching from the end, goes back to pending. Its
     * timestamp changes, but the row and the dividers around it stay where they are.
     */
    public void retrySend(long msgId, long newTime) {
        for (int i = messages.size() - 1; i >= 0; i--)
            if (messages.get(i).getState() == MessageInfo.MsgState.MSG_FAIL.getValue() && msgId == messages.get(i).getDownloadedBytes()) {
                messages.get(i).setState(MessageInfo.MsgState.MSG_PENDING.getValue());
                messages.get(i).setTimestamp(newTime);
                notifyItemChanged(i);
                return;
            }
    }

    /**
     * Swaps in the new item at the row with the same id, without touching dividers; returns
     * whether such a row exists.
     */
    public boolean replaceById(MessageItem message) {
        int index = indexOfId(message.getDownloadedBytes());
        if (index != -1) {
            messages.set(index, message);
            notifyItemChanged(index);
        }
        return index != -1;
    }

    /**
     * True if a row with this id is still pending.
     */
    public boolean hasPending(long id) {
        for (int i = messages.size() - 1; i >= 0; i--)
            if (messages.get(i).getState() == MessageInfo.MsgState.MSG_PENDING.getValue() && id == messages.get(i).getDownloadedBytes())
                return true;
        return false;
    }

    /**
     * The flag is stored with setOffset; bindReceipt shows "read" on left-side rows once it is
     * above 0. The update marker is cleared as well.
     */
    public boolean setMessageFlag(long id, int flag) {
        int index = indexOfId(id);
        if (index != -1) {
            messages.get(index).setOffset(flag);
            messages.get(index).setNeedsUpdate(false);
            notifyItemChanged(index);
        }
        return index != -1;
    }

    /**
     * ids and isReads are parallel lists and must be the same length. Each id updates only the
     * first row that carries it.
     */
    public void updateFlags(List<Long> ids, List<Boolean> isReads) {
        for (int i = 0; i < ids.size(); i++)
            for (int j = 0; j < messages.size(); j++)
                if (messages.get(j).getDownloadedBytes() == ids.get(i)) {
                    messages.get(j).setRead(isReads.get(i));
                    notifyItemChanged(j);
                    break;
                }
    }

    /**
     * Removes the first row with this id. When that row directly followed a divider, the divider
     * is removed too. A new one is then made from the row that moved up into its place, unless
     * that row is a divider or the list ended. For example, [D(t0), A, B] losing A becomes [D(tB),
     * B].
     */
    public void removeById(long id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getDownloadedBytes() == id) {
                // notifyItemRemoved is sent before the list changes; both run on the same thread,
                // so the adapter sees the shorter list when it asks.
                notifyItemRemoved(i);
                messages.remove(i);
                if (i > 0 && messages.get(i - 1).getType() == 4) {
                    notifyItemRemoved(i - 1);
                    messages.remove(i - 1);

                    if(messages.size() > i - 1 &&
                            messages.get(i - 1).getType() != 4){
                        insertDivider(messages, messages.get(i - 1).getTimestamp(), i - 1);
                        notifyItemInserted(i - 1);
                    }
                }
                return;
            }
        }
    }

    /**
     * Hides the unread icon found on the tapped view and plays the clip, animating the icon from
     * tag_third when there is one. It marks the message read and tells the listener with target 0.
     */
    private void playVoice(View view, int position) {

        ImageView voiceIcon = null;
        if (view != null) {
            ImageView unreadIcon = (ImageView) view.getTag(R.id.tag_second);
            if (unreadIcon != null) {
                unreadIcon.setVisibility(View.GONE);
            }
            voiceIcon = (ImageView) view.getTag(R.id.tag_third);
        }

        // listener is dereferenced below without a check, so it must be set before any voice
        // plays.
        if (ChatActivity2.voicePlayer != null && messages != null && messages.get(position) != null) {
            ChatActivity2.voicePlayer.play(messages.get(position).getAudioInfo().getUrl(), voiceIcon, messages.get(position).isDownloaded());
            // The condition is evaluated before setRead(true), so it uses the earlier state: only
            // an unread left-side clip chains into playNext when it ends.
            ChatActivity2.voicePlayer.setOnCompleteListener(messages.get(position).isRead() || messages.get(position).isDownloaded() ?
                    null : () -> {
                playNext(position);
                LogUtils.info("play next");
            });
            messages.get(position).setRead(true);
            listener.onMessageAction(position, 0, null);
        }
    }

    /**
     * Scans forward from position for the next left-side voice clip that is unread, recursing past
     * every other row. It plays that clip, with its view when on screen and a null view otherwise.
     */
    private void playNext(int position) {
        if (position + 1 < getItemCount()) {
            if (messages.get(position + 1).getType() == 3 &&
                    !messages.get(position + 1).isDownloaded() &&
                    !messages.get(position + 1).isRead()) {
                int start = ((ChatActivity2)context).getFirstVisiblePosition();
                View view = null;
                // getChildAt takes an index among the attached children, so the position is offset
                // by the first visible one; off-screen rows get no view.
                if (position + 1 >= start && position + 1 <= ((ChatActivity2)context).getLastVisiblePosition()) {
                    view = ((ChatActivity2)context).getChatListView().getChildAt(position + 1 - start).findViewById(R.id.chat_voice_rl);
                }
                playVoice(view, position + 1);
            } else {
                playNext(position + 1);
            }
        }
    }

    /**
     * Adds the top divider and then one divider for each five-minute step past the current group's
     * start. It writes into this.messages, which both callers pass here as well. For example,
     * timestamps 0, 60000 and 400000 become [D0, m0, m1, D400000, m2].
     */
    private void rebuildTimeline(List<MessageItem> messages) {
        if (messages == null || messages.size() <= 0) return;

        firstTime = messages.get(0).getTimestamp();
        lastTime = firstTime;
        addDivider(this.messages, firstTime);

        // Starts at 2 because the top divider now sits at 0 and the first message, at 1, already
        // opened the group. messages.size() is read on every pass, so the growing list is covered.
        for(int i=2;i<messages.size();i++) {
            // Failed messages never start a new group.
            if (messages.get(i).getState() == MessageInfo.MsgState.MSG_FAIL.getValue()) continue;
            long time = messages.get(i).getTimestamp();
            if (time - lastTime > 300000) {
                lastTime = time;
                insertDivider(this.messages, lastTime, i);
                // Skips the message that the divider pushed to i+1, so it is not tested twice.
                i++;
            }
        }
    }

    /**
     * Puts the divider at the very top.
     */
    private void addDivider(List<MessageItem> messages, long time) {
        insertDivider(messages, time, 0);
    }

    /**
     * Dividers are type 4, carry the group's start time, and have the side flag set;
     * onCreateViewHolder ignores that flag for type 4.
     */
    private void insertDivider(List<MessageItem> messages, long time, int index) {
        MessageItem divider = new MessageItem();
        divider.setType(4);
        divider.setTimestamp(time);
        divider.setDownloaded(true);
        messages.add(index, divider);
    }

    /**
     * Replaces the backing list and adds its dividers, without notifying; the caller has to
     * refresh the view.
     */
    public void setMessages(List<MessageItem> messages) {
        this.messages = messages;
        rebuildTimeline(this.messages);
    }

    /**
     * Ids are the values that getDownloadedBytes() returns, as the other lookups here compare
     * them.
     */
    public boolean containsId(long id) {
        return indexOfId(id) != -1;
    }

    public int indexOfId(long id) {
        return ContentViewBinder.indexOfMessageById(messages, id);
    }

    public List<MessageItem> getMessages() {
        return messages;
    }


    /**
     * Delegates to MessageUtils for the picture entries between start and end and the accompanying
     * integer it returns.
     */
    public Pair<List<ChatImageInfo>, Integer> getChatImages(int start, int end) {
        return MessageUtils.collectChatImages(messages, start, end);
    }

    /**
     * The tag lets onClick, onLongClick and the double-tap listener find the message.
     */
    private void bindText(TextHolder holder, int position, MessageItem message) {
        bindTextContent(holder.contentText, message.getFirstPart(), message.getPaths(), message.isDownloaded());
        holder.contentText.setTag(R.id.tag_first, message);
    }

    /**
     * Shows the size, name, icon and either a progress readout or a state word.
     */
    private void bindFile(FileHolder holder, int position, MessageItem message) {
        holder.fileSize.setText(AppCommonUtils.formatFileSize(message.getFileInfo().getSourceType()));
        holder.fileName.setText(message.getFileInfo().getFileName());
        holder.fileLayout.setTag(R.id.tag_first, message);

        holder.progressLayout.setVisibility(View.INVISIBLE);
        // State 1 or a running download shows the chart and a percent, such as "42%".
        if (message.getState() == 1 || message.getFileInfo().isDownloading()) {
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.progressChart.setPercent(message.getFileInfo().getProgress());
            holder.fileSuffix.setText(message.getFileInfo().getProgress() + "%");
        } else {
            UIFileInfo.State state = message.getFileInfo().getState();
            // Tried in order: not on server, failed and pending each have a word. Otherwise
            // right-side rows show nothing, and left-side rows show "downloaded" when the file
            // exists and nothing when it does not.
            String stateStr = (UIFileInfo.State.NOT_IN_SERVER == state ?
                    ResourceUtils.getString(R.string.not_exist) :
                    (UIFileInfo.State.FAILED == state ? ResourceUtils.getString(R.string.failed_to_download) :
                    (UIFileInfo.State.PENDING == state ? ResourceUtils.getString(R.string.undownload) :
                    (message.isDownloaded() ? "" :
                    (UIFileInfo.State.EXITS == state ? ResourceUtils.getString(R.string.downloaded) : ""))) ) );
            // A message whose file name equals "assistant-10000" shows no state word.
            String suffix = "assistant-10000".equals(message.getFileName()) ? "" : stateStr;
            holder.fileSuffix.setText(suffix);
        }
        // The icon is chosen from the file name's extension.
        Drawable fileDraw = context.getResources().getDrawable(FileIconHelper.getIconId(FileUtils.getExtension(message.getFileInfo().getFileName())));
        holder.fileIcon.setImageDrawable(fileDraw);
    }

    /**
     * Sizes the picture from its stored width and height, shows upload progress while pending, and
     * starts the load.
     */
    private void bindImage(ImageHolder holder, int position, MessageItem message) {
        holder.image.setTag(R.id.tag_first, message);

        //图片大小
        Point dim = ImageUtils.computeBubbleSize(message.getImageInfo().getWidth(), message.getImageInfo().getHeight());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
        params.width = dim.x;
        params.height = dim.y;
        // A zero width or height falls back to a 100dp square.
        if (dim.x == 0 || dim.y == 0) {
            params.width = params.height = AppCommonUtils.dpToPx(context, 100f);
        }
        holder.image.setLayoutParams(params);
        // The same LayoutParams object is given to the image and its overlay, so both always share
        // one size.
        holder.imageWrapper.setLayoutParams(params);
        // Only pending rows show the overlay, which gets the row id and the stored progress.
        if (message.getState() == MessageInfo.MsgState.MSG_PENDING.getValue()) {
            holder.imageWrapper.setVisibility(View.VISIBLE);
            holder.imageWrapper.updateProgress(message.getDownloadedBytes(), message.getImageInfo().getProgress());
        } else {
            holder.imageWrapper.setVisibility(View.GONE);
        }
        holder.uploadText.setVisibility(View.GONE);

        ImageLoader.getInstance().loadImage(holder.image, message.getImageInfo().getUrl(), message.getImageInfo().getThumbPath(), ImageLoader.Flag.CHAT);
    }

    private void bindTextImage(TextImageHolder holder, int position, MessageItem message) {

        // Each of the three parts uses the same font size, line spacing and link handling as plain
        // text.
        bindTextContent(holder.content1, message.getFirstPart(), message.getPaths(), message.isDownloaded());
        bindTextContent(holder.content2, message.getPart(1), message.getPaths(), message.isDownloaded());
        bindTextContent(holder.content3, message.getPart(2), message.getPaths(), message.isDownloaded());

        // When isOriginal() holds, the first part is bold and 2sp larger than the chat font.
        holder.content1.getPaint().setFakeBoldText(message.isOriginal());
        holder.content1.setTextSize(TypedValue.COMPLEX_UNIT_PX, message.isOriginal() ? textSize + AppCommonUtils.spToPx(context, 2f) : textSize);

        // Empty parts are hidden, so a bubble with one part shows only that line.
        holder.content1.setVisibility(StringUtils.isEmpty(message.getFirstPart().getTitle()) ? View.GONE : View.VISIBLE);
        holder.content2.setVisibility(StringUtils.isEmpty(message.getPart(1).getTitle()) ? View.GONE : View.VISIBLE);
        holder.content3.setVisibility(StringUtils.isEmpty(message.getPart(2).getTitle()) ? View.GONE : View.VISIBLE);
        holder.content1.setTag(R.id.tag_first, message);
        holder.content2.setTag(R.id.tag_first, message);
        holder.content3.setTag(R.id.tag_first, message);
        holder.textImageLayout.setTag(R.id.tag_first, message);
        // The listeners are bound again on each bind, so a double tap anywhere in the bubble opens
        // the preview.
        GestureHelper.bindActionListener(holder.textImageLayout, linkTouchListener);
        GestureHelper.bindActionListener(holder.content1, linkTouchListener);
        GestureHelper.bindActionListener(holder.content2, linkTouchListener);
        GestureHelper.bindActionListener(holder.content3, linkTouchListener);

        //图片大小
        if (message.getImageInfoAt(0).getUrl() != null) {
            holder.image1.setVisibility(View.VISIBLE);
            holder.image1.setTag(R.id.tag_first, message);
            ImageLoader.getInstance().loadImage(holder.image1, message.getImageInfo().getUrl(), message.getImageInfo().getThumbPath(), ImageLoader.Flag.CHAT);
            Point dim = ImageUtils.computeBubbleSize(message.getImageInfo().getWidth(), message.getImageInfo().getHeight());
            ViewGroup.LayoutParams params = holder.image1.getLayoutParams();
            params.width = dim.x;
            params.height = dim.y;
            if (dim.x == 0 || dim.y == 0) {
                params.width = params.height = AppCommonUtils.dpToPx(context, 100f);
            }
            holder.image1.setLayoutParams(params);
        } else {
            holder.image1.setVisibility(View.GONE);
        }

        if (message.getImageInfoAt(1).getUrl() != null) {
            holder.image2.setVisibility(View.VISIBLE);
            holder.image2.setTag(R.id.tag_first, message);
            ImageLoader.getInstance().loadImage(holder.image2, message.getImageInfoAt(1).getUrl(), message.getImageInfoAt(1).getThumbPath(), ImageLoader.Flag.CHAT);
            Point dim = ImageUtils.computeBubbleSize(message.getImageInfoAt(1).getWidth(), message.getImageInfoAt(1).getHeight());
            ViewGroup.LayoutParams params = holder.image2.getLayoutParams();
            params.width = dim.x;
            params.height = dim.y;
            if (dim.x == 0 || dim.y == 0) {
                params.width = params.height = AppCommonUtils.dpToPx(context, 100f);
            }
            holder.image2.setLayoutParams(params);
        } else {
            holder.image2.setVisibility(View.GONE);
        }
    }

    private void bindVoice(VoiceHolder holder, int position, MessageItem message) {
        holder.voiceLayout.setTag(R.id.tag_first, message);
        // tag_second is set only for unread clips; playVoice hides whatever icon it finds there.
        if (!message.isRead()) {
            holder.voiceLayout.setTag(R.id.tag_second, holder.unreadIcon);
        }
        holder.voiceLayout.setTag(R.id.tag_third, holder.voiceIcon);
        holder.lengthText.setText(message.getAudioInfo().getLength() + "''");
        holder.setUnread(message.isRead() || message.isDownloaded());

        //根据语音长度设置LinearLayout宽度
        ViewGroup.LayoutParams params = holder.voiceLayout.getLayoutParams();
        int len = message.getAudioInfo().getLength();
        int screen = AppCommonUtils.getScreenWidth(context);
        int min = AppCommonUtils.dpToPx(context, 50f);
        int max = screen * 3 / 5;
        // Width grows with the logarithm of the length and reaches the cap at 60 seconds. Here min
        // is 50dp and max is three fifths of the screen; the extra 50 is raw pixels. For example,
        // with a 1080-pixel screen at density 3, min is 150 and max is 648. A 1-second clip gets
        // 200, a 10-second clip gets 280 + 200 = 480, and a 60-second clip is capped at 648.
        params.width = Math.min(max, (int) ((max - min) * (Math.log(Math.max(1, len)) / Math.log(60))) + min + 50);
        params.height = AppCommonUtils.dpToPx(context, 44f);
        holder.voiceLayout.setLayoutParams(params);
    }

    /**
     * Same as bindText, for unlisted types.
     */
    public void bindOther(OtherHolder holder, int position, MessageItem message) {
        bindTextContent(holder.contentText, message.getFirstPart(), message.getPaths(), message.isDownloaded());
        holder.contentText.setTag(R.id.tag_first, message);
    }

    /**
     * Shows the quoted sender, time and content in a slightly smaller font, then binds the reply
     * itself as plain text.
     */
    private void bindReference(ReferenceHolder holder, int position, MessageItem message) {
        holder.contentLayout.setTag(R.id.tag_first, message);
        holder.referenceText.setTag(R.id.tag_first, message);
        holder.referenceText.setLineSpacing(0, 1.2f);
        holder.referenceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 2);

        // Starts with an opening quotation mark; the sender and time make the first line and the
        // quoted content follows after a line break.
        String content = "“"+ message.getLinkInfo().getSenderName() + " "
                + TimeFormatter.formatTime(message.getLinkInfo().getTimestamp()) + "\n"
                + message.getLinkInfo().getContent();
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        new TextFormatter().applyMentions(context, content, ssb);
        holder.referenceText.setText(ssb);

        bindText((TextHolder) holder, position, message);
    }

    /**
     * The title, subtitle and map come from getMentionInfo(); the tag lets a tap on the container
     * reach onClick.
     */
    private void bindLocation(LocationHolder holder, int position, MessageItem message) {
        MapPoint info = message.getMentionInfo();
        holder.titleText.setText(info.getTitle());
        holder.contentText.setText(info.getSubtitle());
        ImageLoader.getInstance().displayMap(holder.image, info.getLabel(), ImageLoader.Flag.CHAT);

        holder.container.setTag(R.id.tag_first, message);
    }

    /**
     * The title and body come from getLocationInfo(); links in the body are made clickable by
     * TextFormatter.applyLinks.
     */
    public void bindRecord(RecordHolder holder,int position, MessageItem message){
        holder.recordTitle.setText(message.getLocationInfo().getTitle());
        holder.recordTitle.setLineSpacing(0, 1.2f);
        holder.recordTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        SpannableStringBuilder ssb = new SpannableStringBuilder(message.getLocationInfo().getContent());
        new TextFormatter().applyLinks(context, message.getLocationInfo().getContent(), ssb);
        holder.recordText.setText(ssb);

        holder.recordLayout.setTag(R.id.tag_first, message);
    }

    /**
     * Applies the shared text style. Links take touches only outside select mode, so a tap in
     * select mode goes to the row's selection instead.
     */
    private void bindTextContent(TextView textView, ResultSection detail, List<String> paths, boolean past) {
        textView.setLineSpacing(0, 1.2f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setMovementMethod(selectMode ? null : LinkMovementMethod.getInstance());
        textView.setText(new TextFormatter().format(context, detail, paths));
    }

    /**
     * Sizes the thumbnail and its container alike, with a 160dp square fallback for missing
     * dimensions. It shows either the sector progress or the play icon.
     */
    public void bindVideo(VideoHolder holder, int position, MessageItem message) {
        holder.videoImage.setTag(R.id.tag_first, message);
        holder.cancelButton.setTag(R.id.tag_first, message);

        ImageLoader.getInstance().displayRounded(
                holder.videoImage, message.getVideoInfo().getUrl(), ImageLoader.Flag.CHAT);

        Point dim = ImageUtils.computeThumbnailSize(message.getVideoInfo().getWidth(), message.getVideoInfo().getHeight());
        ViewGroup.LayoutParams params = holder.videoImage.getLayoutParams();
        params.width = dim.x;
        params.height = dim.y;
        if (dim.x == 0 || dim.y == 0) {
            params.width = params.height = AppCommonUtils.dpToPx(context, 160f);
        }
        holder.videoImage.setLayoutParams(params);
        params = holder.contentLayout.getLayoutParams();
        params.width = dim.x;
        params.height = dim.y;
        if (dim.x == 0 || dim.y == 0) {
            params.width = params.height = AppCommonUtils.dpToPx(context, 160f);
        }
        holder.contentLayout.setLayoutParams(params);
        holder.sizeText.setText(AppCommonUtils.formatFileSize(message.getVideoInfo().getFileSize()));
        holder.timeText.setText(AppCommonUtils.formatDuration(message.getVideoInfo().getDuration()));
        // State 1 or isUploaded() shows the sector progress with the stored percent and hides the
        // icon.
        if (message.getState() == 1 || message.getVideoInfo().isUploaded()) {
            holder.icon.setVisibility(View.GONE);
            int progress = message.getVideoInfo().getProgress();
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setPercent(progress);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.progressView.setVisibility(View.GONE);
        }
        holder.cancelButton.setVisibility(View.GONE);
        // loading exists only in right-hand layouts, hence the null check.
        if (holder.loading != null) {
            holder.loading.setVisibility(View.GONE);
        }
    }

    /**
     * getValue() is treated as seconds. Multiplying by 1000L makes the product a long, so a value
     * such as 3000000 gives 3000000000 without int overflow.
     */
    public void bindVote(VoteHolder holder, int position, MessageItem message) {
        holder.voteLayout.setTag(R.id.tag_first, message);
        holder.image.setImageResource(R.drawable.a400_028);
        holder.titleText.setText(message.getDetailInfo().getUnit());//标题
        holder.deadlineText.setText(ResourceUtils.getString(R.string.fs_deadline_is,
                TimeFormatter.formatTime(message.getDetailInfo().getValue() * 1000L)));
    }

    /**
     * An end index of 1 picks one drawable and any other value picks the second; the title and
     * remark come from getJobInfo().
     */
    public void bindVoteByType(VoteHolder holder, int position, MessageItem message) {
        holder.voteLayout.setTag(R.id.tag_first, message);
        MessageExtraInfo info = message.getJobInfo();
        int imgId;
        switch(info.getEndIndex()){
            case 1:
                imgId = R.drawable.a400_003;
                break;
            default:
                imgId = R.drawable.a400_018;
        }
        holder.image.setImageResource(imgId);
        holder.titleText.setText(info.getDisplayName());
        holder.deadlineText.setText(info.getRemark());
    }

    /**
     * The icon depends on isFlagged(); the text is the first part's title.
     */
    public void bindVoip(VoipHolder holder, int position, MessageItem message) {
        holder.contentText.setText(message.getFirstPart().getTitle());
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, message.isFlagged() ? R.drawable.a12300_031 : R.drawable.a12300_041));
        holder.voipLayout.setTag(R.id.tag_first, message);
    }
    /**
     * Binds up to eight entries into the header and slots described on MultiLinkHolder.
     * getMediaItems() must hold at least one entry, since entry 0 feeds the header.
     */
    public void bindMultiLink(MultiLinkHolder holder, int position, MessageItem message) {
        List<DetailField> items = message.getMediaItems();
        holder.setItemCount(items.size());
        // An image code on the first entry puts the header on top with the image; without one the
        // row variant shows, with the first entry's hint as summary.
        holder.setHeader(!StringUtils.isEmpty(items.get(0).getCode()), items.get(0).getHint());
        int cnt = Math.min(8, items.size());
        for (int i = 0; i < cnt; i++) {
            DetailField item = items.get(i);
            holder.getItemView(i).setTag(R.id.tag_first, message);
            // tag_second holds the entry index, so handlers can tell which link was hit.
            holder.getItemView(i).setTag(R.id.tag_second, i);
            holder.getItemView(i).setOnClickListener(this);
            holder.getItemView(i).setOnLongClickListener(this);
            holder.getItemTitle(i).setText(item.getLabel());
            holder.getItemImage(i).setVisibility(StringUtils.isEmpty(item.getCode()) ? View.GONE : View.VISIBLE);
            if (!StringUtils.isEmpty(item.getCode())) {
                ImageLoader.getInstance().display(holder.getItemImage(i), item.getCode(), ImageLoader.Flag.CHAT);
            }
        }
        // Applied after setItemCount and setHeader, which it depends on.
        holder.applyBackground(selectMode);
        holder.root.setOnClickListener(ChatAdapter2.this);
        holder.root.setTag(R.id.tag_first, message);
        holder.checkView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        if (selectMode) {
            holder.checkView.setImageBitmap(isSelected(message.getDownloadedBytes(), message.getLastUpdate()) ? checkedBitmap : checkBitmap);
        }
    }

    /**
     * The card shows title, sender and time; both layouts route taps into onClick for selection or
     * opening.
     */
    public void bindEmail(EmailHolder holder, int position, MessageItem message) {
        ShareInfo item = message.getKindInfo();
        holder.titleText.setText(item.getTitle());
        holder.contentText.setText(ResourceUtils.getString(R.string.fs_email_from, item.getUrl()));
        holder.timeText.setText(TimeFormatter.formatDateTime(item.getTimestamp(), true));
        holder.allLayout.setTag(R.id.tag_first, message);
        holder.allLayout.setOnClickListener(ChatAdapter2.this);
        holder.allLayout.setOnLongClickListener(ChatAdapter2.this);
        holder.applyBackground(selectMode);
        holder.mainLayout.setOnClickListener(ChatAdapter2.this);
        holder.mainLayout.setTag(R.id.tag_first, message);
        holder.checkView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        if (selectMode) {
            holder.checkView.setImageBitmap(isSelected(message.getDownloadedBytes(), message.getLastUpdate()) ? checkedBitmap : checkBitmap);
        }
    }

    public void bindSingleLink(SingleLinkHolder holder, int position, MessageItem message) {
        DetailField item = (DetailField)message.getMediaItems().get(0);
        // The summary hides when the hint trims to empty, and is set regardless.
        holder.summaryText.setVisibility(StringUtils.isEmpty(item.getHint().trim()) ? View.GONE : View.VISIBLE);
        holder.summaryText.setText(item.getHint());
        holder.titleText.setText(item.getLabel());
        holder.image.setVisibility(StringUtils.isEmpty(item.getCode()) ? View.GONE : View.VISIBLE);
        if (!StringUtils.isEmpty(item.getCode())) {
            ImageLoader.getInstance().display(holder.image, item.getCode(), ImageLoader.Flag.CHAT);
        }
        // Formats the timestamp as a two-digit month and day with the 月 and 日 suffixes, in the
        // default time zone.
        String timeStr = (new SimpleDateFormat("MM月dd日")).format(new Date(message.getTimestamp()));
        holder.timeText.setText(timeStr);//消息显示的日期
        holder.contentLayout.setTag(R.id.tag_first, message);
        // Index 0, as the card has one link.
        holder.contentLayout.setTag(R.id.tag_second, 0);
        holder.contentLayout.setOnClickListener(ChatAdapter2.this);
        holder.contentLayout.setOnLongClickListener(ChatAdapter2.this);
        holder.applyBackground(selectMode);
        holder.root.setOnClickListener(ChatAdapter2.this);
        holder.root.setTag(R.id.tag_first, message);
        holder.checkView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        if (selectMode) {
            holder.checkView.setImageBitmap(isSelected(message.getDownloadedBytes(), message.getLastUpdate()) ? checkedBitmap : checkBitmap);
        }
    }

    /**
     * Puts the profile's fields into the card, fills the nested list with its tags, and routes
     * taps to selection or to URLs from getRoles().
     */
    public void bindHelper(HelperHolder holder, int position, MessageItem message) {
        ProfileInfo profile = message.getProfileInfo();

        holder.titleText.setText(profile.getAddress());
        holder.mobileText.setText(profile.getNickname());
        holder.mobileTitle.setText(profile.getPhone());
        holder.qqText.setText(profile.getDepartment());
        holder.qqTitle.setText(profile.getEmail());
        holder.mobileLayout.setOnClickListener(ChatAdapter2.this);
        holder.mobileLayout.setOnLongClickListener(ChatAdapter2.this);
        holder.mobileLayout.setTag(R.id.tag_first, message);
        holder.qqLayout.setOnClickListener(ChatAdapter2.this);
        holder.qqLayout.setOnLongClickListener(ChatAdapter2.this);
        holder.qqLayout.setTag(R.id.tag_first, message);

        holder.adapter.setItems(profile.getTags());
        holder.applyBackground(selectMode);
        holder.adapter.setClickListener(item -> {
            if (selectMode) {
                onClick(holder.root);
            } else {
                // Each tag string must parse as an int index into getRoles(); otherwise parseInt
                // throws NumberFormatException.
                Integer selIndex = Integer.parseInt(item);
                ActivityLauncher.openWebUrl(ChatAdapter2.this.context, profile.getRoles().get(selIndex));
            }
        });
        // A long press anywhere in the nested list is handled as a long press on the card root,
        // whose tag is set below.
        holder.adapter.setLongClickListener(item -> onLongClick(holder.root));

        RecyclerView recyclerView = holder.recyclerView;
        // The nested list gets a fixed height of one row per tag: for example, at density 3 with
        // three tags, (138 + 1) * 3 = 417 pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (AppCommonUtils.dpToPx(ChatAdapter2.this.context, 46f) + 1) * profile.getTags().size());
        recyclerView.setLayoutParams(params);
        recyclerView.setOnLongClickListener(this);

        holder.root.setOnClickListener(this);
        holder.root.setOnLongClickListener(this);
        holder.root.setTag(R.id.tag_first, message);
        holder.checkView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        if (selectMode) {
            holder.checkView.setImageBitmap(isSelected(message.getDownloadedBytes(), message.getLastUpdate()) ? checkedBitmap : checkBitmap);
        }
    }

    //点击
    @Override
    public void onClick(View v) {
        // Nothing happens until a listener is set. In select mode, a tap toggles the row's
        // selection; otherwise the view id picks the action.
        if(listener == null) return;
        MessageItem message = (MessageItem)v.getTag(R.id.tag_first);
        if (selectMode) {
            // In single select, rows that cannot be picked ignore taps.
            if (!singleSelect || message.isInlinePreviewable()) {
                if (isSelected(message.getDownloadedBytes(), message.getLastUpdate())) {
                    deselectMessage(message.getDownloadedBytes(), message.getLastUpdate());
                } else {
                    selectMessage(message.getDownloadedBytes(), message.getLastUpdate());
                }

                // Every row sharing the id is rebound so that its checkbox follows the change.
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getDownloadedBytes() == message.getDownloadedBytes()) {
                        notifyItemChanged(i);
                    }
                }
            }
        } else {
            // Found by identity, not by id, so the tagged object must still be in the list.
            Integer position = indexOfMessage(message);
            // Ids not listed here, such as the text views, do nothing outside select mode.
            switch (v.getId()) {
                case R.id.chat_file_ll:
                    if (listener != null) {
                        listener.onMessageAction(position, 0, null);
                    }
                    break;
                case R.id.chat_record_ll:
                    if (listener != null) {
                        listener.onMessageAction(position, 0, null);
                    }
                    break;

                // Opens the user picker for the sender id taken from getFileSize().
                case R.id.head_imageview:
                    ActivityLauncher.openUserPicker(context, message.getFileSize(), 4, 0L);
                    break;

                case R.id.location_rl:
                    if (listener != null) {
                        listener.onMessageAction(position, 0, null);
                    }
                    break;
                case R.id.chat_vote_ll:
                    if (listener != null) {
                        listener.onMessageAction(position, 0, null);
                    }
                    break;
                // The left picture in text-image bubbles and the single picture both pass target 0
                // and the tapped view; img1 passes target 1.
                case R.id.img: //双图左
                    if (listener != null) {
                        listener.onMessageAction(position, 0, v);
                    }
                    break;
                case R.id.video_img:
                    if (listener != null) {
                        listener.onMessageAction(position, 0, null);
                    }
                    break;
                case R.id.img1: //双图右
                    if (listener != null) {
                        listener.onMessageAction(position, 1, v);
                    }
                    break;
                // The warn button appears only on failed right-side rows (see bindCommon).
                case R.id.warn:
                    ((ChatActivity2)context).resendMessage(position);
                    break;
                case R.id.voip_ll:
                    if (listener != null) {
                        listener.onMessageAction(position, 0, null);
                    }
                    break;
                // Only right-side rows open the receipt status page.
                case R.id.receipt:
                    if (message.isDownloaded()) {
                        ActivityLauncher.openReceiptStatus(context, message.getFileName(), message.getDownloadedBytes());
                    }
                    break;
                // A tap on the voice bubble starts playback and may chain into playNext.
                case R.id.chat_voice_rl:
                    playVoice(v, position);
                    break;
                // Opens the quoted message by the session and message id stored in the link info.
                case R.id.reference_content:
                    ((ChatActivity2)context).openReference(
                            message.getLinkInfo().getSessionId(),
                            message.getLinkInfo().getMsgId());
                    break;
            }
        }
    }

    /**
     * Returns -1 when the exact object is not in the list.
     */
    private int indexOfMessage(MessageItem message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) == message) {
                return i;
            }
        }
        return -1;
    }

    //长按
    @Override
    public boolean onLongClick(View v) {
        // Always returns true, so the long press never also counts as a click. Select mode and
        // rows no longer listed get no menu.
        if (selectMode) return true;

        MessageItem message = (MessageItem) v.getTag(R.id.tag_first);
        final int messageIndex = indexOfMessage(message);
        if (messageIndex == -1) return true;

        int resId = v.getId();

        // The menu is built only when none is up, and menuShowing blocks a second one until an
        // item comes back.
        if (message != null && !menuShowing) {
            menuShowing = true;
            List<String> menuItems = new ArrayList<>();
            // Entries appear in this order, each only when its test on the message or the activity
            // passes. Delete and More are always last.
            if (((ChatActivity2)context).canAddToStickers(message)) {
                menuItems.add(addStickerLabel);
            }
            if (message.isInlinePreviewable() && ((ChatActivity2)context).canCreateTask()) {
                menuItems.add(createTaskLabel);
            }
            if (message.getType() == 0 || message.getType() == 7) {
                menuItems.add(copyLabel);
            }
            if (message.getState() == MessageInfo.MsgState.MSG_FAIL.getValue()) {
                menuItems.add(resendLabel);
            }
            // Speaker, forward, favorite, recall and reply entries are offered only for messages
            // that are not deleted.
            if (!message.isDeleted()) {
                if (message.getType() == 3) {
                    menuItems.add(AppContext.instance.getModelManager().getSettingModel().isSpeakerEnabled() ? speakerLabel : earpieceLabel);
                }
                if (message.isPreviewable()) {
                    menuItems.add(repostLabel);
                }
                if (message.isResumable()) {
                    menuItems.add(favoriteLabel);
                }
                if (message.isRecentDownload()) {
                    menuItems.add(recallLabel);
                }
                if (message.isNotCached()) {
                    menuItems.add(replyLabel);
                }
            }
            menuItems.add(deleteLabel);
            menuItems.add(moreLabel);
            ListDialog viewTypeDialog = new ListDialog(context, menuItems);
            viewTypeDialog.setItemClickListener(item -> {
                menuShowing = false;
                // The "/out_side" item clears the guard and returns without dismissing or acting.
                if (item.equals("/out_side")) {
                    return;
                }
                viewTypeDialog.dismiss();
                // The list may have shrunk while the menu was open, so a stale index ends here.
                if (messageIndex > messages.size() - 1) {
                    return;
                }
                // Resend goes by the index saved when the menu opened; every other label is handed
                // on with the message.
                if (item.equals(resendLabel)) {
                    ((ChatActivity2)context).resendMessage(messageIndex);
                } else {
                    ((ChatActivity2)context).handleMessageAction(message, item);
                }
            });
            ((ChatActivity2)context).postTask(viewTypeDialog::show);
        }

        return true;
    }

    /**
     * Walks a HashSet, so ids come back in no fixed order.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (long key : selectedKeys) {
            // Each key is mapped back to the id of the listed message that produced it. A key with
            // no such message is returned as it was stored.
            long id = key;
            for (MessageItem item : messages) {
                if (toSelectKey(item.getDownloadedBytes(), item.getLastUpdate()) == key) {
                    id = item.getDownloadedBytes();
                    break;
                }
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * Sums the lengths of the first three parts' titles for the row found by uid. A missing row or
     * null titles count as 0.
     */
    private int countTextLength(long msgId) {
        int total = 0;
        int messageIndex = ContentViewBinder.indexOfMessageByUid(messages, msgId);
        if (messageIndex != -1) {
            MessageItem message = messages.get(messageIndex);
            for (int i = 0; i < 3; i++) {
                if (message.getPart(i).getTitle() != null) {
                    total += message.getPart(i).getTitle().length();
                }
            }
        }
        return total;
    }

    /**
     * Refuses with a toast when 100 rows are already selected, or, outside single select, when the
     * text total would exceed 4000. The first accepted selection switches the activity into
     * selection mode.
     */
    public void selectMessage(long id, long msgId) {
        if (selectedKeys.size() >= 100) {
            ((BaseActivity)context).showToast(ResourceUtils.getString(R.string.msg_selection_reach_limit), false);
        } else {
            int length = countTextLength(msgId);
            // For example, with 3900 characters selected, a 150-character row is refused, since
            // 3900 + 150 = 4050 > 4000.
            if (!singleSelect && selectedTextLength + length > 4000) {
                ((BaseActivity)context).showToast(ResourceUtils.getString(R.string.msg_selection_reach_limit), false);
            } else {
                if (selectedKeys.size() == 0) {
                    ((ChatActivity2)context).setSelectionMode(true);
                }
                selectedTextLength += length;
                selectedKeys.add(toSelectKey(id, msgId));
            }
        }
    }

    /**
     * Assumes the row was selected; the activity leaves selection mode once the set is empty.
     */
    public void deselectMessage(long id, long msgId) {
        selectedTextLength -= countTextLength(msgId);
        selectedKeys.remove(toSelectKey(id, msgId));
        if (selectedKeys.size() == 0) {
            ((ChatActivity2)context).setSelectionMode(false);
        }
    }

    public interface MessageActionListener {
        /**
         * target is 0 for most actions and 1 for the second picture of a text-image bubble; view
         * is passed only for picture taps.
         */
        void onMessageAction(int position, int target, View view);
    }

    /**
     * Text gesture listener whose only action is a double tap, which opens the single-message
     * preview; clicks and long presses here do nothing.
     */
    private GestureHelper.GestureListener linkTouchListener = new GestureHelper.GestureListener() {
        @Override
        public void onClick(View v) {

        }

        @Override
        public int getActionFlags() {
            return 2;
        }

        @Override
        public void onDoubleClick(View v) {
            // The message comes from tag_first, which every bind sets on the views that carry this
            // listener.
            MessageItem message = (MessageItem)v.getTag(R.id.tag_first);
            ActivityLauncher.openSingleMessagePreview(context, message.getFileName(), message.getDownloadedBytes());
        }

        @Override
        public void onLongPress(View v, boolean down) {

        }
    };
}
