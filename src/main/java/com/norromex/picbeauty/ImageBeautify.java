/*
 * Lets the user retouch one photo. The picture named by the "pic" extra is decoded at reduced size
 * and scaled so its longer side is at most 1024 pixels. It is then converted to ARGB_8888 and its
 * raw bytes are handed to NativeAlgorithm. Releasing the seek bar, tapping the picture in the acne
 * tab, or pressing undo each start a background pass through doProcessedImage. A one-permit
 * semaphore lets one pass hold the native picture at a time: the worker thread takes it, and
 * onProcessingImageDone gives it back on the UI thread after copying the result into mProcessed.
 * setPicture must come before the first pass and releasePicture runs in onDestroy; saving writes
 * mProcessed as a JPEG to a cache file and opens SaveAndShare.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.MoveableImageView.ZoomType;
import com.norromex.picbeauty.algorithm.NativeAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class ImageBeautify extends Activity {
	/**
	 * Set from the "pic" extra in onCreate; it is static, so it can be read without an instance of
	 * this activity.
	 */
	public static String mPicPath = null;
	
	SharedPreferences mPreferences = null;
	View mTeachView = null;
	
	NativeAlgorithm mAlgorithm = new NativeAlgorithm();
	Bitmap mOrig = null;
	public Bitmap mProcessed = null;
	MoveableImageView mImageView = null;
	SeekBar mSeekBar = null;
	View mSeekTab = null;
	View mAcneTab = null;
	
	/**
	 * Slider values for the three adjustable tabs, each starting at 50. Each one is stored only
	 * when the finger leaves the seek bar in its tab, and all three go together into every full
	 * pass.
	 */
	int mWhiten = 50;
	int mSmooth = 50;
	float mHue = 50;
	
	/**
	 * Size of the working bitmap after scaling. mLineSize is its row stride in bytes, so mLineSize
	 * * mH is the byte length of every pixel buffer passed to or from the native code.
	 */
	int mW = 0;
	int mH = 0;
	int mLineSize = 0;

	/**
	 * Bitmap coordinates of the latest tap in the acne tab; doProcessedImage copies them when an
	 * add-point pass is requested.
	 */
	int mLastAcneX = 0;
	int mLastAcneY = 0;
	
	/**
	 * Tab codes stored in mTab; the seek bar and the picture's touch listener read mTab to decide
	 * what a gesture changes.
	 */
	final int WHITEN = 0;
	final int SMOOTH = 1;
	final int ACNE = 2;
	final int COLOR = 3;
	int mTab = 0;
	
	ToggleButton mTabBtnWhiten = null;
	ToggleButton mTabBtnSmooth = null;
	ToggleButton mTabBtnAcne = null;
	ToggleButton mTabBtnColor = null;
	
	View mWaitLoadingView = null;

	/**
	 * Selects which native call a background pass makes; every mode ends with the same copy-back
	 * in onProcessingImageDone.
	 */
	enum ProcessMode {
		MODE_DEL_LAST_ACNE_POINT_AND_PROCESS,
		MODE_ADD_ACNE_POINT_AND_PROCESS,
		MODE_FULL_PROCESS;
	}
	
	//protect mProcessed, so background thread can process
	Semaphore mProcessingLock = new Semaphore(1);
	
	/**
	 * Each request starts its own thread. The Handler is built here on the calling UI thread, so
	 * both posted runnables run where views may be touched. A request made while another pass runs
	 * waits on the semaphore instead of being dropped.
	 */
	void doProcessedImage(final ProcessMode mode) {

		final Handler threadHandler = new Handler();
		// The acne point is taken now, so a tap that waits for an earlier pass keeps its own point.
		final int acneX = mLastAcneX, acneY = mLastAcneY;
		new Thread(new Runnable() {
			public void run() {
				try {
					mProcessingLock.acquire();
				} catch (InterruptedException e) {
					// An interrupted wait leaves without the permit, so nothing is released and
					// the loading layer is never shown.
					return;
				}
				
				threadHandler.post(new Runnable() {
					public void run() {
						mWaitLoadingView.setVisibility(View.VISIBLE);
					}
				});

				// Reads the current slider values at run time, not at the moment of the request.
				switch (mode) {
				case MODE_DEL_LAST_ACNE_POINT_AND_PROCESS:
					mAlgorithm.delLastAcneAndProcess();
					break;
				case MODE_ADD_ACNE_POINT_AND_PROCESS:
					mAlgorithm.addAcneAndProcess(acneX, acneY);
					break;
				case MODE_FULL_PROCESS:
					mAlgorithm.process(mWhiten, mSmooth, mHue);
					break;
				}

				// The permit is still held at this point. It is given back only after the UI
				// thread has read the native result, so a following pass cannot change the picture
				// while it is being copied.
				threadHandler.post(new Runnable() {
					public void run() {
						onProcessingImageDone();
						mWaitLoadingView.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Shows a two-step acne walkthrough over the screen unless the acneTipsShowed preference is
	 * set. The flag is written only when the final fade ends, so leaving the walkthrough early
	 * shows it again the next time the acne tab is chosen. The listeners are attached anew on each
	 * call.
	 */
	void checkShowHelp() {
		final boolean enable;
		
		if (mPreferences.getBoolean("acneTipsShowed", false) == true)
			enable = false;
		else
			enable = true;
		
		if (enable) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layer is inflated and added once; later calls only make the hidden layer visible
			// again.
			if (mTeachView == null) {
				mTeachView = inflater.inflate(R.layout.layer_teach_acne, null);
				addContentView(mTeachView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					    ViewGroup.LayoutParams.FILL_PARENT));
			} else
				mTeachView.setVisibility(View.VISIBLE);
			Button btn = (Button)findViewById(R.id.btn_help_zoom_in);
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					final View btnGrp = findViewById(R.id.btngrp_help_zoom_in);
					btnGrp.setVisibility(View.GONE);
					MoveableImageView image = (MoveableImageView)findViewById(R.id.teach_image);
					// Step one zooms the sample image twofold around its centre, swaps the zoom
					// hint for the touch hint after 500 ms, and arms the circled sample for step
					// two.
					image.setZoom(ZoomType.ZOOM_VALUE_KEEY_CENTER, 2.0f, 0, 0);

					final View wordsZoom = findViewById(R.id.teach_zoom_words);
					wordsZoom.setVisibility(View.GONE);
					final View wordsTouch = findViewById(R.id.teach_touch_words);
					wordsTouch.postDelayed(new Runnable() {
						public void run() {
							wordsTouch.setVisibility(View.VISIBLE);
						}
					}, 500);

					final ImageView acneImage = (ImageView)findViewById(R.id.teach_acne_image);
					acneImage.setImageResource(R.drawable.help_beauty_circle1);
					acneImage.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							acneImage.setImageResource(R.drawable.help_beauty_circle2);
							Animation anim = AnimationUtils.loadAnimation(ImageBeautify.this, android.R.anim.fade_out);
							anim.setAnimationListener(new AnimationListener() {
								public void onAnimationStart(Animation animation) {
								}
								
								public void onAnimationRepeat(Animation animation) {
								}
								
								// Once the sample and hint have faded, the whole layer fades out;
								// the end of that fade hides the layer and records the flag with a
								// synchronous commit.
								public void onAnimationEnd(Animation animation) {
									acneImage.setVisibility(View.GONE);
									wordsTouch.setVisibility(View.GONE);
									Animation anim = AnimationUtils.loadAnimation(ImageBeautify.this, android.R.anim.fade_out);
									anim.setAnimationListener(new AnimationListener() {
										public void onAnimationStart(Animation animation) {
										}
										
										public void onAnimationRepeat(Animation animation) {
										}
										
										public void onAnimationEnd(Animation animation) {
											mTeachView.setVisibility(View.GONE);
											mPreferences.edit().putBoolean("acneTipsShowed", true).commit();
										}
									});
									mTeachView.startAnimation(anim);
								}
							});
							acneImage.startAnimation(anim);
							wordsTouch.startAnimation(AnimationUtils.loadAnimation(ImageBeautify.this, android.R.anim.fade_out));
						}
					});
				}
			});
		}
	}
	
	/**
	 * Runs on the UI thread while the pass still holds the permit. The native result is read into
	 * a buffer of mLineSize * mH bytes, the size given to setPicture; for a 1024 x 768 ARGB_8888
	 * picture with a 4096-byte stride that is 3,145,728 bytes. A fresh mutable copy of mOrig
	 * supplies a bitmap of matching size and config whose pixels are then overwritten, so mOrig
	 * stays unchanged for the compare button.
	 */
	void onProcessingImageDone() {
		byte[] data = new byte[mLineSize * mH];
		mAlgorithm.getPicture(data);
		ByteBuffer buf = ByteBuffer.wrap(data);
		mProcessed = mOrig.copy(mOrig.getConfig(), true);
		mProcessed.copyPixelsFromBuffer(buf);
		mImageView.setImageBitmap(mProcessed);
		
		// Released last, so the next waiting pass starts only after this result is on screen.
		mProcessingLock.release();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_beautify);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWaitLoadingView = inflater.inflate(R.layout.dialog_loading, null);
		// The loading layer covers the whole content and starts hidden; doProcessedImage shows it
		// around each pass.
		addContentView(mWaitLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			    ViewGroup.LayoutParams.FILL_PARENT));
		mWaitLoadingView.setVisibility(View.GONE);
		
		Intent intent = getIntent();
		
		mPicPath = intent.getStringExtra("pic");
		int scaleDown = 1;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();		
		// This first decode reads only the size and allocates no pixels.
		opts.inJustDecodeBounds = true;
		opts.inScaled = false;
		BitmapFactory.decodeFile(mPicPath, opts);
		int origWidth = opts.outWidth;
		int origHeight = opts.outHeight;
		// A longer side above 2048 gives a coarser starting sample size: a 4000 x 3000 photo gives
		// sz = 4000 and scaleDown = 4000 / 1024 = 3. Up to 2048, decoding starts at full size.
		int sz = Math.max(origWidth, origHeight);
		if (sz > 1024 * 2) {
			scaleDown = sz / 1024;
		}
		
		// retry decoding with a growing sample size until it succeeds
		BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
		boolean succ = false;
		int tried = 0;
		// Each failure, whether OutOfMemoryError or a null result, raises inSampleSize by one and
		// decodes again, while the sample size is no larger than the longer side. A missing file or
		// one that is no picture has no size, so it is not decoded at all.
		while (!succ && scaleDown + tried <= sz) {
			try {
				decodeOpts.inSampleSize = scaleDown + tried;
				decodeOpts.inScaled = false;
				mOrig = BitmapFactory.decodeFile(mPicPath, decodeOpts);
				if (mOrig != null)
					succ = true;
				// tried counts every attempt, including the one that succeeds, so a first-try
				// success reports 1 to analytics.
				tried++;
			} catch (OutOfMemoryError e) {
				tried++;
			}
		}
		// A file that could not be decoded closes the editor.
		if (mOrig == null) {
			finish();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("decodeFile_tried_times", tried + "");
		MobclickAgent.onEvent(this, "info_user_pic", params);

		// After sampling, the bitmap can still exceed 1024. It is then shrunk by 1024 / sz, so
		// 2000 x 1500 becomes 1024 x 768 at a scale of 0.512.
		sz = Math.max(mOrig.getWidth(), mOrig.getHeight());
		if (sz > 1024) {
			float scale = (float) 1024 / (float) sz;
			Bitmap tmpBmp = Bitmap.createScaledBitmap(mOrig, (int)(mOrig.getWidth() * scale), (int)(mOrig.getHeight() * scale), true);
			mOrig.recycle();
			// Both branches end with a mutable ARGB_8888 copy, so the native code receives 4-byte
			// pixels whatever config the decoder chose. The intermediate bitmap is recycled.
			mOrig = tmpBmp.copy(Config.ARGB_8888, true);
			tmpBmp.recycle();
		} else {
			Bitmap tmpBmp = mOrig;
			mOrig = tmpBmp.copy(Config.ARGB_8888, true);
			tmpBmp.recycle();
		}

		mW = mOrig.getWidth();
		mH = mOrig.getHeight();
		mLineSize = mOrig.getRowBytes();
		
		mSeekTab = findViewById(R.id.linearLayout1);
		mAcneTab = findViewById(R.id.linearLayout2);
		
		mTabBtnWhiten = (ToggleButton)findViewById(R.id.toggleButton1);
		// The four toggles act as one radio group. Checking one unchecks the other three and shows
		// the matching panel, and unchecking the only checked button checks it again, so one tab
		// stays selected. The other buttons' listeners run with isChecked false while this one is
		// already checked, so they do not re-check themselves.
		mTabBtnWhiten.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					mTabBtnSmooth.setChecked(false);
					mTabBtnAcne.setChecked(false);
					mTabBtnColor.setChecked(false);
					mSeekBar.setProgress(mWhiten);
					mSeekTab.setVisibility(View.VISIBLE);
					mAcneTab.setVisibility(View.GONE);
					mTab = WHITEN;
				} else {
					if (mTabBtnSmooth.isChecked() == false && mTabBtnAcne.isChecked() == false
						&& mTabBtnColor.isChecked() == false)
							buttonView.setChecked(true);
				}
			}
		});
		
		mTabBtnSmooth = (ToggleButton)findViewById(R.id.toggleButton2);
		mTabBtnSmooth.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					mTabBtnWhiten.setChecked(false);
					mTabBtnAcne.setChecked(false);
					mTabBtnColor.setChecked(false);
					mSeekBar.setProgress(mSmooth);
					mSeekTab.setVisibility(View.VISIBLE);
					mAcneTab.setVisibility(View.GONE);
					mTab = SMOOTH;
				} else {
					if (mTabBtnWhiten.isChecked() == false && mTabBtnAcne.isChecked() == false
						&& mTabBtnColor.isChecked() == false)
							buttonView.setChecked(true);
				}
			}
		});
		
		mTabBtnAcne = (ToggleButton)findViewById(R.id.toggleButton3);
		mTabBtnAcne.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					mTabBtnSmooth.setChecked(false);
					mTabBtnWhiten.setChecked(false);
					mTabBtnColor.setChecked(false);
					mSeekTab.setVisibility(View.GONE);
					mAcneTab.setVisibility(View.VISIBLE);
					mTab = ACNE;
					// Each switch to the acne tab checks again whether the walkthrough still has
					// to be shown.
					checkShowHelp();
				} else {
					if (mTabBtnWhiten.isChecked() == false && mTabBtnSmooth.isChecked() == false
						&& mTabBtnColor.isChecked() == false)
							buttonView.setChecked(true);
				}
			}
		});
		
		mTabBtnColor = (ToggleButton)findViewById(R.id.toggleButton4);
		mTabBtnColor.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == true) {
					mTabBtnSmooth.setChecked(false);
					mTabBtnWhiten.setChecked(false);
					mTabBtnAcne.setChecked(false);
					// mHue is only ever set from whole slider values, so the cast loses nothing.
					mSeekBar.setProgress((int)mHue);
					mSeekTab.setVisibility(View.VISIBLE);
					mAcneTab.setVisibility(View.GONE);
					mTab = COLOR;
				} else {
					if (mTabBtnSmooth.isChecked() == false && mTabBtnWhiten.isChecked() == false
						&& mTabBtnAcne.isChecked() == false)
							buttonView.setChecked(true);
				}
			}
		});
		
		mSeekBar = (SeekBar)findViewById(R.id.seekBar1);
		// Work starts only when the finger leaves the slider, so dragging starts no passes. The
		// value is stored in the current tab's field and a full pass follows.
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mTab == WHITEN) {
					mWhiten = mSeekBar.getProgress();
					Map<String, String> params = new HashMap<String, String>();
					params.put("whiten", mWhiten + "");
					MobclickAgent.onEvent(ImageBeautify.this, "adjust_whiten", params);
				}
				else if (mTab == SMOOTH) {
					mSmooth = mSeekBar.getProgress();
					Map<String, String> params = new HashMap<String, String>();
					params.put("smooth", mSmooth + "");
					MobclickAgent.onEvent(ImageBeautify.this, "adjust_smooth", params);
				}
				else if (mTab == COLOR) {
					mHue = mSeekBar.getProgress();
					Map<String, String> params = new HashMap<String, String>();
					params.put("hue", mHue + "");
					MobclickAgent.onEvent(ImageBeautify.this, "adjust_hue", params);
				}
				doProcessedImage(ProcessMode.MODE_FULL_PROCESS);
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
		// This has to come after mSeekBar and all four toggles are assigned, because the listener
		// it fires uses them; it selects the whiten tab and loads mWhiten into the slider.
		mTabBtnWhiten.setChecked(true);

		
		
		// The native side gets a copy of the working pixels in the bitmap's own row layout; this
		// has to happen before the first doProcessedImage below.
		ByteBuffer buf = ByteBuffer.allocate(mLineSize * mH);
		mOrig.copyPixelsToBuffer(buf);
		mAlgorithm.setPicture(buf.array(), mW, mH, mLineSize);

		mImageView = (MoveableImageView)findViewById(R.id.imageView1);
		mImageView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Only a finger lift in the acne tab adds a point. X and Y are already bitmap
				// coordinates, as MoveableImageView maps each tap through its image matrix.
				if (mTab == ACNE && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					mLastAcneX = (int)event.getX();
					mLastAcneY = (int)event.getY();
					doProcessedImage(ProcessMode.MODE_ADD_ACNE_POINT_AND_PROCESS);
					Map<String, String> params = new HashMap<String, String>();
					params.put("action", "touch");
					MobclickAgent.onEvent(ImageBeautify.this, "adjust_acne", params);
				}
				// Returning false leaves the event to MoveableImageView, so panning and zooming
				// still work in the acne tab.
				return false;
			}
		});

		doProcessedImage(ProcessMode.MODE_FULL_PROCESS);

		Button zoomInButton = (Button)findViewById(R.id.btn_zoom_in);
		zoomInButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mImageView.setZoom(ZoomType.ZOOM_VALUE_KEEY_CENTER, 2.0f, 0, 0);
			}
		});
		
		Button zoomOutButton = (Button)findViewById(R.id.btn_zoom_out);
		zoomOutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mImageView.setZoom(ZoomType.ZOOM_FIT, 0, 0, 0);
			}
		});
		
		Button undoButton = (Button)findViewById(R.id.btn_zoom_undo);
		undoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "undo");
				MobclickAgent.onEvent(ImageBeautify.this, "adjust_acne", params);
				doProcessedImage(ProcessMode.MODE_DEL_LAST_ACNE_POINT_AND_PROCESS);
			}
		});
		
		Button compareButton = (Button)findViewById(R.id.btn_compare);
		// Holding the button shows the untouched picture and lifting the finger restores the
		// processed one. Returning false keeps the normal button press handling.
		compareButton.setOnTouchListener(new OnTouchListener() {	
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					mImageView.setImageBitmap(mOrig);
				} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					mImageView.setImageBitmap(mProcessed);
				}
				return false;
			}
		});
		
		Button goBackButton = (Button)findViewById(R.id.btn_go_back);
		goBackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Button saveButton = (Button)findViewById(R.id.btn_go_save);
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				//count for mobile
				Map<String, String> params = new HashMap<String, String>();
				params.put("whiten", mWhiten + "");
				MobclickAgent.onEvent(ImageBeautify.this, "final_whiten", params);
				params = new HashMap<String, String>();
				params.put("smooth", mSmooth + "");
				MobclickAgent.onEvent(ImageBeautify.this, "final_smooth", params);
				
				//now let's save!
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// JPEG at quality 90. The whole file is built in memory first and then written in
				// one call to the path from getTmpFile.
				mProcessed.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				String outFilePath = getTmpFile(ImageBeautify.this);
		        File f = new File(outFilePath);
		        FileOutputStream fo = null;
				try {
					fo = new FileOutputStream(f);
					fo.write(bytes.toByteArray());
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
					if (fo != null) {
						try {
							fo.close();
						} catch (IOException e1) {
						}
					}
					// If the write fails, the stream is closed, an error toast is shown and the
					// next screen is not opened.
					Toast.makeText(ImageBeautify.this, getResources().getString(R.string.save_and_share_save_error),
							Toast.LENGTH_SHORT).show();
					return;
				}
		        
		        //change to new page
		        Intent intent = new Intent(ImageBeautify.this, com.norromex.picbeauty.SaveAndShare.class);
				// Request code 0 is the value onActivityResult checks for.
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * Every save overwrites the same tmp.jpg in the app's cache directory; building the path needs
	 * only a Context.
	 */
	public static String getTmpFile(Context context) {
		File dir = context.getCacheDir();
		return dir.getAbsolutePath() + "/tmp.jpg";
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the picture that onCreate handed over through setPicture.
		mAlgorithm.releasePicture();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_CANCELED comes from the home button, and this screen closes as well.
		if (requestCode == 0 && resultCode == RESULT_CANCELED)
			finish();
	}
}
