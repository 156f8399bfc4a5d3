/*
 * Collects a name and comment text for the picture whose number arrives in the "picNum" intent
 * extra, then sends them to the server from a background task. The click listener checks the
 * input, starts DoCommentTask, disables the post button and shows a progress dialog. onPostExecute
 * dismisses the dialog, then either finishes on a "yes" reply or re-enables the button for another
 * try. The fields name and content are written on the UI thread before execute() and only read in
 * the background.
 */
package com.teltevex.FuturePhoto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Comment extends Activity {
	
	private TextView textComment = null;
	private EditText editTextName = null;
	private EditText editTextContent = null;
	private Button commentButtonPost = null;
	/**
	 * Created on each valid post click and dismissed in onPostExecute, so it is non-null whenever
	 * a task completes.
	 */
	private ProgressDialog progressDialog;
	private URL url = null;
	/**
	 * Picture number handed over by the main screen. It is null if no download has run there, and
	 * it is appended to the request URL unencoded.
	 */
	private String picNum = null;
	private String name = null;
	private String content = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.comment);
		Intent it = this.getIntent();
		picNum = it.getStringExtra("picNum");
		
		textComment = (TextView)this.findViewById(R.id.textComment);
		textComment.setText(R.string.textComment);
		
		editTextName = (EditText)this.findViewById(R.id.editTextName);
		editTextContent = (EditText)this.findViewById(R.id.editTextContent);
		
		commentButtonPost = (Button)this.findViewById(R.id.commentButtonPost);
		commentButtonPost.setText(R.string.commentButtonPost);
		commentButtonPost.setOnClickListener(new commentButtonListener());
	}
	
	class commentButtonListener implements OnClickListener
	{
		public void onClick(View v)
		{
			name = editTextName.getText().toString();
			content = editTextContent.getText().toString();
			// Empty name or content only shows a toast, and nothing is sent.
			if(name.equals("") || name == null || content.equals("") || content == null)
			{
				Toast.makeText(Comment.this, R.string.commentNull, Toast.LENGTH_LONG).show();
			}
			else
			{
				DoCommentTask task = new DoCommentTask();
				task.execute();
				// Disabling the button keeps a second task from starting while one is in flight.
				// Both failure branches of onPostExecute turn it back on.
				commentButtonPost.setEnabled(false);
				CharSequence title = getString(R.string.progressDialogCommentTitle);
				CharSequence msg = getString(R.string.progressDialogCommentMsg);
				progressDialog = ProgressDialog.show(Comment.this, title, msg);
			}
		}
	}
	
	class DoCommentTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			// Name and comment are URL-encoded because they are free user text, and the whole
			// submission travels as query parameters of a plain GET request.
			String GetCommentURL = "http://app.photo-service.example/androidComment.php?name="+URLEncoder.encode(name)+"&comment="+URLEncoder.encode(content)+"&url="+picNum;
			return PostComment(GetCommentURL);
		}
		@Override
		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();
			// The reply body is compared as text. "yes" finishes the screen and "no" means the
			// server refused. Anything else, including the empty string PostComment returns after
			// a network failure, gets the generic failure toast.
			if(result.equals("yes"))
			{
				Toast.makeText(Comment.this, R.string.commentSuccess, Toast.LENGTH_LONG).show();
				Comment.this.finish();
			}
			else if(result.equals("no"))
			{
				Toast.makeText(Comment.this, R.string.commentFail, Toast.LENGTH_LONG).show();
				commentButtonPost.setEnabled(true);
			}
			else
			{
				Toast.makeText(Comment.this, R.string.commentFailQ, Toast.LENGTH_LONG).show();
				commentButtonPost.setEnabled(true);
			}
		}
	}
	
	/**
	 * Runs on the task's worker thread. It reads the whole response body into one string with line
	 * breaks dropped, so "yes\n" becomes "yes". Exceptions are printed and whatever was read so
	 * far is returned, often "", so the caller never sees an exception.
	 */
	public String PostComment(String urlStr)
	{
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try
		{
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
			br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String temp = null;
			while((temp=br.readLine())!=null)
			{
				sb.append(temp);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				br.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
