/*
 * Shows the camera preview and decodes each preview frame with the ZXing MultiFormatReader until
 * one frame yields a barcode. The preview starts only once both the camera (opened in onResume)
 * and the drawing surface (reported by surfaceCreated) exist, and hasSurface and the camera field
 * let whichever arrives second start it. onPause clears the frame callback, stops and releases the
 * camera, and nulls the field, so a surface created while paused does not start a preview. The
 * first decoded text is returned to the caller with RESULT_OK and the activity finishes.
 */
package com.galranor.birdeye;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Shows the camera preview and reads a barcode from its frames. The first code read is returned
 * to the caller as the "scan" extra.
 */
public class FullScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * One reader is reused for every frame; the finally block in onPreviewFrame resets it after
	 * each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set and cleared by the surface callbacks, so onResume starts the preview only when the
	 * surface already exists.
	 */
	private boolean hasSurface = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_scanner);
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		camera = Camera.open();
		// The callback is attached before the preview starts, so frames are delivered as soon as
		// it runs.
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	public void onPause() {
		// The order matters: with the callback cleared first, no frame reaches a camera that is
		// being released, and the null field stops surfaceCreated from touching the released
		// camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException ex) {
			// A failure is only logged; the activity stays open with no preview.
			Log.e("FullScanner", "No preview: " + ex.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	/**
	 * Frames come in the camera's default NV21 format, whose first width x height bytes are the
	 * luminance that the barcode is read from.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The size is read on each frame because the buffer layout depends on it; at 640 x 480 the
		// luminance is the first 307200 bytes.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop is the whole frame with no horizontal mirroring, which is what the final false
		// selects.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
			0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			setResult(RESULT_OK, new Intent().putExtra("scan", result.getText()));
			finish();
		} catch (ReaderException ex) {
			// No code in this frame; the next one is tried.
		} finally {
			// Runs on success and on failure alike, so every frame is decoded without state left
			// from the one before.
			reader.reset();
		}
	}
}
