/*
 * Full-screen camera capture screen that puts a Preview in preview_container and then switches
 * between a shooting state, with the shot button visible, and a review state, with select and
 * cancel visible, after preview.shot(). Cancel deletes the file at preview.picUrl and resumes the
 * preview; select hands that path to ImageBeautify as the "pic" extra and closes this screen.
 * While resumed, an orientation listener maps sensor angles to four orientation constants and
 * tells the preview only when that bucket changes. If external storage is not mounted, or Preview
 * construction throws, a toast is shown and the activity finishes.
 */
package com.norromex.picbeauty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

public class CameraView extends Activity {
	public Preview preview;
	public Button cancelButton;
	public ImageButton shotButton;
	public ImageButton swapButton;
	public Button selectButton;
	private OrientationEventListener mOrientationEventListener;
	public static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    public static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    public static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    public static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    /** The current orientation */
    private int mOrientation = -1;
    boolean hasFront = false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, which follows, or the window
		// rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);

		RelativeLayout preview_container = (RelativeLayout)findViewById(R.id.preview_container);
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, getString(R.string.insert_sdcard), Toast.LENGTH_LONG).show();
            finish();
        } else {
            try {
                preview = new Preview(this,Preview.LayoutMode.FitToParent);
            } catch (Exception e) {
            	Toast.makeText(this, getString(R.string.init_fail), Toast.LENGTH_LONG).show();
                finish();
                
                // Returning skips all the button wiring, since there is no preview for the
                // handlers to drive.
                return ;
            }
		
            if (null != preview_container) {
            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            	params.addRule(RelativeLayout.CENTER_IN_PARENT);
            	preview_container.addView(preview,params);
            }
		
		
		shotButton = (ImageButton) findViewById(R.id.shotButton);
		// This listener reads selectButton and cancelButton, which are assigned further down; that
		// works because clicks can arrive only after onCreate has returned.
		shotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				preview.shot();
				shotButton.setVisibility(View.INVISIBLE);
				selectButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			}
		});
		
		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setVisibility(View.INVISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shotButton.setVisibility(View.VISIBLE);
				selectButton.setVisibility(View.INVISIBLE);
				cancelButton.setVisibility(View.INVISIBLE);
				// The discarded capture is deleted so rejected shots do not stay on storage; the
				// exists check skips a path that was never written.
				File vFile = new File(preview.picUrl);
				if (vFile.exists()) {
					vFile.delete();
				}
				preview.continuePreivew();
			}
		});
		
		selectButton = (Button)findViewById(R.id.selectButton);
		selectButton.setVisibility(View.INVISIBLE);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled at once so a second tap before finish() takes effect cannot launch
				// ImageBeautify twice.
				selectButton.setClickable(false);
				Intent intent = new Intent(CameraView.this,
						ImageBeautify.class);
				intent.putExtra("pic", preview.picUrl);
				CameraView.this.startActivity(intent);
				CameraView.this.finish();
			}
		});
		
		swapButton = (ImageButton) findViewById(R.id.swapButton);
		swapButton.bringToFront();
		swapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				preview.switchCamera();
			}
		});
		
		if(!showSwapButton()){
			swapButton.setVisibility(View.GONE);
		}
       }
	}
	
	@SuppressLint("NewApi")
	public boolean showSwapButton(){
		// The version test comes first and && short-circuits, so Camera.getNumberOfCameras, which
		// is missing below Gingerbread, is never called on older systems; this is why the NewApi
		// lint is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() >= 2) {
			return true;
		} else {
			return false;
		}
	}
	
	protected void onResume() {  
        super.onResume();  
        if(null == mOrientationEventListener){
        	 mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){ 
                 @Override
                 public void onOrientationChanged(int orientation) {
                     int lastOrientation = mOrientation;
                     // Angles fall into buckets: 225–314 gives LANDSCAPE_NORMAL, 135–224 gives
                     // PORTRAIT_INVERTED, 45–134 gives LANDSCAPE_INVERTED, and everything else
                     // gives PORTRAIT_NORMAL, including 315–359, 0–44 and the -1 reported when the
                     // device lies flat. For example, 270 maps to LANDSCAPE_NORMAL and 30 maps to
                     // PORTRAIT_NORMAL.
                     if(orientation < 315 && orientation >= 45 ){
                         if(orientation < 315 && orientation >=225){
                             if(mOrientation != ORIENTATION_LANDSCAPE_NORMAL){
                                 mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                             }
                         } else if (orientation < 225 && orientation >=135){
                             if(mOrientation != ORIENTATION_PORTRAIT_INVERTED){
                                 mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                             }
                         }
                         else {
                             if(mOrientation != ORIENTATION_LANDSCAPE_INVERTED){
                                 mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                             }
                         }
                     } else {
                             if(mOrientation != ORIENTATION_PORTRAIT_NORMAL){
                                 mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                             }
                     }
                     // Comparing with the value from before this event limits rotation updates to
                     // bucket changes instead of every sensor tick.
                     if(lastOrientation != mOrientation){
                    	 preview.changeRotation(mOrientation);
                     }
                 }
             };
        }
        // Without a usable orientation sensor the listener stays disabled, and changeRotation is
        // never called.
        if (mOrientationEventListener.canDetectOrientation()) {  
            mOrientationEventListener.enable();  
        }
    }
	
	@Override  
    protected void onPause() {  
        super.onPause();  
        // Disabled on pause so sensor callbacks stop while the activity is in the background;
        // onResume re-enables the same listener instance.
        mOrientationEventListener.disable(); 
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Back is consumed by returning true and closes the screen; all other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
}
