/*
 * Square album grid cell that shows an image loaded through ImageTarget and, outside browser mode,
 * a checkbox for picking it. Selection goes through the host activity: setChecked asks
 * AlbumActivity or ChatPhotoPreviewActivity to select or deselect the item's uri. The check state
 * and overlay change through setSelect only when that call returns true. In AlbumActivity, video
 * items are size-checked before selection.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.activities.AlbumActivity;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.utils.ResourceUtils;

public class AlbumItemView extends FrameLayout implements ImageTarget {

	public AsyImageView image;
	private ImageView selectIcon;
	/**
	 * Mirrors the visual selection; only setSelect changes it in non-browser mode, and
	 * setIsBrowserMode(false) resets it.
	 */
	private boolean checked;
	private boolean browserMode;
	private Context context;
	private boolean isVideo;//是否为视频
	private boolean showVideoIcon;//是否显示视频的标志
	private ImageView videoIcon;

	public AlbumItemView(Context context, boolean isBrowserMode) {
		// The inflating constructor must run first, because setIsBrowserMode and setVideoMode use
		// the inflated views; the video icon starts hidden.
		this(context, null, 0);
		setIsBrowserMode(isBrowserMode);
		setVideoMode(false, false);
	}
	public void setVideoMode(boolean showVideoIcon, boolean isVideo){
		this.showVideoIcon = showVideoIcon;
		// isVideo is true only when the icon is shown as well, so setChecked's size check needs
		// both flags.
		this.isVideo = showVideoIcon && isVideo;
		videoIcon.setVisibility(showVideoIcon?VISIBLE:GONE);
		if(showVideoIcon) videoIcon.setImageDrawable(getResources().getDrawable(this.isVideo ? R.drawable.a12000_021 : R.drawable.a12000_033));
	}
	public AlbumItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.album_image_item, this);
		image = (AsyImageView) findViewById(R.id.album_gridview_item_img);
		videoIcon = (ImageView) findViewById(R.id.album_video_icon);
	}

	public void setIsBrowserMode(boolean isBrowserMode) {
		this.browserMode = isBrowserMode;
		// Looked up once and reused on later calls.
		if (selectIcon == null)
			selectIcon = (ImageView) findViewById(R.id.album_gridview_item_selected);
		if (!isBrowserMode) {
			selectIcon.setVisibility(View.VISIBLE);
			// Entering select mode resets checked without touching the overlay or the icon image.
			checked = false;
			selectIcon.setOnClickListener(v -> toggleChecked());
		} else {
			selectIcon.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));

		int childWidthSize = getMeasuredWidth();
		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childWidthSize,
				View.MeasureSpec.EXACTLY);
		heightMeasureSpec = widthMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setChecked(boolean checked) {
		boolean callSuccess = false;
		if (checked) {
			if (context instanceof AlbumActivity) {
				// 选中视频时,需判断视频文件是否超过设置的大小
				if(showVideoIcon && isVideo){
					CommonConfig commonSet = AppContext.instance.getModelManager().getConfigModel().getVideoUploadConfig();
					// Selection is refused with a hint when the video size config exists and is
					// either disabled or its getValueByMB() is below FileUtils.getFileLength of
					// the uri; a null config skips the check.
					if (commonSet != null && ( !commonSet.isEnable() || commonSet.getValueByMB()< FileUtils.getFileLength(image.getUri()))) {
						((BaseActivity)context).showHintView(ResourceUtils.getString(R.string.video_file_size_oversize), false);
						return;
					}
				}
				callSuccess = ((AlbumActivity) context).selectPath(image.getUri());
			} else if (context instanceof ChatPhotoPreviewActivity) {
				callSuccess = ((ChatPhotoPreviewActivity) context).selectImage(image.getUri());
			}
		} else {
			if (context instanceof AlbumActivity) {
				callSuccess = ((AlbumActivity) context).deselectPath(image.getUri());
			} else if (context instanceof ChatPhotoPreviewActivity) {
				callSuccess = ((ChatPhotoPreviewActivity) context).deselectImage(image.getUri());
			}
		}
		// Any other host context leaves callSuccess false, so nothing changes on screen.
		if (callSuccess) setSelect(checked);
	}

	public void toggleChecked() {
		setChecked(!checked);
	}

	@Override
	public void setDrawable(Drawable bitmap) {
		if (image != null) {
			// Drawables are shown centered without scaling, while loaded bitmaps below use
			// CENTER_CROP.
			image.setScaleType(ImageView.ScaleType.CENTER);
			image.setImageDrawable(bitmap);
		}
	}

	@Override
	public void setBitmap2(Bitmap bitmap, boolean isFromMemCache) {
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Only the memory-cache path goes through setBitmap and its 150 ms fade-in; other bitmaps
		// are set without animation.
		if (!isFromMemCache)
			image.setImageBitmap(bitmap);
		else
			setBitmap(bitmap);
	}

	public void setBitmap(Bitmap bitmap) {
		if (image != null) {
			image.setImageBitmap(bitmap);
			ViewAnimations.fadeIn(image, 150L);
		}
	}

	@Override
	public void setUri(String uri) {
		image.setUri(uri);
	}

	@Override
	public String getUri() {
		return image.getUri();
	}

	@Override
	public void setSelect(boolean selected) {
		// Ignored in browser mode. Selected items get a half-transparent white filter (alpha 125)
		// and the checked checkbox icon.
		if (!browserMode) {
			this.checked = selected;
			if (selected) {
				image.setColorFilter(Color.argb(125, 255, 255, 255));
				selectIcon.setImageResource(R.drawable.checkbox_click);
			} else {
				image.setColorFilter(null);
				selectIcon.setImageResource(R.drawable.checkbox_gallary);
			}
		}
	}
}
