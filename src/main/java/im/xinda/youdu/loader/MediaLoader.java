/*
 * Reads images and, optionally, mp4 videos from the device's MediaStore into one shared MediaList,
 * then groups that list into albums by directory. loadMedia, getAlbums and loadAsync all fill or
 * read the same mediaList, and each load appends to it without clearing. queryImagesAfter,
 * queryVideosAfter and getLatestMedia find the newest item modified after a timestamp and leave
 * the list untouched. saveToGallery inserts a file into the image store and asks the media scanner
 * to index it.
 */
package im.xinda.youdu.loader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import im.xinda.youdu.ResourceIds.StringRes;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.utils.Image;
import im.xinda.youdu.utils.MediaList;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaLoader {

	private Context context;
	/**
	 * Set only by loadImages once its cursor is non-null; getAlbums checks it so it does not load
	 * images a second time.
	 */
	private boolean loaded;
	private boolean showVideos;
	private MediaList mediaList;
	// minimum media size in KB; smaller files are skipped
	private static int minSizeKb = 0;
	/**
	 * Readers fetch these columns by position, so the order matters: data, id, directory, size,
	 * date added.
	 */
	private static final String[] imageColumns =  {  
		MediaStore.Images.Media.DATA,
		MediaStore.Images.Media._ID,  
		MediaStore.Images.Media.BUCKET_DISPLAY_NAME,  
		MediaStore.Images.Media.SIZE,  
		MediaStore.Images.Media.DATE_ADDED
	};
	/**
	 * Size and directory are swapped here compared with imageColumns, which is why the video
	 * readers take size from index 2 and directory from index 3.
	 */
	private static final String[] videoColumns = {
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.SIZE,
		MediaStore.Video.Media.BUCKET_DISPLAY_NAME, 
		MediaStore.Video.Media.DATE_ADDED,
		MediaStore.Video.Media.MIME_TYPE
	};
	
	public MediaLoader(Context context) {
		this.context = context;
		this.loaded = false;
		this.mediaList = new MediaList();
		this.mediaList.setDirName(ResourceUtils.getString(StringRes.all_pictures));
		// minSizeKb is static, so building any loader sets the 20 KB threshold for every instance.
		minSizeKb = 20;
	}
	
	public void setShowVideos(boolean showVideos) {
		this.showVideos = showVideos;		
		// This name is also the key under which getAlbums stores the whole list.
		this.mediaList.setDirName(showVideos ? ResourceUtils.getString(StringRes.pictures_and_videos) : ResourceUtils.getString(StringRes.all_pictures));
	}
	
	// returns the newer of the latest image and the latest mp4 video modified after the given time
	public Image getLatestMedia(long afterTimeSeconds) {
		Image ret = null;
		Image images = queryImagesAfter(afterTimeSeconds);
		Image videos = queryVideosAfter(afterTimeSeconds);
		if(images != null) {
			if(videos == null) {
				ret = images;
			} else {
				// The comparison is strict, so a tie goes to the video: with both times at 100,
				// the video is returned.
				if(images.time > videos.time) {
					ret = images;
				} else {
					ret = videos;
				}
			}
		} else {
			ret = videos;
		}
		return ret;
	}
	
	public Image queryImagesAfter(long afterTimeSeconds) {
		Image image = null;
		// Rows are filtered and sorted on DATE_MODIFIED, but the stored time is DATE_ADDED (column
		// 4), and getLatestMedia compares those DATE_ADDED values.
		Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, MediaStore.Images.Media.DATE_MODIFIED + ">"+afterTimeSeconds , MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if(cursor != null) {
			if(cursor.moveToNext()) {
				String path = cursor.getString(0);
				long imgId = cursor.getLong(1);
				String destDirName = cursor.getString(2);
				int size = cursor.getInt(3);
				long time = cursor.getLong(4);
				image = new Image(imgId, path, size, time, destDirName);
			}
			cursor.close();
		}	
		return image;
	}
	
	public Image queryVideosAfter(long afterTimeSeconds) {
		Image image = null;
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, MediaStore.Video.Media.DATE_MODIFIED + "> "+ afterTimeSeconds, null,MediaStore.Video.Media.DATE_MODIFIED + " desc");
		if(cursor != null) {
			// Rows arrive newest first, so the first path ending in .mp4 is the latest video and
			// the loop stops there.
			while(cursor.moveToNext()) {
				String path = cursor.getString(0);
				long imgId = cursor.getLong(1);
				String destDirName = cursor.getString(3);
				int size = cursor.getInt(2);
				long time = cursor.getLong(4);
				if(path != null && path.endsWith(".mp4")) {
				    image = new Image(imgId, path, size, time, destDirName);
				    break;
				}
			}
			cursor.close();
		}
		return image;
	}
	
	public void loadVideos() {
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, MediaStore.Video.Media.DATE_MODIFIED + " desc");
		if(cursor != null) {
			int count = cursor.getCount();
			cursor.moveToFirst();
			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The loop is driven by the row count, so an empty cursor skips it even though
			// moveToFirst fails.
			for (int i = 0; i < count; i++) {
				String path = cursor.getString(0);
				long imgId = cursor.getInt(1);
				int size = cursor.getInt(2);
				String destDirName = cursor.getString(3);
				long time = cursor.getLong(4);
				String mimeType = cursor.getString(5);
				// Size is in bytes and the division truncates: 20479 bytes gives 19 KB and is
				// skipped, while 20480 gives 20 and is kept.
				if(path != null && "video/mp4".equals(mimeType) && path.endsWith(".mp4") && path.startsWith(sdPath) && size / 1024 >= minSizeKb){
				    mediaList.add(new Image(imgId, path, size, time, destDirName));
				}
				cursor.moveToNext();
			}
			cursor.close();
		}	
	}
	
	public boolean saveToGallery(String srcPath) {
        try {
            String fileName = FileUtils.getFileName(srcPath);
            // Any exception from the insert or the broadcast is logged and turned into a false
            // result.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), srcPath,fileName, ResourceUtils.getDefaultDescription());
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(srcPath));
            intent.setData(uri);
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            LogUtils.error(e.toString());
            return false;
        }
    }
	
	private void loadImages() {
		Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if(cursor != null) {
			while(cursor.moveToNext()) {
				String path = cursor.getString(0);
				if(path != null) {
					long imgId = cursor.getLong(1);
					String destDirName = cursor.getString(2);
					int size = cursor.getInt(3);
					long time = cursor.getLong(4);
					// Both the size recorded by the store and the file's real length must pass; a
					// missing file has length 0, so it is dropped whenever the threshold is above
					// zero.
					if(size / 1024 >= minSizeKb && new File(path).length() / 1024 >= minSizeKb) {
					    mediaList.add(new Image(imgId, path, size, time, destDirName));
					}
				}
			}
			cursor.close();
			loaded = true;
		}
	}
	
	public MediaList loadMedia() {
		loadImages();
		if(showVideos)  {
			loadVideos();
			// Images alone already come back newest first from the query, so a sort is needed only
			// after videos are merged in.
			mediaList.sort();
		}
		return mediaList;
	}
	
	// groups the loaded media by directory; mp4 videos go into a single video album
	public Map<String, MediaList> getAlbums() {
		// Only images are loaded here, so videos appear in the albums only if loadMedia ran
		// earlier with showVideos set.
		if(!loaded) loadImages();
		Map<String, MediaList> ret = new HashMap<String, MediaList>();
		ret.put(showVideos ? ResourceUtils.getString(StringRes.pictures_and_videos) : ResourceUtils.getString(StringRes.all_pictures), mediaList);
		String dir;
		for(int i = 0; i < mediaList.size(); i++) {
			dir = mediaList.get(i).dir;
			// Any mp4 path is moved into the single video album, whatever its own directory.
			if(mediaList.get(i).path.endsWith(".mp4")) {
				dir = ResourceUtils.getString(StringRes.all_video);
			}
			if(ret.containsKey(dir)) {
				ret.get(dir).add(mediaList.get(i));
			} else {
				MediaList imgs = new MediaList();
				imgs.setDirName(dir);
				imgs.add(mediaList.get(i));
				ret.put(dir, imgs);
			}
		}
		return ret;
	}
	
	public void loadAsync(final ResultCallback<MediaList> callback) {
		TaskExecutors.global().execute(new Task(){
			@Override
			public void run() throws Exception {
				// Loading runs on the global executor, and the callback is then posted to the main
				// thread with the same list object.
				loadMedia();
				if(callback != null) {
				    TaskExecutors.mainThread().execute(new Task(){
				        @Override
				        public void run() throws Exception {
				            callback.onResult(mediaList);
				        }
				    });
				}
			}
		});
	}
}
