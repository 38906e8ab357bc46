/*
 * Shows one favourited chat message read from the static currentMessage, which must be set before
 * the activity starts. The message is laid out as a list header with sender, send time and a
 * content view from ChatRecordBinder, plus a footer with the collect time. Clicks on the content
 * open images in a PhotoPreviewFragment overlay, open files or videos through Navigator, or play
 * and pause voice through an AudioPlayer whose callbacks drive the voice progress bar. The "more"
 * menu offers repost and unfavourite; the unfavourite result comes back as a notification that
 * closes the screen with RESULT_OK. Playback is completed on pause, and the account's decrypted
 * audio directory is deleted on destroy.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.helper.ChatRecordBinder;
import im.xinda.youdu.item.ActionItem;
import im.xinda.youdu.item.ChatMsgInfo;
import im.xinda.youdu.item.PhotoItem;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.loader.AudioPlayer;
import im.xinda.youdu.loader.ImageLoadHelper;
import im.xinda.youdu.loader.ImageLoader;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.fragment.PhotoPreviewFragment;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.AudioRecorder;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.LimitedMap;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.widget.HeadPortraitView;
import im.xinda.youdu.widget.OptionPopup2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectDetailActivity extends BaseActivity implements View.OnClickListener, AudioPlayer.PlaybackListener {
	
	/**
	 * Static input shared with the caller and read throughout without a null check.
	 */
	public static ChatMsgInfo currentMessage;
	private ListView listView;
	private View contentView;
	private HeadPortraitView headPortrait;
	private TextView nameText;
	private TextView sendTimeText;
	private TextView collectTimeText ;
	private LinearLayout contentContainer;
	private ProgressBar voiceProgress;
	private OptionPopup2 optionsPopup;
	private ImageView voiceIcon;
	private AudioPlayer audioPlayer;
	private AudioRecorder audioWakeLock;
	/**
	 * True while no voice playback is running; it gates progress-bar updates.
	 */
	private boolean audioFinished = true;
	private LimitedMap<String, String> recentCache = new LimitedMap<String, String>(1);
	private Context context = this;
	/**
	 * Ensures the preview fragment is created and added to the container only once.
	 */
	private boolean photoFragmentAdded;
	private PhotoPreviewFragment photoFragment;
	private FrameLayout photoBackground;
	private FrameLayout photoContainer;
	private List<PhotoItem> photoItems;
	/**
	 * Screen area of the tapped thumbnail, set in onClick just before showPhotoFragment and used
	 * as the start frame of the preview.
	 */
	private Rect thumbRect;
	private ImageLoadHelper photoLoadHelper = new ImageLoadHelper();
	
	
	
	@Override
	public boolean handleIntent(Intent intent) {
		
		return false;
	}
	
	@Override
	public int getContentViewId() {
		return R.layout.message_detail;
	}
	
	@Override
	public void initSetting(ActionBarSettings ss) {
		ss.notificationEnabled = true;
		ss.title = "收藏";
		ss.navigationIcon = NavigationIcon.BACK;
		
	}
	
	@Override
	public void findViewIds() {
		listView = (ListView) findViewById(R.id.listView);
		// Header and footer are inflated separately, so their child views are looked up on those
		// views rather than on the activity.
		View header = LayoutInflater.from(this).inflate(R.layout.collect_detail_content, null);
		View footerView = View.inflate(this,R.layout.collect_detail_content_footview,null);
		listView.addHeaderView(header);
		listView.addFooterView(footerView);
		// The list has no rows of its own; it only carries the header and footer added above.
		listView.setAdapter(null);
		
		headPortrait = (HeadPortraitView) header.findViewById(R.id.head_iamgeview);
		nameText = (TextView) header.findViewById(R.id.name);
		sendTimeText = (TextView) header.findViewById(R.id.sendTime);
		contentContainer = (LinearLayout) header.findViewById(R.id.contentContainer);
		
		collectTimeText = (TextView)footerView.findViewById(R.id.collectTime);
		// The preview container belongs to the activity layout, not the header.
		photoContainer = (FrameLayout) findViewById(R.id.chat_frgment_contain);
		photoBackground = (FrameLayout) findViewById(R.id.chat_frgment_bg);
	}
	
	@Override
	public void bindDataAndSetListeners() {
		audioPlayer = new AudioPlayer(this);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock is wrapped in an AudioRecorder and handed to the player.
		final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioRecThread");
		audioWakeLock = new AudioRecorder(wakeLock);
		audioPlayer.setAudioRecThread(audioWakeLock);
		// When playback ends, the bar and icon go back to their idle state.
		audioPlayer.setOnCompletionListener(new AudioPlayer.CompletionListener() {
			@Override
			public void onCompletion() {
				audioFinished = true;
				voiceProgress.setProgress(0);
				voiceIcon.setImageResource(R.drawable.player_play_btn);
			}
		});
		// Binds the player to this message's audio id up front.
		audioPlayer.setView(currentMessage.getUiAudioInfo().getId(), null, currentMessage.isMine());
		markSessionRead();
		
	}
	
	private void markSessionRead() {
		// The returned UserInfo fills the name at once, and the callback overwrites it when the
		// lookup finishes.
		UserInfo userInfo =ModelManager.getModelMgr().getOrgModel().findUserInfo(currentMessage.getSender(), new ResultCallback<UserInfo>() {
			@Override
			public void onFinished(UserInfo orgItem) {
				nameText.setText(OrgUtils.getOrgDisplayName(orgItem));
			}
		});
		ImageLoader.getInstance().loadHead(headPortrait,currentMessage.getSender()
				);
		nameText.setText(OrgUtils.getOrgDisplayName(userInfo));
		sendTimeText.setText(TimeFormatter.getSlashLikeTimeString(currentMessage.getSendTime()));
		String collectTime = String.format("收藏时间:%s",TimeFormatter.getSlashLikeTimeString(currentMessage.getCollecTime()));
		collectTimeText.setText(collectTime);
		
		ChatRecordBinder.ChatRecordBindConfig config = new ChatRecordBinder.ChatRecordBindConfig();
		config.onClickListener = this;
		config.imageFlag = ImageLoader.Flag.CHAT;
		
		contentView = ChatRecordBinder.createContentView(this, currentMessage, config);
		// voiceProgress and voiceIcon are looked up only for message type 3; the voice handlers
		// below use them.
		if(currentMessage.getMsgType() == 3){
			voiceProgress = (ProgressBar) contentView.findViewById(R.id.voiceProgress);
			voiceIcon = (ImageView)contentView.findViewById(R.id.chat_voice_iamgeview);
		}
		// Clearing first keeps a repeated bind from stacking content views.
		contentContainer.removeAllViews();
		contentContainer.addView(contentView);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_more,menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void setPart() {
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.img1: // deliberate fallthrough
			case R.id.img: {
				// Converts the tapped view to a rectangle below the status bar, e.g. screen y 300
				// with a 75 px status bar and a 150 px tall view gives top 225, bottom 375.
				int[] screenLocation = new int[2];
				view.getLocationOnScreen(screenLocation);
				int left = screenLocation[0];
				int top = screenLocation[1] - AppUtils.getStatusBarHeight(this);
				thumbRect = new Rect(left, top, left + view.getWidth(), top + view.getHeight());
				// R.id.img maps to preview index 0 and R.id.img1 to 1.
				int pos = view.getId() == R.id.img ? 0 : 1;
				showPhotoFragment(pos);
				break;
			}
			case R.id.chat_file_ll:
				Navigator.gotoChatFile(context,currentMessage.getUIFileInfo(),currentMessage.getSessionId(),currentMessage.getMsgId());
				break;
			case R.id.video_img:
				Navigator.gotoVideoPlayer(this, currentMessage.getUiVideoInfo().getId(),
						currentMessage.getUiVideoInfo().getName());
				break;
			case R.id.chat_voice_rl:
				// When the player is not active, it starts through playOrPause, then
				// isPlayingState decides whether this tap pauses or resumes.
				if (!audioPlayer.isPlaying()) {
					audioPlayer.setPlayBackListener(this);
					audioPlayer.playOrPause(currentMessage.getUiAudioInfo().getId());
				}
				if (audioPlayer.isPlayingState()) {
					voiceIcon.setImageResource(R.drawable.player_play_btn);
					audioPlayer.pause();
				} else {
					voiceIcon.setImageResource(R.drawable.player_stop_btn);
					audioFinished = false;
					audioPlayer.resume();
				}
				break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (audioPlayer != null) {
			// Completing playback here stops audio when the screen leaves the foreground.
			audioPlayer.doCompletion(true);
		}
	}
	
	public void showPhotoFragment(int pos) {
		// commitAllowingStateLoss lets the add go through even after the activity state was saved.
		if (!photoFragmentAdded) {
			photoFragment = new PhotoPreviewFragment();
			photoFragment.setLoadHelper(photoLoadHelper);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.chat_frgment_contain, photoFragment)
					.commitAllowingStateLoss();
			photoFragmentAdded = true;
		}
		// The photo list is rebuilt only when the preview is not already open.
		if (!photoFragment.getIsShow()) {
			photoFragment.setSmoothClose(true);
			photoFragment.setShowDownloadButton(false);
			photoItems = new ArrayList<PhotoItem>();
			PhotoItem photo1 = PhotoItem.valueOf(currentMessage,0);
			photoItems.add(photo1);
			// A second image is added only if it has an id, so the list holds one or two items,
			// matching index 0 or 1.
			if(currentMessage.getUiImageInfo(1).getId() != null) {
				PhotoItem photo2 = PhotoItem.valueOf(currentMessage,1);
				photoItems.add(photo2);
			}
			photoLoadHelper.setList(photoItems);
			// The preview animates into the full size of the container.
			Rect destFrame = new Rect(0, 0, photoContainer.getWidth(), photoContainer.getHeight());
			photoFragment.show(thumbRect, destFrame);
			photoFragment.setPosition(pos);
		}
	}
	
	public void closePhotoFragment() {
		photoFragment.close();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		// Back closes an open preview first instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && photoFragment
				!= null && photoFragment.getIsShow()) {
			closePhotoFragment();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.system_more:
				List<ActionItem> items = new ArrayList<ActionItem>();
				// Repost is offered only when the message allows it.
				if(currentMessage.canRepost()) {
					items.add(new ActionItem(0, "转发"));
				}
				items.add(new ActionItem(0, "取消收藏"));
				optionsPopup = new OptionPopup2(this, null, items, new OptionPopup2.OptionClickListener() {
					@Override
					public void onOptionItemClick(int position) {
						optionsPopup.dismiss();
						// The choice is made by title, not position, because position 0 is either
						// repost or unfavourite depending on canRepost.
						if("取消收藏".equals(items.get(position).title)){
							ModelManager.getModelMgr().getCollectionModel().removeFavMsg(currentMessage.getSessionId(),currentMessage.getMsgId());
						}else {
							Navigator.gotoShare(CollectDetailActivity.this, currentMessage.getSessionId(), currentMessage.getMsgId(),7);
						}
					}
				});
				if (!optionsPopup.iShowing()) {
					optionsPopup.show(((BaseActivity)context).toolbar);
				}
				
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@NotificationHandler(name = "REMOVE_FAV_MSG_RESULT")
	void onRemFavMsg(String sessionId,long msgId,boolean success){
		// Only a successful result for this exact session and message closes the screen.
		if(success && sessionId.equals(currentMessage.getSessionId()) && msgId == currentMessage.getMsgId()){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	private void updateVoiceProgress(final int progress) {
		
		// Progress is treated as a percentage out of 100 and is shown only while playback is
		// running.
		if (!audioFinished && audioPlayer.isPlaying()) {
			voiceProgress.setMax(100);
			voiceProgress.setProgress(progress);
		}
	}
	
	@Override
	public void onPrepared() {
		audioFinished = false;
		voiceIcon.setImageResource(R.drawable.player_stop_btn);
		updateVoiceProgress(0);
		
	}
	
	@Override
	public void onProgress(int progress) {
		updateVoiceProgress(progress);
		
	}
	@NotificationHandler(name = "NOTIFICATION_REPOST_FINISH")
	void onRepostFinish(){
		showHint("已转发",true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Deletes the audio folder under the current account's decryption directory when the
		// screen is destroyed.
		FileUtils.deleteDirectory(new File(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/audio"));
		
	}
	
}
