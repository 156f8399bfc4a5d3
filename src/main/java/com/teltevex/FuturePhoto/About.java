/*
 * Shows an about screen with four buttons. Two open web pages and one starts an email, each
 * through an implicit intent. The fourth finishes the activity and returns to the screen that
 * launched it, which is the main screen's About menu item.
 */
package com.teltevex.FuturePhoto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity {
	
	private TextView textAbout = null;
	private Button aboutButtonIndex = null;
	private Button aboutButtonEmail = null;
	private Button aboutButtonPad = null;
	private Button aboutButtonCancel = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		textAbout = (TextView)this.findViewById(R.id.textAbout);
		textAbout.setText(R.string.textAbout);
		
		aboutButtonIndex = (Button)this.findViewById(R.id.aboutButtonIndex);
		aboutButtonIndex.setText(R.string.index);
		aboutButtonIndex.setOnClickListener(new aboutBIndexListener());
		
		aboutButtonEmail = (Button)this.findViewById(R.id.aboutButtonEmail);
		aboutButtonEmail.setText(R.string.email);
		aboutButtonEmail.setOnClickListener(new aboutBEmailListener());
		
		aboutButtonPad = (Button)this.findViewById(R.id.aboutButtonPad);
		aboutButtonPad.setText(R.string.pad);
		aboutButtonPad.setOnClickListener(new aboutBPadListener());
		
		aboutButtonCancel = (Button)this.findViewById(R.id.aboutButtonCancel);
		aboutButtonCancel.setText(R.string.shareCancel);
		aboutButtonCancel.setOnClickListener(new aboutBCancelListener());
	}
	
	class aboutBIndexListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// The first three listeners fire implicit intents, so the system picks the app that
			// handles them. If no installed app can handle the intent, startActivity throws.
			Uri uri = Uri.parse("http://blog.photo-service.example");
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(it);
		}
	}
	
	class aboutBEmailListener implements OnClickListener
	{
		public void onClick(View v)
		{
			Uri uri = Uri.parse("mailto:author@mail.example");
			// ACTION_SENDTO with a mailto URI lets only mail-capable apps respond, and they open
			// with the address already filled in.
			Intent it = new Intent(Intent.ACTION_SENDTO,uri);
			startActivity(it);
		}
	}
	
	class aboutBPadListener implements OnClickListener
	{
		public void onClick(View v)
		{
			Uri uri = Uri.parse("http://www.photo-service.example/pad/old/index.php?from=AndroidFuturePhoto");
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(it);
		}
	}
	
	class aboutBCancelListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// Finishing removes this screen from the back stack, so the user lands on the activity
			// that opened it.
			About.this.finish();
		}
	}
}
