/*
 * Shows the edited image and offers ways out: back or home (told apart by result code), saving to
 * the phone, or sharing to Facebook. The save handler copies the temporary image file next to the
 * original picture under a timestamped name, then hands the path to a media scanner connection.
 * The scanner callbacks below finish that work: connect, scan, then disconnect. The Facebook
 * helper is created lazily in onResume or onActivityResult, whichever runs first, and the share
 * button and name label rely on it existing.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.FBHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SaveAndShare extends Activity implements
MediaScannerConnection.MediaScannerConnectionClient {

	View mWaitLoadingView = null;
	Bitmap mOut = null;
	FBHelper mFB = null;
	/**
	 * Replaced on every save; mScanFile holds the path that connection should scan once it
	 * connects.
	 */
	MediaScannerConnection mScan = null;
	String mScanFile = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_and_share);

		// Full-screen loading overlay laid over the content view; it starts hidden.
		mWaitLoadingView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_loading, null);
		addContentView(mWaitLoadingView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWaitLoadingView.setVisibility(View.GONE);

		mOut = BitmapFactory.decodeFile(ImageBeautify.getTmpFile(this));

		Button goBackButton = (Button) findViewById(R.id.btn_go_back);
		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveAndShare.this.finish();
			}
		});
		
		// Back leaves RESULT_OK. Home overrides it with RESULT_CANCELED, so the caller can tell the
		// two exits apart.
		this.setResult(RESULT_OK);

		Button goHomeButton = (Button) findViewById(R.id.btn_go_home);
		goHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveAndShare.this.setResult(RESULT_CANCELED);
				SaveAndShare.this.finish();
			}
		});

		Button saveToPhoneButton = (Button) findViewById(R.id.btn_save_to_phone);
		saveToPhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> map = new HashMap<String, String>();
		        map.put("toWhere", "local");
				MobclickAgent.onEvent(SaveAndShare.this,"save_share",map);

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream fins;
				try {
					fins = new FileInputStream(ImageBeautify.getTmpFile(SaveAndShare.this));
					// read returns -1 at end of stream, so len <= 0 ends the loop; a read error is
					// only printed and the write below still runs with whatever was copied.
					byte[] buf=new byte[2048];
					while(true) {
						int len = fins.read(buf,0,buf.length);
						if(len<=0) break;
						bytes.write(buf,0,len);
					}
					fins.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
								
				// Minute resolution, so two saves within the same minute get the same name and the
				// second overwrites the first.
				CharSequence outTime = DateFormat.format("MMM dd yyyy aa h mm", new Date());


				// Strips the extension and appends suffix plus time, e.g. "/pics/cat.png" becomes
				// "/pics/cat_picbeauty_<time>.jpg"; a path with no '.' makes lastIndexOf return -1
				// and substring throw.
				String outFilePath = ImageBeautify.mPicPath.substring(0,ImageBeautify.mPicPath.lastIndexOf('.'));
				outFilePath = outFilePath  + "_picbeauty_" + outTime.toString() + ".jpg";								
				File f = new File(outFilePath);
				FileOutputStream fo = null;
				try {
					fo = new FileOutputStream(f);
					fo.write(bytes.toByteArray());
					fo.close();
					// Set before connect because onMediaScannerConnected reads it; any earlier
					// connection is disconnected so only one is live.
					mScanFile = f.getAbsolutePath();
					if (mScan != null)
						mScan.disconnect();
					mScan=new MediaScannerConnection(SaveAndShare.this, SaveAndShare.this);
					mScan.connect();
					Toast.makeText(SaveAndShare.this, getResources()
							.getString(R.string.save_and_share_saved),
							Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					// A failed write closes the stream and leaves no partial file.
					if (fo != null) {
						try {
							fo.close();
						} catch (IOException e1) {
						}
						f.delete();
					}
					Toast.makeText(SaveAndShare.this, getResources()
							.getString(R.string.save_and_share_save_error),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

			}
		});

		LinearLayout fbShareLayout = (LinearLayout) findViewById(R.id.linearLayout_btn1);
		fbShareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> map = new HashMap<String, String>();
		        map.put("toWhere", "fb");
				MobclickAgent.onEvent(SaveAndShare.this,"save_share",map);

				// With a valid session it opens the share screen; otherwise it starts
				// authorization, and the helper's listener refreshes the name label on success.
				if ( mFB.mFacebook.isSessionValid() ) {
					Intent intent = new Intent(SaveAndShare.this, ShareView.class);
					startActivity(intent);

				}else{
					mFB.doAuth();
				}

			}
		});

	}
	
	/**
	 * Shows the logged-in username, or the unbound text when there is no valid session; mFB must
	 * already exist.
	 */
	private void doSetFbName() {
		TextView fbWord = (TextView) findViewById(R.id.text_fb_name);
		if (mFB.mFacebook.isSessionValid()) {
			fbWord.setText(mFB.getUsername());
		} else {
			fbWord.setText(getResources().getString(R.string.fb_unbound));
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Must run before doSetFbName, which dereferences mFB.
		checkCreateFB();
		doSetFbName();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Creates the helper once and keeps it for the activity's lifetime.
	 */
	private void checkCreateFB() {
		if (mFB == null) {
			mFB = new FBHelper(this, new FBHelper.FBHelperListener(){

				@Override
				public void OnAuthDone(boolean succ) {
					if ( succ ) {
						doSetFbName();
					}
				}
				
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The auth result can arrive before onResume, so the helper is ensured here before the
		// callback is forwarded to it.
		checkCreateFB();
		mFB.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a connection whose scan may not have completed.
		if (mScan != null)
			mScan.disconnect();
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mScan.disconnect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type leaves the scanner to infer the type from the file extension.
		mScan.scanFile(mScanFile, null);
	}

}
