/*
 * Shows one image in a zoomable view, taking its URL from the "image" intent extra. onCreate
 * passes the URL to getImage, which shows the progress bar and asks the request manager for the
 * bitmap, honouring offline mode. The callback posts the result through the handler, falls back to
 * a bundled default picture when no bitmap arrives, and then swaps the spinner for the image.
 */
package com.caldevik.cnbetareader.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.caldevik.cnbetareader.MainApplication;
import com.caldevik.cnbetareader.R;
import com.caldevik.cnbetareader.XCnbetaManager;
import com.caldevik.cnbetareader.XRequestCallback;
import com.caldevik.cnbetareader.util.ZoomableImageView;
import com.caldevik.common.page.Util;

public class ImageViewerActivity extends Activity {
	
	private ProgressBar mProgressBar;
	private ZoomableImageView mImageView;
	/**
	 * Created with the activity on the main thread, so the runnables posted to it can touch the
	 * views.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mImageView = (ZoomableImageView) findViewById(R.id.show_webimage_imageview);
		
		Intent it = getIntent();
		String path = it.getStringExtra("image");
		// A missing or empty URL is only logged; no request is made.
		if (path == null || path.isEmpty()) {
			Util.Log("ImageViewer", "image url error.");
			return ;
		}
		Util.Log("ImageViewer", "image url : " + path);
		getImage(path);
	}

	private XRequestCallback mRequestCallback = new XRequestCallback() {
		@Override
		public void onResult(int result, Object extend) {
			Bitmap bm = null;
			// A null result stays null, and onGetImageFinished then shows the default image.
			if (extend != null) {
				bm = (Bitmap) extend;
			}
			onGetImageFinished(bm);
		}
	};
	
	private void onGetImageFinished(final Bitmap bm) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					if (bm != null) {
						mImageView.setImageBitmap(bm);
					} else {
						mImageView.setImageBitmap(
							((BitmapDrawable) getResources().getDrawable(
								R.drawable.default_img)).getBitmap()
						);
					}
					mProgressBar.setVisibility(View.GONE);
					mImageView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void getImage(String path) {
		// The spinner stays visible and the image hidden until onGetImageFinished reverses both.
		mProgressBar.setVisibility(View.VISIBLE);
		mImageView.setVisibility(View.GONE);
		
		XCnbetaManager manager = ((MainApplication)getApplication()).getCnbetaManager();
		boolean offlineMode = manager.getConfigureManager().isOfflineMode();
		manager.getRequestManager().getImageByURL(path, offlineMode, mRequestCallback);
	}
}
