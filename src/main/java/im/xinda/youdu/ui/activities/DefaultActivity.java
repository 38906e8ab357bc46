/*
 * Routes startup to database migration when DatabaseEncryptor needs it, and otherwise to
 * LaunchActivity. It finishes at once when it is not the task root, and otherwise on its first
 * onResume.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.DatabaseEncryptor;

public class DefaultActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// When another activity already sits below this one in the task, it closes without
		// starting anything.
		if(!isTaskRoot()){
			finish();
		    return;
		}else{
			setContentView(R.layout.activity_default);
			if (DatabaseEncryptor.needsMigration())
				ActivityLauncher.openDBMigration(this);
			else
				startActivity(new Intent(DefaultActivity.this, LaunchActivity.class));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate, so this closes the router right after it has started the next
		// screen.
		finish();
	}
}
