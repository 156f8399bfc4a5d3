/*
 * Offers the user three ways to handle a picture number that the calling screen passes in the
 * "picNum" extra. One button opens a text-message composer, another hands a JPEG file plus the
 * same message to any app that accepts images, and the third closes the screen. Each listener
 * reads the shared picNum field, which onCreate sets before any button can be pressed.
 */
package com.teltevex.FuturePhoto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Share extends Activity {
	private TextView textView = null;
	private Button shareButtonText = null;
	private Button shareButtonMText = null;
	private Button shareButtonCancel = null;
	private Intent intent = null;
	private String picNum = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Set the view(xml) */
		setContentView(R.layout.share);

		/* Read the transfered information  */
		intent = getIntent();

		// If the caller omits the extra, picNum stays null and the link and file path below
		// contain the text "null".
		picNum = intent.getStringExtra("picNum");
		
		textView = (TextView)this.findViewById(R.id.textViewShare);
		textView.setText(R.string.shareMethod);
		
		shareButtonText = (Button)this.findViewById(R.id.shareButtonText);
		shareButtonText.setText(R.string.shareByText);
		shareButtonText.setOnClickListener(new shareButtonTextListener());
		
		shareButtonMText = (Button)this.findViewById(R.id.shareButtonMText);
		shareButtonMText.setText(R.string.shareByMText);
		shareButtonMText.setOnClickListener(new shareButtonMTextListener());
		
		shareButtonCancel = (Button)this.findViewById(R.id.shareButtonCancel);
		shareButtonCancel.setText(R.string.shareCancel);
		shareButtonCancel.setOnClickListener(new shareButtonCancelListener());
		
		
	}
	
	class shareButtonTextListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A "smsto:" URI with no number leaves the recipient for the user to fill in within
			// the messaging app.
			Uri uri = Uri.parse("smsto:");
			Intent share = new Intent(Intent.ACTION_SENDTO, uri);
			
			share.putExtra(
					"sms_body",
					"Hi，我找到了个网站，可以看你未来的照片，我看过我的了，你也去看看吧。我的未来照 http://photos.example/"+picNum+".future");
			
			startActivity(share);
			// Finishing right after launching means that leaving the composer returns past this
			// screen.
			Share.this.finish();
			
		}
	}
	class shareButtonMTextListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			Uri uri = Uri.parse("file:///sdcard/future/"+picNum+".jpg");
			Intent it = new Intent(Intent.ACTION_SEND);
			it.putExtra("sms_body","Hi，我找到了个网站，可以看你未来的照片，我看过我的了，你也去看看吧。我的未来照 http://photos.example/"+picNum+".future");
			it.putExtra(Intent.EXTRA_STREAM, uri);// 附件
			// The JPEG type limits the chooser to apps that accept images, and the "sms_body" text
			// reaches only apps that read that extra.
			it.setType("image/jpeg");
			startActivity(it);
			Share.this.finish();
		}
	}
	class shareButtonCancelListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Share.this.finish();
		}
	}
	
}
