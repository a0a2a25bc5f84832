/*
 * Runs in the background to draw a bitmap stretched to screen size, paint an overlay bitmap into a
 * given rectangle on top, and write the result as a JPEG at the given path. When the write
 * succeeds, onPostExecute asks the media scanner to index the file, and the listener gets the path
 * once the scan completes. A null file name, or an I/O error while writing, yields a null result,
 * and then neither the scan nor the listener runs.
 */
package com.obvatec.indoor.groupphoto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *
 * 说明：将图片与叠加图合成后保存为JPEG文件
 */
public class SavePictureTask extends AsyncTask<Bitmap, Integer, String> {

	private String fileName = null;
	private OnPictureSaveListener onPictureSaveListener;
	private RectF mRt;
	private Bitmap mBp;
	private Context mContext;
	private int mScreenWidth;
	private int mScreenHeight;
	
	/**
	 * Constructor
	 * @param fileName Targeted file name
	 */
	public SavePictureTask(Context context, String fileName, RectF rt, Bitmap bp, int screenw, int screenh,
			OnPictureSaveListener listener) {
		onPictureSaveListener = listener;
		this.fileName = fileName;
		this.mRt = rt;
		this.mBp = bp;
		this.mScreenHeight = screenh;
		this.mScreenWidth = screenw;
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(final String result) {
		if (result != null) {
			MediaScannerConnection.scanFile(mContext, new String[]{ result }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					if (onPictureSaveListener != null) {
						onPictureSaveListener.onSaved(result);
					}
				}
			});
		}
	}

	@Override
	protected String doInBackground(Bitmap... params) {
		// Only the first bitmap passed to execute is used.
		return fileName == null ? null : saveBitmap(params[0]);
	}

	private String saveBitmap(Bitmap bitmap) {
		
		 Log.i("tttt","saveBitmap .... : "+fileName);
		File file = new File(fileName);
		// Any existing file at the path is removed so the new JPEG replaces it.
		if (file.exists()) {
			file.delete();
		}
		
		float top = 0;
		float left = 0;
		try {
			float width = bitmap.getWidth();
			float height = bitmap.getHeight();
			Rect srcrt = new Rect();
			// The source rectangle covers the whole bitmap, since left and top are 0; for a
			// 1080x1920 bitmap it is (0,0)-(1080,1920).
			srcrt.left = (int) (left + 0.5);
			srcrt.top = (int) (top + 0.5);
			srcrt.right = (int) (left + width + 0.5);
			srcrt.bottom = (int) (top + height + 0.5);
			Log.i("wwww","mScreenWidth: "+mScreenWidth+", mScreenHeight: "+mScreenHeight);
			Log.i("wwww","bitmap size: "+bitmap.getWidth()+", "+bitmap.getHeight());
			Log.i("wwww","srcrt rect: "+srcrt.toString());
			
			// Scale the source bitmap to screen size, then draw the overlay into mRt
			Bitmap savebp = Bitmap.createBitmap(mScreenWidth, mScreenHeight, bitmap.getConfig());
			Canvas canvas = new Canvas(savebp);
			// Stretches the source to mScreenWidth x mScreenHeight, ignoring aspect ratio, before
			// the overlay is drawn in screen coordinates given by mRt.
			canvas.drawBitmap(bitmap, srcrt, new Rect(0,0,mScreenWidth,mScreenHeight), null);
			// A null source rect means the whole overlay bitmap is scaled to fit mRt.
			canvas.drawBitmap(mBp, null, mRt, null);
			
			Log.i("wwww","bitmap rect, w: "+bitmap.getWidth()+" , h: "+bitmap.getHeight()+"mRt, w: "+mRt.width()+", h: "+mRt.height()+", left: "+mRt.left+", top: "+mRt.top);
			FileOutputStream out = new FileOutputStream(file);
			try {
				savebp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				out.close();
				savebp.recycle();
			}

			return file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * @param str  ---> pic path
	 */
	public interface OnPictureSaveListener {
		void onSaved(String str);
	}
}
