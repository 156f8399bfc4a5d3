/*
 * Main screen: the user types a name, and a background task asks the server for a picture number
 * for that name. It then downloads the matching JPEG into a folder on external storage unless the
 * file is already there, and shows it. The share, comment and web buttons reuse the number kept in
 * picNum, passing it to other activities or into URLs. DownloadPicTask writes picNum and filePath
 * on a worker thread, and the buttons that read picNum stay disabled until onPostExecute runs. The
 * options menu and exit button lead to About or to a confirm-then-finish dialog.
 */
package com.teltevex.FuturePhoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FuturePhotoMain extends Activity {
	
	private Button downloadButton = null;
	private ImageView imgView = null;
	private EditText editText = null;
	private TextView textView1 = null;
	private Button shareButton = null;
	private Button exitButton = null;
	private Button htmlButton = null;
	private ProgressBar progressBar = null;
	private ProgressDialog progressDialog;
	private Button commentButton = null;
	
	/**
	 * Folder where pictures are cached, set in onCreate to the external storage root plus
	 * "future/".
	 */
	private String dirPath = null;
	
	public String name = null;
	public String sdname = null;
	private URL url = null;
	/**
	 * Number from the last lookup. It is null until the first download, and afterwards holds the
	 * server's reply, which is "" when the lookup failed.
	 */
	private String picNum = null;
	/**
	 * Extension added to picNum both for the cached file name and for the remote image URL.
	 */
	private String extension = ".jpg";
	/**
	 * Target file of the current download. DownloadPic writes to this field, so doInBackground
	 * must assign it before that call.
	 */
	private String filePath = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
		
	    downloadButton = (Button)this.findViewById(R.id.downloadButton);
	    downloadButton.setText(R.string.buttonDownload);
	    downloadButton.setOnClickListener(new downloadButtonListener());
	    
	    imgView = (ImageView)this.findViewById(R.id.photoView);
	    
	    editText = (EditText)this.findViewById(R.id.editText);
	    
	    textView1 = (TextView)this.findViewById(R.id.textView1);
	    textView1.setText(R.string.textView1);
	    
	    shareButton = (Button)this.findViewById(R.id.shareButton);
	    shareButton.setText(R.string.buttonShare);
	    shareButton.setOnClickListener(new shareButtonListener());
	    
	    exitButton = (Button)this.findViewById(R.id.exitButton);
	    exitButton.setText(R.string.exit);
	    exitButton.setOnClickListener(new exitButtonListener());
	    
	    htmlButton = (Button)this.findViewById(R.id.htmlButton);
	    htmlButton.setText(R.string.htmlButton);
	    htmlButton.setOnClickListener(new htmlButtonListener());
	    
	    commentButton = (Button)this.findViewById(R.id.commentButton);
	    commentButton.setText(R.string.commentButton);
	    commentButton.setOnClickListener(new commentButtonListener());
	    
	    progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
	    
	    sdname = Environment.getExternalStorageDirectory()+"/"; 
	    dirPath = sdname + "future/";
	    
	    Toast.makeText(FuturePhotoMain.this, R.string.welcome, Toast.LENGTH_LONG).show();
	    
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 1 and 2 are what onOptionsItemSelected dispatches on, so changing one place
		// means changing both.
		menu.add(0, 1, 1, R.string.about);
		menu.add(0, 2, 2, R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()==1)
		{
			Intent intent = new Intent();
			intent.setClass(FuturePhotoMain.this, About.class);
			startActivity(intent);
		}
		else if(item.getItemId()==2)
		{
			// Exit asks for confirmation. The negative button does nothing, so the dialog simply
			// closes.
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.exit).setMessage(R.string.exitConfirm).setIcon(R.drawable.icon).setPositiveButton
			(R.string.yes, new DialogInterface.OnClickListener(){
				@Override
			 	public void onClick(DialogInterface dialog, int whichButton) {
			 		FuturePhotoMain.this.finish();
			 	}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			 	    public void onClick(DialogInterface dialog, int whichButton) {}
			 	}).show();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
	 * Example: dir "/sdcard/future/" with picNum "../x" gives "/sdcard/future/../x.jpg", whose
	 * canonical form "/sdcard/x.jpg" does not start with "/sdcard/future/", so the result is
	 * false. The appended separator stops a sibling such as "/sdcard/future2/a.jpg" from matching.
	 * An IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, File file)
	{
		try
		{
			String base = new File(dir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/**
	 * Decodes on the UI thread. decodeFile returns null for a missing or undecodable file, which
	 * leaves the view empty.
	 */
	public void showPic(String picPath)
    {
		Bitmap pic = BitmapFactory.decodeFile(picPath);
    	imgView.setImageBitmap(pic);
    }
    
    /**
     * Creates the cache folder if it is absent (mkdir makes only the last level), reads the whole
     * image into memory, then writes it to filePath. Exceptions are printed and give false, after
     * the stream is closed and any partial file is deleted, so it is not later taken as cached.
     */
    public boolean DownloadPic(String name, String picFullPath, String dirPath, String extension)
    {
		File fdir = new File(dirPath);
		if(!fdir.exists())  
		{ 
			fdir.mkdir();
		}
		FileOutputStream outStream = null;
		try 
		{
			byte[] data = readImage(picFullPath);
			outStream = new FileOutputStream(new File(filePath));
			outStream.write(data);
			outStream.close();
			return true;
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			try
			{
				if(outStream != null)
					outStream.close();
			}
			catch(IOException ignored)
			{
			}
			new File(filePath).delete();
			return false;
		}
	}
    
    /**
     * Plain GET with a five-second connect timeout. The whole body comes back as bytes via
     * readStream, and network errors propagate to the caller.
     */
    public static byte[] readImage(String path) throws Exception
    {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5*1000);
		InputStream inStream = conn.getInputStream();
		return readStream(inStream);
	}
    
    /**
     * Copies in 1024-byte chunks until read returns -1, so the array holds the entire body. It
     * closes the input stream as well, also when a read fails.
     */
    public static byte[] readStream(InputStream inStream) throws Exception
    {
    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try
		{
			while((len=inStream.read(buffer))!=-1){
				outStream.write(buffer, 0, len);
			}
		}
		finally
		{
			inStream.close();
		}
		outStream.close();
		return outStream.toByteArray();
	}
    
    /**
     * Returns the lookup reply as one string with line breaks removed, so "123\n" gives "123". On
     * any exception it prints the trace and returns what was read, typically "", which
     * doInBackground treats as an error.
     */
    public String GetPicNum(String urlStr)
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
    
    class downloadButtonListener implements View.OnClickListener
	{
    	public void onClick(View v)
		{
    		String editName = editText.getText().toString(); //创建为了判断name是否null的
    		if(TextUtils.isEmpty(editName))
    		{
    			Toast.makeText(FuturePhotoMain.this, R.string.txtView1Null, Toast.LENGTH_SHORT).show();
    		}
    		else
    		{
    			// Share and comment read picNum, which the task rewrites on a worker thread, so
    			// both stay disabled until onPostExecute.
    			shareButton.setEnabled(false);
    			commentButton.setEnabled(false);
		    	// Copied into the field that doInBackground reads, so it must be set before
		    	// execute().
		    	name = editText.getText().toString();
		    	DownloadPicTask task = new DownloadPicTask();
				task.execute();
				downloadButton.setEnabled(false);
				imgView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			    progressBar.setProgress(1);
			    CharSequence title = getString(R.string.progressDialogTitle);
				CharSequence msg = getString(R.string.progressDialogMsg);
			    progressDialog = ProgressDialog.show(FuturePhotoMain.this, title, msg);
    		}
		}
	}
    
    // Returns "yes" when freshly downloaded, "no" when already cached, "error" when no picture number came back
    // or the picture could not be fetched or saved
    class DownloadPicTask extends AsyncTask<String, Integer, String>
    {
		@Override
		protected String doInBackground(String... params) 
		{
			// The name is URL-encoded because it is free text typed by the user.
			String urlStr = "http://app.photo-service.example/android.php?name="+URLEncoder.encode(name);
			String doing = "";
			picNum = GetPicNum(urlStr);
			if(picNum != null && !picNum.equals(""))
			{	
				filePath = dirPath + picNum + extension;
				File file = new File(filePath);
				// A reply that would put the file outside the cache folder, such as one containing
				// "..", ends the task with "error" before anything is fetched or written.
				if(!isInsideDir(dirPath, file))
				{
					return "error";
				}
				// An existing file counts as cached and is shown without any network fetch.
				boolean isDownloaded = file.exists();
				if(!isDownloaded)
				{
					if(DownloadPic(name, "http://app.photo-service.example/ximages/"+picNum+extension, dirPath, extension))
						doing = "yes";
					else
						doing = "error";
				}
				else
				{
					doing = "no";
				}
			}
			else
			{
				doing = "error";
			}
			return doing;
		}
		@Override
		protected void onPostExecute(String result)
		{
			if(result=="yes")
			{
				showPic(dirPath+picNum+extension);
				Toast.makeText(FuturePhotoMain.this, R.string.downloadSuccess, Toast.LENGTH_LONG).show();
			}
			else if(result=="no")
			{
				showPic(dirPath+picNum+extension);
				Toast.makeText(FuturePhotoMain.this, R.string.downloadAlreadyExist, Toast.LENGTH_LONG).show();
			}
			else if(result=="error")
			{
				Toast.makeText(FuturePhotoMain.this, R.string.downloadError, Toast.LENGTH_LONG).show();
			}
			// Every outcome restores the controls, so the screen is usable again after an error.
			progressDialog.dismiss();
			downloadButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			imgView.setVisibility(View.VISIBLE);
			shareButton.setEnabled(true);
			commentButton.setEnabled(true);
		}
	}
	
	class htmlButtonListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Uri uri = null;
			// Before any download the site's home page opens. After a lookup, even a failed one
			// that left picNum as "", the page for that number opens.
			if(picNum == null)
				uri = Uri.parse("http://app.photo-service.example");
			else
				uri = Uri.parse("http://app.photo-service.example/"+picNum+".future");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
			
	}
	
	class shareButtonListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Intent intent = new Intent();
			// picNum may still be null if no download has run, and Share receives it unchanged.
			intent.putExtra("picNum", picNum);
			intent.setClass(FuturePhotoMain.this, Share.class);
			startActivity(intent);
		}
	}
	
	class imgViewListener implements View.OnClickListener
	{
		public void onClick(View v)
		{}
	}
	
	class commentButtonListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Intent it = new Intent();
			// Comment reads the same "picNum" extra key, so renaming it here means renaming it
			// there too.
			it.putExtra("picNum", picNum);
			it.setClass(FuturePhotoMain.this, Comment.class);
			startActivity(it);
		}
	}
	
	class exitButtonListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(FuturePhotoMain.this);
			ad.setTitle(R.string.exit).setMessage(R.string.exitConfirm).setIcon(R.drawable.icon).setPositiveButton
			(R.string.yes, new DialogInterface.OnClickListener(){
				@Override
			 	public void onClick(DialogInterface dialog, int whichButton) {
			 		FuturePhotoMain.this.finish();
			 	}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			 	    public void onClick(DialogInterface dialog, int whichButton) {}
			 	}).show();
		}
	}
}
