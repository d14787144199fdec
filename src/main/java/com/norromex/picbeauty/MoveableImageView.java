/*
 * An ImageView that lets the user pan the bitmap with one finger, pinch-zoom with two, and
 * double-tap to switch between fit-to-view and 1:1, animating the double-tap change. init installs
 * the view's own touch listener. A listener passed to setOnTouchListener is kept aside and
 * receives only single taps, with coordinates mapped into bitmap pixels. Gestures share matrix,
 * savedMatrix, mode and the start, mid and oldDist fields. setImageBitmap must run before the
 * first touch or setZoom, because checkScaleType builds the initial fit matrix from the bitmap
 * size.
 */
package com.norromex.picbeauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MoveableImageView extends ImageView{

	final static String TAG = "MoveableImageView";
	/**
	 * matrix is the working transform; savedMatrix is a snapshot taken when a gesture starts, so
	 * each move is applied to a fixed base instead of accumulating.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// We can be in one of these states
	final static int NONE = 0;
	final static int DRAG = 1;
	final static int ZOOM = 2;
	final static int PRE_DRAG = 3;
	/**
	 * PRE_DRAG lasts from the first finger down until movement passes 10 px; an ACTION_UP in this
	 * mode counts as a tap.
	 */
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	
	/**
	 * Used as divisors for the fit scale and as bounds for tap delivery; both stay 0 until
	 * setImageBitmap.
	 */
	int mBmpWidth = 0, mBmpHeight = 0;
	
	enum ZoomType {
		ZOOM_FIT,			// fit the image in view
		ZOOM_VALUE,			// set the image bigger or smaller
		ZOOM_VALUE_KEEY_CENTER		// set the image bigger or smaller, but the center keep fixed
	}
	
    public MoveableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MoveableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public MoveableImageView(Context context) {
        super(context);
        init();
    }
    
    @Override
    public void setOnTouchListener(OnTouchListener l) {
    	// The listener is only stored, not registered, so the internal gesture listener stays
    	// installed.
    	mTouchListener = l;
    }
    
    
    @Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		
		mBmpWidth = bm.getWidth();
		mBmpHeight = bm.getHeight();
	}


	/**
	 * Computes a target scale and translation, then animates to them over 400 ms; value is ignored
	 * for ZOOM_FIT, and px and py are view coordinates.
	 */
	public void setZoom(final ZoomType type, final float value, int px, int py) {
		checkScaleType();

		matrix.set(getImageMatrix());
		float[] values = new float[9];  
		matrix.getValues(values);
		// Reads only MSCALE_X, relying on the uniform, unrotated scale this class produces.
		final float origScale = values[Matrix.MSCALE_X];
		final float origPx = values[Matrix.MTRANS_X], origPy = values[Matrix.MTRANS_Y];
		float targetScale = 1.0f, targetPx = 0.0f, targetPy = 0.0f;
		
		switch (type) {
		case ZOOM_FIT:
			// Example: view 1080x1920, bitmap 2000x1000 gives xscale 0.54 and yscale 1.92; scale
			// 0.54 wins, targetPy = (1920 - 540) / 2 = 690, centering the image vertically.
			float xscale = (float) getWidth() / mBmpWidth;
			float yscale = (float) getHeight() / mBmpHeight;

			if (xscale < yscale) {
				targetScale = xscale;
				targetPx = 0;
				targetPy = (getHeight() - mBmpHeight * xscale) / 2.0f;
			} else {
				targetScale = yscale;
				targetPx = (getWidth() - mBmpWidth * yscale) / 2.0f;
				targetPy = 0;
			}
			break;
		case ZOOM_VALUE_KEEY_CENTER:
			// No break, so this falls through to ZOOM_VALUE with the view center as the point.
			px = getWidth() / 2;
			py = getHeight() / 2;
		case ZOOM_VALUE:
			// map the view point back into image coordinates
			float[] targetPoint = new float[2];
			targetPoint[0] = px;
			targetPoint[1] = py;
			Matrix inversion = new Matrix(matrix);  
			inversion.invert(inversion);
			inversion.mapPoints(targetPoint);
			
			targetScale = value;
			// Moves the mapped bitmap point to the view center: width 1080, bitmap x 500, value 1
			// gives targetPx 540 - 500 = 40.
			targetPx = (int) (getWidth() / 2 - targetPoint[0] * value);
			targetPy = (int) (getHeight() / 2 - targetPoint[1] * value);
			break;
		default:
			return;
		}

		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		
		final float finalValue = targetScale;
		final float finalPx = targetPx, finalPy = targetPy;
		

		post(new Runnable() {
			@Override
			public void run() {
				// t is the fraction of 400 ms elapsed, clamped to 1 and eased before blending
				// scale and offset.
				final float t = (System.currentTimeMillis() - startTime) / 400.0f;
				final float t1 = t > 1.0f ? 1.0f : t;
				final float value = interpolator.getInterpolation(t1);

				final float deltaScale = finalValue - origScale;
				float currentScale = origScale + deltaScale * value;

				final float deltaPx = finalPx - origPx;
				float px = origPx + deltaPx * value;
				final float deltaPy = finalPy - origPy;
				float py = origPy + deltaPy * value;

				// Rebuilt each frame; the runnable re-posts itself until t reaches 1.
				matrix.reset();
				matrix.postScale(currentScale, currentScale);
				matrix.postTranslate(px, py);
				setImageMatrix(matrix);

				if (t1 < 1.0f) {
					post(this);
				}
			}
		});
	}

	/**
	 * Runs its body once: it switches to MATRIX scale type and puts into matrix the same fit
	 * layout FIT_CENTER showed, so the first gesture starts from what is on screen.
	 */
	void checkScaleType() {
		if (!mFirstTouchDone) {
			setScaleType(ScaleType.MATRIX);
			float xscale = (float) getWidth() / mBmpWidth;
			float yscale = (float) getHeight() / mBmpHeight;

			float tx = 0, ty = 0, ss = 1.0f;
			if (xscale < yscale) {
				ss = xscale;
				tx = 0;
				ty = (getHeight() - mBmpHeight * xscale) / 2.0f;
			} else {
				ss = yscale;
				tx = (getWidth() - mBmpWidth * yscale) / 2.0f;
				ty = 0;
			}

			matrix.setScale(ss, ss, 0, 0);
			matrix.postTranslate(tx, ty);
			mFirstTouchDone = true;
		}
	}
	boolean mFirstTouchDone = false;
	/**
	 * Time of the previous single tap; 0 means none is pending.
	 */
	long mDoubleTapStartTime = 0;

	OnTouchListener mTouchListener = null;
	void init(){
		setScaleType(ScaleType.FIT_CENTER);
		super.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				checkScaleType();

				// ACTION_MASK strips the pointer index so a second finger's down matches
				// ACTION_POINTER_DOWN.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());

					Log.d(TAG, "mode=PRE_DRAG");
					mode = PRE_DRAG;
					return true;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					Log.d(TAG, "oldDist=" + oldDist);
					// Spacing of 10 px or less is ignored to avoid extreme scale ratios.
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
						Log.d(TAG, "mode=ZOOM");
					}
					return true;
				case MotionEvent.ACTION_UP:
					if(mode == PRE_DRAG){
						long now = System.currentTimeMillis();
						// A second tap within 500 ms is a double tap; scale exactly 1 goes to fit,
						// anything else goes to 1:1 centered on the tap.
						if(now - mDoubleTapStartTime < 500){
							//double tap event
							Map<String, String> map = new HashMap<String, String>();
							map.put("event", "zoom_double_tap");
							MobclickAgent.onEvent(getContext(), "moveable_imageview", map);
							
							matrix.set(getImageMatrix());
							float[] values = new float[9];  
							matrix.getValues(values);
							float currentScale = values[Matrix.MSCALE_X];
							if(currentScale == 1){
								setZoom(ZoomType.ZOOM_FIT, 0, 0,0);								
							}else{
								setZoom(ZoomType.ZOOM_VALUE, 1 ,(int)event.getX(0), (int)event.getY(0));								
							}
							// Cleared so a third tap starts a new pair.
							mDoubleTapStartTime = 0;
						}else{
							mDoubleTapStartTime = System.currentTimeMillis();
							
							if(mTouchListener != null){
								//强制响应一次触摸事件
								float[] targetPoint = new float[2];
								targetPoint[0] = event.getX(0);
								targetPoint[1] = event.getY(0);
								Matrix inversion = new Matrix(getImageMatrix());
								inversion.invert(inversion);
								inversion.mapPoints(targetPoint);
								
								int x = (int)targetPoint[0];
								int y = (int)targetPoint[1];
								
								if(x >=0 && y >= 0 && x < mBmpWidth && y < mBmpHeight){
									MotionEvent coorEvent = MotionEvent.obtain(event);
									coorEvent.setLocation(x, y);
									mTouchListener.onTouch(MoveableImageView.this, coorEvent);  
									coorEvent.recycle();
								}
							}
						}
					}
					// Breaking reaches mode = NONE below; lifting one finger of a pinch ends the
					// gesture and the remaining finger won't drag until a new down.
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_MOVE:

					if (mode == PRE_DRAG) {
						int dx = (int) (event.getX() - start.x);
						int dy = (int) (event.getY() - start.y);
						// Squared 10 px threshold: dx 6, dy 8 gives 100, which is not above it, so
						// the mode stays PRE_DRAG.
						if (dx * dx + dy * dy > 100) {
							mode = DRAG;
						}
					} else if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - start.x,
								event.getY() - start.y); // create the transformation
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						Log.d(TAG, "newDist=" + newDist);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							// Fingers going from 200 to 300 px apart give scale 1.5 about the
							// starting midpoint.
							float scale = (newDist / oldDist);
							matrix.postScale(scale, scale, mid.x, mid.y); // create
																			// the
																			// transformation
						}
					}

					view.setImageMatrix(matrix); // display the transformation on
													// screen
					return true;
				default:
					return true;
				}

				mode = NONE;
				Log.d(TAG, "mode=NONE");
				return true;
			}
		});
	}

	/**
	 * Distance between pointers 0 and 1; called only when two pointers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of pointers 0 and 1 into point; it becomes the pinch pivot.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}    
}
