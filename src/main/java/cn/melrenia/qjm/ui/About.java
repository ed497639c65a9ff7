/*
 * Fills the about screen: the version label gets the package version name plus a debug or release
 * flag, and three labels use their own layout text as a format pattern filled with string
 * resources. Long-pressing the version label reveals the push id in a selectable text view.
 */
package cn.melrenia.qjm.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.base.BaseActivity;

/**
 * 关于
 * 
 */
public class About extends BaseActivity {

	private TextView versionView;
	private TextView channelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			
			// current version
			versionView = (TextView) this.findViewById(R.id.about_version);
			versionView.setText("版本:" + info.versionName+"_"+(appContext.debugMode?"debug":"release"));
			
			TextView telView = (TextView) findViewById(R.id.orgTel);
			TextView techMailView = (TextView) findViewById(R.id.techMail);
			TextView beianView = (TextView) findViewById(R.id.beian_no);
			// The label's text from the layout acts as the format pattern, so it must hold one
			// placeholder such as %s for the resource value to appear.
			telView.setText(String.format(telView.getText().toString(),
					this.getString(R.string.sysTel)));
			techMailView.setText(String.format(techMailView.getText()
					.toString(), this.getString(R.string.techSupportMail)));
			beianView.setText(String.format(beianView.getText().toString(),
					this.getString(R.string.app_beian_no)));

			channelView = (TextView) findViewById(R.id.about_push_channelid);
			channelView.setLongClickable(true);
			channelView.setTextIsSelectable(true);
			
			this.versionView.setLongClickable(true);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}

		versionView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				channelView.setText(appContext.getPushId());
				channelView.setVisibility(View.VISIBLE);
				// Returning false leaves the long press unconsumed, so default long-press handling
				// on the version label can still run.
				return false;
			}
		});

	}

	@Override
	protected int getLayoutId() {
		return R.layout.about;
	}
}
