/*
 * Camera preview surface for CameraView. The constructor opens the first back camera, and the
 * surface callbacks attach and stop the preview. The camera is released when the surface is
 * destroyed and reopened when it is created again. openCamera sets the display orientation and
 * reapplies the rotation kept in mOrientation, so switchCamera and a recreated surface keep the
 * JPEG rotation. Every method except the constructor and surfaceCreated expects mCamera to be
 * open.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the camera's preview on CameraView's portrait screen and takes the photos that it offers
 * for beautifying.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	public enum LayoutMode {
		FitToParent	// as large as fits the parent, keeping the preview's aspect ratio
	}

	/** The device's rotation in degrees for each of CameraView's ORIENTATION_* values. */
	static final int[] DEGREES = { 0, 0, 180, 270, 90 };

	/**
	 * Path of the last JPEG. It stays null until shot's callback runs, and it is set before the
	 * bytes are written.
	 */
	public String picUrl = null;
	Camera mCamera = null;
	int mCameraId = 0;
	CameraInfo mInfo = new CameraInfo();
	int mOrientation = CameraView.ORIENTATION_PORTRAIT_NORMAL;

	/** Opens the first back-facing camera; throws when there is none or it can't be opened. */
	public Preview(Activity activity, LayoutMode mode) {
		super(activity);
		int count = Camera.getNumberOfCameras();
		// The loop leaves mCameraId at the first back-facing index, or at count when there is
		// none.
		for (mCameraId = 0; mCameraId < count; mCameraId++) {
			Camera.getCameraInfo(mCameraId, mInfo);
			if (mInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				break;
			}
		}
		if (mCameraId == count) {
			throw new RuntimeException("No back-facing camera");
		}
		openCamera();
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/** Opens mCameraId with its preview upright (the front one mirrored) and the last rotation. */
	void openCamera() {
		mCamera = Camera.open(mCameraId);
		Camera.getCameraInfo(mCameraId, mInfo);
		boolean front = mInfo.facing == CameraInfo.CAMERA_FACING_FRONT;
		// A front camera's image is mirrored, so the display turns the other way: a sensor
		// orientation of 270 gives (360 - 270) % 360 = 90.
		mCamera.setDisplayOrientation(front ? (360 - mInfo.orientation) % 360 : mInfo.orientation);
		changeRotation(mOrientation);
	}

	void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// surfaceDestroyed released the camera, so it is reopened here; the preview itself starts
		// only in surfaceChanged.
		if (mCamera == null) {
			openCamera();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is stopped first so that it restarts on the new or resized holder.
		mCamera.stopPreview();
		startPreview(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		Camera.Size size = mCamera == null ? null : mCamera.getParameters().getPreviewSize();
		if (size != null) {
			// The preview is shown upright, so the camera's width runs down the screen.
			if (width * size.width > height * size.height) {
				width = height * size.height / size.width;
			} else {
				height = width * size.width / size.height;
			}
		}
		setMeasuredDimension(width, height);
	}

	/** Takes a JPEG and writes it as a new file in the picbeauty folder; picUrl is its path. */
	public void shot() {
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				File dir = new File(Environment.getExternalStorageDirectory(), "picbeauty");
				dir.mkdirs();
				// The millisecond time names the file, so each shot gets a new file unless two
				// shots land in the same millisecond.
				File file = new File(dir, System.currentTimeMillis() + ".jpg");
				picUrl = file.getAbsolutePath();
				try {
					FileOutputStream out = new FileOutputStream(file);
					out.write(data);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * takePicture stops the preview; call this to resume it after a shot.
	 */
	public void continuePreivew() {
		mCamera.startPreview();
	}

	public void switchCamera() {
		mCamera.stopPreview();
		mCamera.release();
		// Cycles through cameras by index: with two cameras, 0 goes to 1 and 1 wraps back to 0.
		mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
		openCamera();
		startPreview(getHolder());
	}

	/** Sets the rotation that the next JPEG is taken with, for one of CameraView's ORIENTATION_* values. */
	public void changeRotation(int orientation) {
		mOrientation = orientation;
		// orientation indexes DEGREES directly, so it must be 0 to 4.
		int degrees = DEGREES[orientation];
		Camera.Parameters params = mCamera.getParameters();
		if (mInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// Front: sensor 270 with device 90 gives (270 - 90 + 360) % 360 = 180. Back: sensor 90
			// with device 90 gives (90 + 90) % 360 = 180.
			params.setRotation((mInfo.orientation - degrees + 360) % 360);
		} else {
			params.setRotation((mInfo.orientation + degrees) % 360);
		}
		mCamera.setParameters(params);
	}
}
