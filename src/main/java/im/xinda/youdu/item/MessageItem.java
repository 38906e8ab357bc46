/*
 * Holds one message row's display state: a type code, a state, flags, counters and detail objects
 * for the file, images, audio, video, text parts and others. Each detail getter creates its object
 * on first call and keeps it, so a getter never returns null but reading through it adds the
 * object. The predicates combine the type code with the static type lists, the state with
 * MSG_SUCC, the deleted and downloaded flags and local file presence. The second group of
 * accessors writes to the same fields as the first, so a value set under one name is read back
 * under the other.
 */
package im.xinda.youdu.item;

import im.xinda.youdu.ResourceIds.StringRes;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageItem {

	/**
	 * Used only by isRecentDownload; it has the same eight codes as cacheTypes, which only
	 * isResumable reads.
	 */
	private final static List<Integer> playableTypes = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 5, 7, 8, 9));

	private final static List<Integer> cacheTypes = new ArrayList<Integer>(
			Arrays.asList(0, 1, 2, 3, 5, 7, 8, 9));
	/**
	 * Read by isPreviewable and isLoadable (and so isShareable); unlike the lists above it
	 * contains 24 and lacks 3.
	 */
	private final static List<Integer> audioLikeTypes = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 5, 7, 8, 9, 24));
	/**
	 * Read only by isInlinePreviewable.
	 */
	private final static List<Integer> imageTypes = new ArrayList<Integer>(
			Arrays.asList(0, 1, 5));

	private String localPath;
	private int type;
	private long fileSize;
	private long timestamp;
	private String senderName;
	private int level;
	private boolean flaggedOnce;
	private boolean downloaded;
	private int state;
	private long lastUpdate;
	private boolean deleted;
	private String fileName;
	private long duration;
	private long downloadedBytes;
	/**
	 * Both start as empty lists, but setIds/setPaths and the at-list setters store whatever list
	 * they get, null included.
	 */
	private List<Long> ids = new ArrayList<Long>();
	private List<String> paths = new ArrayList<String>();
	private String thumbnail;
	private List<DetailField> mediaItems = new ArrayList<>();
	private UIFileInfo fileInfo;
	private UIImageInfo imageInfo, thumbnailInfo;
	private UIVideoInfo videoInfo;
	private UIAudioInfo audioInfo;
	private ProfileInfo profileInfo;
	private GroupMessageItem linkInfo;
	private KeyValueEntry locationInfo;
	private ResultSection firstPart, secondPart, thirdPart;
	private TimeSpan detailInfo;
	private ResultRow mediaData;
	private MessageExtraInfo jobInfo;
	private ShareInfo kindInfo;
	/**
	 * Starts at -2, so hasPosition and isPositionUnset are both false and getRemaining is 0 until
	 * a value is set.
	 */
	private int position = -2;
	private MapPoint mentionInfo;
	private int offset;
	private boolean original;
	private boolean flagged;
	private boolean needsUpdate;

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public ProfileInfo getProfileInfo() {
		if (profileInfo == null)
			profileInfo = new ProfileInfo();
		return profileInfo;
	}

	public GroupMessageItem getLinkInfo() {
		if (linkInfo == null)
			linkInfo = new GroupMessageItem();
		return linkInfo;
	}

	public KeyValueEntry getLocationInfo() {
		if (locationInfo == null)
			locationInfo = new KeyValueEntry();
		return locationInfo;
	}

	public UIFileInfo getFileInfo() {
		if (fileInfo == null) {
			fileInfo = new UIFileInfo();
		}
		return fileInfo;
	}

	/**
	 * Reads the fields directly rather than through the creating getters, so it allocates nothing;
	 * it returns those already created that have a file id, in the order image, thumbnail, file,
	 * audio, video.
	 */
	public List<UIFileInfo> getAvailableFiles() {
		List<UIFileInfo> result = new ArrayList<>();
		if (imageInfo != null && imageInfo.hasFileId()) {
			result.add(imageInfo);
		}
		if (thumbnailInfo != null && thumbnailInfo.hasFileId()) {
			result.add(thumbnailInfo);
		}
		if (fileInfo != null && fileInfo.hasFileId()) {
			result.add(fileInfo);
		}
		if (audioInfo != null && audioInfo.hasFileId()) {
			result.add(audioInfo);
		}
		if (videoInfo != null && videoInfo.hasFileId()) {
			result.add(videoInfo);
		}
		return result;
	}

	/**
	 * Index 0 gives imageInfo; any other index, negative ones included, gives thumbnailInfo.
	 */
	public UIImageInfo getImageInfoAt(int index) {
		if (index == 0) {
			if (imageInfo == null) {
				imageInfo = new UIImageInfo();
			}
			return imageInfo;
		} else {
			if (thumbnailInfo == null) {
				thumbnailInfo = new UIImageInfo();
			}
			return thumbnailInfo;
		}
	}

	public UIImageInfo getImageInfo() {
		return getImageInfoAt(0);
	}

	/**
	 * Joins part titles: part 0 is skipped when the type is 1, then for parts 1 and 2 the
	 * bracketed picture string goes first if includeImageName is set and image i-1 has a file id.
	 * Example: type 1 with only image 0 holding a file id gives the picture string, then part 1's
	 * title, then part 2's. Calling it creates both image infos and the parts it reads.
	 */
	public String buildText(boolean includeImageName) {
		StringBuilder sb = new StringBuilder();
		if (getType() != 1) {
			sb.append(getFirstPart().getTitle());
		}
		for (int i = 1; i < 3; ++i) {
			if (includeImageName && getImageInfoAt(i - 1).hasFileId()) {
				sb.append(ResourceUtils.getString(StringRes.pic_with_bracket));
			}
			sb.append(getPart(i).getTitle());
		}
		return sb.toString();
	}

	public String getTextContent() {
		return buildText(true);
	}

	public ResultSection getFirstPart() {
		return getPart(0);
	}

	/**
	 * 0 and 1 pick the first two parts; every other index, negative ones included, picks the
	 * third.
	 */
	public ResultSection getPart(int index) {
		if (index == 0) {
			if (firstPart == null) {
				firstPart = new ResultSection();
			}
			return firstPart;
		} else if (index == 1) {
			if (secondPart == null) {
				secondPart = new ResultSection();
			}
			return secondPart;
		} else {
			if (thirdPart == null) {
				thirdPart = new ResultSection();
			}
			return thirdPart;
		}
	}

	public UIVideoInfo getVideoInfo() {
		if (videoInfo == null) {
			videoInfo = new UIVideoInfo();
		}
		return videoInfo;
	}

	public UIAudioInfo getAudioInfo() {
		if (audioInfo == null) {
			audioInfo = new UIAudioInfo();
		}
		return audioInfo;
	}

	public ResultRow getMediaData() {
		if (mediaData == null) {
			mediaData = new ResultRow();
		}
		return mediaData;
	}

	public TimeSpan getDetailInfo() {
		if (detailInfo == null) {
			detailInfo = new TimeSpan();
		}
		return detailInfo;
	}

	public MessageExtraInfo getJobInfo() {
		if (jobInfo == null) {
			jobInfo = new MessageExtraInfo();
		}
		return jobInfo;
	}

	public ShareInfo getKindInfo() {
		if (kindInfo == null) {
			kindInfo = new ShareInfo();
		}
		return kindInfo;
	}

	public MapPoint getMentionInfo() {
		if (mentionInfo == null) {
			mentionInfo = new MapPoint();
		}
		return mentionInfo;
	}

	/**
	 * fileId must not be null, since equals is called on it. It is matched against the file, image
	 * 0, the thumbnail and the video in that order; the first match gets the progress and
	 * DOWNLOADING and yields true, no match yields false. Each of those four objects is created if
	 * absent.
	 */
	public boolean startDownload(String fileId, int progress) {
		if (fileId.equals(getFileInfo().getFileId())) {
			getFileInfo().setProgress(progress);
			getFileInfo().setState(UIFileInfo.State.DOWNLOADING);
		} else {
			for (int i = 0; i < 2; ++i) {
				UIImageInfo image = getImageInfoAt(i);
				if (fileId.equals(image.getFileId())) {
					image.setProgress(progress);
					image.setState(UIFileInfo.State.DOWNLOADING);
					return true;
				}
			}
			if (fileId.equals(getVideoInfo().getFileId())) {
				getVideoInfo().setProgress(progress);
				getVideoInfo().setState(UIFileInfo.State.DOWNLOADING);
			} else {
				return false;
			}
		}
		return true;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public MessageItem() {
	}

	/**
	 * Only types 2, 1 and 9 wait for their file, image or video to exist locally; every other type
	 * is ready.
	 */
	public boolean isReady() {
		boolean ready = true;
		switch (type) {
		case 2:
			ready = getFileInfo().existsLocally();
			break;
		case 1:
			ready = getImageInfo().existsLocally();
			break;
		case 9:
			ready = getVideoInfo().existsLocally();
			break;
		}
		return ready;
	}

	/**
	 * The window is 900,000 ms: with timestamp 1,000,000 it holds until now reaches 1,900,000.
	 * Given the aliases below, downloaded is also isSelf and downloadedBytes the message id.
	 */
	public boolean isRecentDownload() {
		long now = System.currentTimeMillis();
		// sent successfully within the last 15 minutes
		return (getState() == MessageInfo.MsgState.MSG_SUCC.getValue() && downloaded && this.getDownloadedBytes() > 0)
				&& timestamp + 1000 * 60 * 15 >= now && playableTypes.contains(type);
	}

	/**
	 * isLoadable adds isReady to this same check.
	 */
	public boolean isPreviewable() {
		return !deleted && audioLikeTypes.contains(type);
	}

	/**
	 * Needs MSG_SUCC, a type of 0, 1 or 5, and isReady.
	 */
	public boolean isInlinePreviewable() {
		return state == MessageInfo.MsgState.MSG_SUCC.getValue() && imageTypes.contains(type) && isReady();
	}

	public boolean isLoadable() {
		return !deleted && audioLikeTypes.contains(type) && isReady();
	}

	/**
	 * Uses downloadedBytes, which setMsgId also writes, so any positive message id passes this
	 * test.
	 */
	public boolean isResumable() {
		return !deleted && this.getDownloadedBytes() > 0 && cacheTypes.contains(type);
	}

	/**
	 * fileName is also the session id and downloaded also isSelf.
	 */
	public boolean isNotCached() {
		return !isDownloaded() && Session.isNormalSession(fileName);
	}

	/**
	 * Types 8 and 24 pass isLoadable but are excluded here.
	 */
	public boolean isShareable() {
		return state == MessageInfo.MsgState.MSG_SUCC.getValue() && isLoadable()
				&& (type != 8 && type != 24);
	}

	/**
	 * Inclusive range 1 to 4; setClientType writes the same level field.
	 */
	public boolean isInRange() {
		return level >= 1 && level <= 4;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isRead() {
		return flaggedOnce;
	}

	public void setRead(boolean read) {
		this.flaggedOnce = read;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public List<Long> getIds() {
		return ids;
	}

	public void setIds(List<Long> ids) {
		this.ids = ids;
	}

	public List<String> getPaths() {
		return paths;
	}

	public void setPaths(List<String> paths) {
		this.paths = paths;
	}

	public List<DetailField> getMediaItems() {
		return mediaItems;
	}

	/**
	 * && binds tighter than ||: every type other than 4 is ready, and type 4 is ready unless the
	 * media status is 0 or 1. Short-circuiting means mediaData is created only for type 4.
	 */
	public boolean isMediaDataReady() {
		return type != 4 || getMediaData().getStatus() != 0 && getMediaData().getStatus() != 1;
	}

	public void setNeedsUpdate(boolean needsUpdate) {
		this.needsUpdate = needsUpdate;
	}

	public boolean isNeedsUpdate() {
		return needsUpdate;
	}

	/**
	 * Only types 5 and 1, and only when image 0 exists locally.
	 */
	public boolean isOriginalImageReady() {
		return (type == 5 || type == 1) && getImageInfoAt(0).existsLocally();
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Position minus offset, floored at 0: position 5 with offset 2 gives 3, while the default -2
	 * gives 0.
	 */
	public int getRemaining() {
		return Math.max(0, position - offset);
	}

	/**
	 * A position of -2 satisfies neither this nor isPositionUnset, which needs exactly -1.
	 */
	public boolean hasPosition() {
		return position >= 0;
	}

	public boolean isPositionUnset() {
		return position == -1;
	}

	/**
	 * Reads needsUpdate and downloaded, which setNeedReceipt and setSelf also write.
	 */
	public boolean isPendingSync() {
		return needsUpdate && !downloaded;
	}

	/**
	 * Types 2, 3, 8 and 9.
	 */
	public boolean isMediaType() {
		return type == 2 || type == 8 || type == 9
				|| type == 3;
	}

	public boolean isOriginal() {
		return original;
	}

	public void setOriginal(boolean original) {
		this.original = original;
	}

	//---------------- chat row fields as the message parser sets them ----------------
	// The parser (MessageUtils, MessageSender) names the row's fields by their message meaning;
	// the fields above hold them: type is the view type, downloadedBytes the message id,
	// lastUpdate the local id, timestamp the send time, fileSize the sender's gid, downloaded
	// whether the current user sent it, fileName the session id, level the client type,
	// position/offset the receiver/read counts, needsUpdate whether a read receipt is due,
	// deleted a parse error, original an announcement, paths/ids the mentioned users,
	// flagged a hung-up call, thumbnail the type name and duration the favourite time.

	private String entName;

	/**
	 * getViewType, getMsgType and getType all read one field, so the last setter called wins.
	 */
	public int getViewType() {
		return type;
	}

	public void setViewType(int viewType) {
		this.type = viewType;
	}

	public int getMsgType() {
		return type;
	}

	public void setMsgType(int msgType) {
		this.type = msgType;
	}

	/**
	 * Shares downloadedBytes, so it feeds isRecentDownload and isResumable.
	 */
	public long getMsgId() {
		return downloadedBytes;
	}

	public void setMsgId(long msgId) {
		this.downloadedBytes = msgId;
	}

	/**
	 * Shares lastUpdate with getLastUpdate.
	 */
	public long getLocalId() {
		return lastUpdate;
	}

	public void setLocalId(long localId) {
		this.lastUpdate = localId;
	}

	/**
	 * Sets timestamp, the start of the isRecentDownload window.
	 */
	public void setSendTime(long sendTime) {
		this.timestamp = sendTime;
	}

	/**
	 * Shares fileSize with getFileSize.
	 */
	public long getSender() {
		return fileSize;
	}

	public void setSender(long sender) {
		this.fileSize = sender;
	}

	/**
	 * The same flag as isDownloaded, so it also drives isRecentDownload, isNotCached and
	 * isPendingSync.
	 */
	public boolean isSelf() {
		return downloaded;
	}

	public void setSelf(boolean self) {
		this.downloaded = self;
	}

	/**
	 * The same field isNotCached passes to Session.isNormalSession.
	 */
	public String getSessionId() {
		return fileName;
	}

	public void setSessionId(String sessionId) {
		this.fileName = sessionId;
	}

	public void setClientType(int clientType) {
		this.level = clientType;
	}

	/**
	 * Name of the sender's enterprise when the sender belongs to another one.
	 */
	public String getSenderTag() {
		return entName;
	}

	public void setEntName(String entName) {
		this.entName = entName;
	}

	/**
	 * Sets position, so a receiver count of 0 or more makes hasPosition true.
	 */
	public void setReceiverCount(int receiverCount) {
		this.position = receiverCount;
	}

	/**
	 * Sets offset, subtracted from the receiver count in getRemaining.
	 */
	public void setReadCount(int readCount) {
		this.offset = readCount;
	}

	public void setNeedReceipt(boolean needReceipt) {
		this.needsUpdate = needReceipt;
	}

	/**
	 * Sets deleted, which makes isPreviewable, isLoadable, isResumable and isShareable false.
	 */
	public void setError(boolean error) {
		this.deleted = error;
	}

	public void setAnnouncement(boolean announcement) {
		this.original = announcement;
	}

	/**
	 * Replaces the paths list outright instead of adding to it.
	 */
	public void setAtList(List<String> atList) {
		this.paths = atList;
	}

	public void setAtUsers(List<Long> atUsers) {
		this.ids = atUsers;
	}

	/**
	 * The same list that getIds returns and setAtUsers replaces.
	 */
	public List<Long> getAtUserIds() {
		return ids;
	}

	/**
	 * Read back through isFlagged.
	 */
	public void setHungUp(boolean hungUp) {
		this.flagged = hungUp;
	}

	/**
	 * Shares thumbnail with getThumbnail.
	 */
	public String getTypeName() {
		return thumbnail;
	}

	public void setTypeName(String typeName) {
		this.thumbnail = typeName;
	}

	/**
	 * A null time is stored as 0; getDuration returns the value.
	 */
	public void setFavTime(Long favTime) {
		this.duration = favTime == null ? 0 : favTime;
	}
}
