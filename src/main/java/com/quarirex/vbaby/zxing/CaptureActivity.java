/*
 * Scans barcodes and QR codes from the camera preview and returns the first result as the
 * "barcode" extra with RESULT_OK. The camera is opened in onResume and released in onPause, while
 * the surface callbacks track hasSurface. Preview starts when both a camera and a surface exist,
 * whichever arrives second. Each preview frame goes through onPreviewFrame, which tries to decode
 * and finishes the activity on success.
 */
package com.quarirex.vbaby.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.quarirex.hoopato.R;

/**
 * 
 * 扫描条码/二维码，结果以 "barcode" 返回
 * 
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume knows whether it can
	 * start preview.
	 */
	private boolean hasSurface = false;
	private MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A failed open leaves mCamera null, so the screen shows no preview and nothing is
			// scanned.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (mCamera != null) {
			mCamera.setPreviewCallback(this);
			if (hasSurface) {
				startPreview();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void startPreview() {
		try {
			// setPreviewDisplay must precede startPreview so frames have a surface to draw on.
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is removed before release so no frame arrives for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames queued before releaseCamera can still arrive; the null check drops them.
		if (mCamera == null || data == null) {
			return;
		}
		// 预览帧为 NV21，只取亮度部分解码
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The source reads only the first width*height bytes, which is the luminance plane of the
		// frame.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// The camera is released before finish so no further frames are decoded after a
			// result.
			releaseCamera();
			setResult(RESULT_OK, new Intent().putExtra("barcode", result.getText()));
			finish();
		} catch (NotFoundException e) {
			// 本帧没有条码，继续扫描
		} finally {
			// The reader is reset after every frame, found or not, before the next decode.
			mReader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
