/*
 * Shows one image full screen and can send it or return it. loadData decodes the image at path on
 * the global executor and posts each bitmap to the main thread. Unless type is 1, a chat preview
 * is shown first and the preferred bitmap then replaces it. The menu depends on type. Type 1 gets
 * a "more" menu that opens the file in another app. Other types get a send button labelled with
 * the text extra; for type 0 (opened from the chat background screen) it sets the image as the
 * session's background, and for any other type it returns the path.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class SinglePhotoActivity extends BaseActivity{

	private String text;
	private String path;
	private String sessionId;
	
	private AdjustSelfImageView imageView;
	private int type;
	
	private ColorGradButton sendButton;

	@Override
	public boolean readIntent(Intent intent) {
		text = intent.getStringExtra("text");
		path = intent.getStringExtra("path");
		// A missing type extra gives -1, which is handled like the non-chat types in both loadData
		// and the menu.
		type = intent.getIntExtra("type", -1);
		sessionId = intent.getStringExtra("sessionId");
		
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_single_photo;
	}

	@Override
	public void configureToolbar(ToolbarConfig toolbarConfig) {
		toolbarConfig.showToolbar = true;
		toolbarConfig.title = "";
		toolbarConfig.navigationIcon = NavigationIcon.BACK;
	}

	@Override
	public void bindViews() {
        // Sets the status bar to opaque black to match the image background.
        CommonUiUtils.instance.setStatusBarColor(getWindow(), 0xFF000000, true);
		
		imageView = (AdjustSelfImageView) findViewById(R.id.single_imageview);
	}

	@Override
	public void loadData() {
		// Alpha 180 of 255 gives a mostly opaque black toolbar over the image.
		toolbar.setBackgroundColor(Color.argb(180, 0, 0, 0));
		
		TaskExecutors.global().post(new Task(){
			@Override
			public void run() {
				boolean isChatOrigin = type == 1;
				if(!isChatOrigin){
					// The preview is decoded first so something appears before the preferred
					// bitmap finishes loading.
					final Bitmap preview = ImageUtils.loadChatBitmap(path);
					if(preview!=null){
						TaskExecutors.mainThread().post(new Task(){
							@Override
							public void run() {
								imageView.setImageBitmap(preview);
							}
						});
					}
				}
				// The second argument is true exactly when a preview was attempted above.
				final Bitmap bitmap = ImageUtils.loadBitmapPreferred(path, !isChatOrigin);
				// A null bitmap is skipped, so the image view keeps the preview, or stays empty.
				if(bitmap!=null){
					TaskExecutors.mainThread().post(new Task(){
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onInitFinished() {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.system_more:
			List<String> items = new ArrayList<String>();
			items.add(ResourceUtils.getString(R.string.open_with_other_app));
			ListDialog dialog = new ListDialog(this, items);
			dialog.setItemClickListener((itemString)->{
			    // The clicked text is compared with the same resource string, because the dialog
			    // passes back the item text.
			    if(ResourceUtils.getString(R.string.open_with_other_app).equals(itemString)){
                    // The file is opened only if it still exists at path; otherwise the click does
                    // nothing.
                    if(FileUtils.fileExists(path)){
                        ActivityLauncher.openFile(SinglePhotoActivity.this, path);
                    }
                }
			});
			dialog.show();
			break;

		default:
			break;
		}
		// Every branch, including home after finish, still falls through to the superclass
		// handler.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(type==1){
			getMenuInflater().inflate(R.menu.menu_more, menu);
		} else {
			// With no text extra, non-chat types get no send button at all.
			if(text!=null && text.length()>0){
				getMenuInflater().inflate(R.menu.menu_album, menu);
				View view = menu.findItem(R.id.album_send).getActionView();
				sendButton = (ColorGradButton)view.findViewById(R.id.toolbar_text_button);
				sendButton.setEnabled(true);
				sendButton.setText(text);
				sendButton.setOnClickListener((v)->{
					if(type==0){
						AppContext.instance.getModelManager().getSessionModel().setSessionBackgroundImage(
								sessionId, path, res -> {
							// Only a failed send sets a result, code 1 with an empty intent. On
							// success the screen finishes without setting a result here.
							if(!res){
								setResult(1,
										new Intent());
							}
							finish();
						});
					} else {
						// Types other than 0 and 1 return the chosen path to the caller instead of
						// sending.
						Intent intent = new Intent();
						intent.putExtra("path", path);
						this.setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

}
