/*
 * Builds and fills Android views that preview a chat message's content, using one layout per
 * message type. createContentView picks a layout from the item's type, inflates it and hands it to
 * a bind method. That method finds child views by id and fills them from the item. Text parts go
 * through bindText and TextFormatter; images and video thumbnails go through ImageLoader, sized by
 * ImageUtils. BindOptions carries the settings shared by every bind call: the image flag,
 * read-only mode, a click listener and a height cap. The chat font size is read from the app
 * settings on each bind.
 */
package im.xinda.youdu.ui.navigation;

import android.content.Context;
import android.graphics.Point;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.ResultSection;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.adapter.ChatAdapter2;
import im.xinda.youdu.ui.adapter.ChatRecordAdapter;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.widget.AsyImageButton;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextFormatter;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.List;

public class ContentViewBinder {

    /**
     * Wraps the message list in a ChatRecordAdapter and gives it the options' item listener. This
     * is the only place BindOptions.itemListener is used in this class.
     */
    public static void setListAdapter(final Context context, ListView list, List<MessageItem> messages, BindOptions options) {
        ChatRecordAdapter adapter = new ChatRecordAdapter(context, messages);
        adapter.setListener(options.itemListener);
        list.setAdapter(adapter);
    }

    /**
     * Returns null for a null item and for type 8, which inflates nothing. Any type without a case
     * of its own falls to the plain text layout, the same as type 0. Each layout is inflated
     * without a parent, and the matching bind method fills it.
     */
    public static View createContentView(final Context context, MessageItem item, BindOptions options) {
        View convertView = null;
        if (item == null)
            return convertView;
        switch (item.getType()) {
            case 0:
                convertView = LayoutInflater.from(context).inflate(R.layout.content_text, null);
                bindTextContent(context, convertView, item, options);
                break;
            case 5:
                convertView = LayoutInflater.from(context).inflate(R.layout.content_text_image, null);
                bindTextImageContent(context, convertView, item, options);
                break;
            case 1:
                convertView = LayoutInflater.from(context).inflate(R.layout.content_image, null);
                bindImageContent(context, convertView, item, options);
                break;
            case 2:
                convertView = LayoutInflater.from(context).inflate(R.layout.content_file, null);
                bindFileContent(context, convertView, item, options);
                break;
            case 9:
                convertView = LayoutInflater.from(context).inflate(R.layout.content_video, null);
                bindVideoContent(context, convertView, item, options);
                break;
            case 3:
                convertView = LayoutInflater.from(context).inflate(R.layout.content_voice, null);
                bindVoiceContent(context, convertView, item, options);
                break;
            case 7:
                convertView = LayoutInflater.from(context).inflate(R.layout.content_reference, null);
                bindReferenceContent(context, convertView, item, options);
                break;
            case 8:
                break;
            default:
                convertView = LayoutInflater.from(context).inflate(R.layout.content_text, null);
                bindTextContent(context, convertView, item, options);
                break;
        }
        return convertView;
    }

    /**
     * A textSize of -1 keeps the size the view already has; any other value is applied in pixels.
     * The 1.2 multiplier adds 20% line spacing. In read-only mode no LinkMovementMethod is set, so
     * links in the text do not respond to taps. A section with an empty title hides the view
     * entirely, which is how missing parts of a message disappear.
     */
    public static void bindText(Context context, TextView view, ResultSection section, List<String> paths, float textSize, boolean isDownloaded, boolean readOnly) {
        view.setLineSpacing(0, 1.2f);
        if (textSize != -1) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (!readOnly) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (!StringUtils.isEmpty(section.getTitle())) {
            view.setVisibility(View.VISIBLE);
            SpannableStringBuilder sb = new TextFormatter().formatSection(context, section, paths);
            view.setText(sb);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the item's first section into the view with id content, at the chat font size derived
     * from the user's font setting.
     */
    public static void bindTextContent(Context context, View convertView, MessageItem item, BindOptions options) {
        TextView view = (TextView) convertView.findViewById(R.id.content);
        float textSize = MessageUtils.getChatFontSize(AppContext.instance.getModelManager().getSettings().getFontSize());
        bindText(context, view, item.getFirstPart(), item.getPaths(), textSize, item.isDownloaded(), options.readOnly);
    }

    /**
     * The image is requested from ImageLoader by file id and thumbnail path. The target's layout
     * size is then set from the bubble size computed from the image's own width and height. Each
     * axis that comes out as zero falls back to 50 dp on its own. For example, a computed size of
     * (0, 120) gives a width of 50 dp in pixels and a height of 120 px. The target must also be a
     * View, because the code casts it to reach its layout params.
     */
    public static void bindImageInfo(Context context, ImageTarget target, UIImageInfo imageInfo, BindOptions options) {
        ImageLoader.getInstance().loadImage(target, imageInfo.getFileId(), imageInfo.getThumbPath(), options.imageFlag);
        final Point imageSize = ImageUtils.computeBubbleSize(imageInfo.getWidth(), imageInfo.getHeight());
        ViewGroup.LayoutParams layoutParams = ((View) target).getLayoutParams();
        layoutParams.width = imageSize.x == 0 ? AppCommonUtils.dpToPx(context, 50) : imageSize.x;
        layoutParams.height = imageSize.y == 0 ? AppCommonUtils.dpToPx(context, 50) : imageSize.y;
        ((View) target).setLayoutParams(layoutParams);

    }

    public static void bindImageContent(Context context, View convertView, MessageItem item, BindOptions options) {
        AsyImageView img = (AsyImageView) convertView.findViewById(R.id.img);
        bindImageInfo(context, img, item.getImageInfo(), options);
        // Read-only mode removes focus and click handling from the image.
        if (options.readOnly) {
            img.setFocusableInTouchMode(false);
            img.setFocusable(false);
            img.setClickable(false);
        }
        // Android's setOnClickListener marks a view clickable, so this listener is attached after
        // the read-only block.
        if (options.clickListener != null) {
            img.setOnClickListener(options.clickListener);
        }
    }


    /**
     * Fills the name, the formatted size and an icon. The icon is chosen from the file name's
     * extension, so a name without an extension gets whatever FileIconHelper returns for that
     * case. The click listener goes on the whole file row, not on the icon.
     */
    public static void bindFileContent(Context context, View convertView, MessageItem item, BindOptions options) {
        TextView txt_filesize = (TextView) convertView.findViewById(R.id.file_size);
        TextView txt_filename = (TextView) convertView.findViewById(R.id.file_name);
        ImageView iv_fileimageview = (ImageView) convertView.findViewById(R.id.file_imageview);
        LinearLayout fileLayout = (LinearLayout) convertView.findViewById(R.id.chat_file_ll);
        if (options.clickListener != null) {
            fileLayout.setOnClickListener(options.clickListener);
        }
        txt_filesize.setText(AppCommonUtils.formatFileSize(item.getFileInfo().getSize()));
        txt_filename.setText(item.getFileInfo().getName());
        iv_fileimageview.setImageDrawable(context.getResources().getDrawable(FileIconHelper.getIconId(FileUtils.getExtension(item.getFileInfo().getName()))));
    }

    /**
     * The label is the raw duration number followed by the localized seconds string, with no space
     * between them. A duration of 12 gives "12" plus that suffix.
     */
    public static void bindVoiceContent(Context context, View convertView, MessageItem item, BindOptions options) {
        RelativeLayout chat_voice_rl = (RelativeLayout) convertView.findViewById(R.id.chat_voice_rl);
        TextView chat_voice_len_textview = (TextView) convertView.findViewById(R.id.chat_voice_len_textview);
        chat_voice_len_textview.setText(item.getAudioInfo().getDuration() + ResourceUtils.getString(R.string.sec));
        if (options.clickListener != null) {
            chat_voice_rl.setOnClickListener(options.clickListener);
        }

    }

    /**
     * The layout alternates three text parts with two image slots. Parts are taken from section 0
     * (first part), section 1 and section 2, and bindText hides any part whose title is empty.
     */
    public static void bindTextImageContent(Context context, View convertView, MessageItem item, BindOptions options) {
        TextView firstText = (TextView) convertView.findViewById(R.id.content);
        TextView secondText = (TextView) convertView.findViewById(R.id.content1);
        TextView thirdText = (TextView) convertView.findViewById(R.id.content2);
        AsyImageView[] images = new AsyImageView[2];
        images[0] = (AsyImageView) convertView.findViewById(R.id.img);
        images[1] = (AsyImageView) convertView.findViewById(R.id.img1);

        float textSize = MessageUtils.getChatFontSize(AppContext.instance.getModelManager().getSettings().getFontSize());
        bindText(context, firstText, item.getFirstPart(), item.getPaths(), textSize, item.isDownloaded(), options.readOnly);
        bindText(context, secondText, item.getPart(1), item.getPaths(), textSize, item.isDownloaded(), options.readOnly);
        bindText(context, thirdText, item.getPart(2), item.getPaths(), textSize, item.isDownloaded(), options.readOnly);
        // An image slot is shown only when its image info has a file id; otherwise it is hidden.
        for (int i = 0; i < 2; i++) {
            if (item.getImageInfoAt(i).getFileId() != null) {
                bindImageInfo(context, images[i], item.getImageInfoAt(i), options);
                if (options.clickListener != null) {
                    images[i].setOnClickListener(options.clickListener);
                }
                images[i].setVisibility(View.VISIBLE);
            } else {
                images[i].setVisibility(View.GONE);
            }
            // Read-only mode is applied after the click listener in this loop. Because of that
            // order, setClickable(false) has the last word and images stay unclickable even when a
            // listener was given.
            if (options.readOnly) {
                images[i].setFocusableInTouchMode(false);
                images[i].setFocusable(false);
                images[i].setClickable(false);
            }
        }
    }

    /**
     * First binds the message's own text through bindTextContent, then fills the quoted reference
     * below it. Unlike bindText, the reference view always gets the chat font size, because there
     * is no -1 check here.
     */
    public static void bindReferenceContent(Context context, View convertView, MessageItem item, BindOptions options) {
        bindTextContent(context, convertView, item, options);
        TextView referenceText = (TextView) convertView.findViewById(R.id.reference_content);
        float textSize = MessageUtils.getChatFontSize(AppContext.instance.getModelManager().getSettings().getFontSize());
        referenceText.setLineSpacing(0, 1.2f);
        referenceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (!options.readOnly) {
            referenceText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The quoted block is built as an opening curly quote, the sender name, a space and the
        // formatted time, then a newline and the referenced content. For example, sender A gives
        // “A <time> on the first line and the content on the next. formatReference receives both
        // the plain text and the builder it adds spans to.
        String text = "\u201c" + item.getLinkInfo().getSenderName() + " " + TimeFormatter.formatTime(item.getLinkInfo().getTime()) + "\n" + item.getLinkInfo().getContent();
        SpannableStringBuilder content = new SpannableStringBuilder(text);
        new TextFormatter().formatReference(context, text, content);
        referenceText.setText(content);
    }

    /**
     * Fills a title and a formatted body from the item's location info. The title gets the chat
     * font size and 1.2 line spacing, while the body keeps its layout's size.
     */
    public static void bindRecordContent(Context context, View convertView, MessageItem item, BindOptions options) {
        TextView title = (TextView) convertView.findViewById(R.id.record_title);
        TextView record = (TextView) convertView.findViewById(R.id.record_textview);
        title.setText(item.getLocationInfo().getTitle());
        title.setLineSpacing(0, 1.2f);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, MessageUtils.getChatFontSize(AppContext.instance.getModelManager().getSettings().getFontSize()));
        SpannableStringBuilder content = new SpannableStringBuilder(item.getLocationInfo().getContent());
        new TextFormatter().formatRecord(context, item.getLocationInfo().getContent(), content);
        record.setText(content);
    }

    public static void bindVideoContent(Context context, View convertView, MessageItem item, BindOptions options) {
        TextView txt_videosize = (TextView) convertView.findViewById(R.id.video_size);
        TextView txt_videotime = (TextView) convertView.findViewById(R.id.video_time);
        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.video_content_rl);
        AsyImageButton videoImageButton = (AsyImageButton) convertView.findViewById(R.id.video_img);
        ImageLoader.getInstance().loadVideoThumbnail(videoImageButton, item.getVideoInfo().getFileId(), options.imageFlag);

        // The thumbnail size from ImageUtils is enlarged by 1.45 on both axes. A positive
        // maxHeight then caps only the height, so the aspect ratio is not kept. For example, (100,
        // 200) becomes (145, 290), and with a maxHeight of 250 it becomes (145, 250). A maxHeight
        // of zero or less means no cap.
        Point size = ImageUtils.computeThumbnailSize(item.getVideoInfo().getWidth(), item.getVideoInfo().getHeight());
        size = new Point((int) (1.45f * size.x), (int) (1.45f * size.y));
        if (options.maxHeight > 0 && size.y > options.maxHeight) {
            size = new Point(size.x, options.maxHeight);
        }
        // The image button and its container get the same size, so the container wraps the
        // thumbnail exactly. If either axis is zero, both views fall back to a 160 dp square.
        ViewGroup.LayoutParams layoutParams = videoImageButton.getLayoutParams();
        layoutParams.width = size.x;
        layoutParams.height = size.y;
        if (size.x == 0 || size.y == 0) {
            layoutParams.width = layoutParams.height = AppCommonUtils.dpToPx(context, 160);
        }
        videoImageButton.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams containerParams = layout.getLayoutParams();
        containerParams.width = size.x;
        containerParams.height = size.y;
        if (size.x == 0 || size.y == 0) {
            containerParams.width = containerParams.height = AppCommonUtils.dpToPx(context, 160);
        }
        layout.setLayoutParams(containerParams);

        txt_videosize.setText(AppCommonUtils.formatFileSize(item.getVideoInfo().getSize()));
        txt_videotime.setText(AppCommonUtils.formatDuration(item.getVideoInfo().getDuration()));

        // The listener is attached before the read-only block, so in read-only mode the button
        // ends up unclickable even when a listener was given.
        if (options.clickListener != null) {
            videoImageButton.setOnClickListener(options.clickListener);
        }
        if (options.readOnly) {
            videoImageButton.setFocusableInTouchMode(false);
            videoImageButton.setFocusable(false);
            videoImageButton.setClickable(false);
        }
    }

    /**
     * Returns the first row with the message id, or -1 when none.
     */
    public static int indexOfMessageById(List<MessageItem> messages, long mid) {
        // Linear scan from index 0. It compares each item's getDownloadedBytes() value with mid
        // and stops at the first match.
        int idx = -1;
        for (int i = 0; i < messages.size(); i++) {
            MessageItem m = messages.get(i);
            if (m.getDownloadedBytes() == mid) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Linear scan from index 0. It compares each item's getLastUpdate() value with uid and returns
     * the first matching index, or -1 when nothing matches or the list is empty.
     */
    public static int indexOfMessageByUid(List<MessageItem> messages, long uid) {
        int idx = -1;
        for (int i = 0; i < messages.size(); i++) {
            MessageItem m = messages.get(i);
            if (m.getLastUpdate() == uid) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Settings shared by every bind call for one screen. imageFlag is passed to ImageLoader.
     * readOnly turns off link taps and view clicks. clickListener is attached to the tappable part
     * of each content type when it is non-null. A positive maxHeight caps the height of video
     * thumbnails.
     */
    public static class BindOptions {
        public ImageLoader.Flag imageFlag;
        public ChatAdapter2.MessageActionListener itemListener;
        public boolean readOnly;
        public View.OnClickListener clickListener;
        public int maxHeight;
    }
}
