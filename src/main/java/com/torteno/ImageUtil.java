/*
 * Loads images as Drawable or Bitmap from web URLs, local file paths and media content Uris, and
 * rescales bitmaps to a given size. The methods share no state, so any can be called on its own;
 * only loadImage goes through the private OpenHttpConnection helper. Most methods catch their
 * failures and return null, so callers must check the result, while getImageBitmapFromUrl passes
 * every exception to its caller.
 */
package com.torteno;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageUtil {

	/**
	 * Reads the URL's content through URL.getContent and decodes it with
	 * Drawable.createFromStream; if the content is not an InputStream the cast throws, and that or
	 * any network error is printed and becomes a null return.
	 */
	public Drawable LoadImageFromWebOperations(String imageURL) {
		try {
			InputStream is = (InputStream) new URL(imageURL).getContent();
			Drawable d = Drawable.createFromStream(is, "src name");
			return d;
		} catch (Exception e) {
			System.out.println("Exc=" + e);
			return null;
		}
	}

	/**
	 * Decodes whatever OpenHttpConnection returns with the caller's options, so a sampling or
	 * config choice made in options applies here; an IOException leaves bitmap null.
	 */
	public Bitmap loadImage(String URL, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = OpenHttpConnection(URL);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			if (in != null) in.close();
		} catch (IOException e1) {
		}
		return bitmap;
	}

	/**
	 * Returns the response stream only when the server answers 200; any other code, or any
	 * exception after the connection is opened (including the cast failing for a non-HTTP URL),
	 * leaves the result null. A malformed URL or a failure in openConnection is thrown to the
	 * caller instead.
	 */
	private InputStream OpenHttpConnection(String strURL) throws IOException {
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		} catch (Exception ex) {
		}
		return inputStream;
	}

	/**
	 * Resolves a content Uri to the value of its MediaStore DATA column, read from the first row
	 * the resolver returns.
	 */
	public String getPath(Uri uri, Activity activity) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			// The buffer is 8 bytes, so reads reach the file in small chunks.
			BufferedInputStream bis = new BufferedInputStream(fis, 8);

			bm = BitmapFactory.decodeStream(bis);
			fis.close();
			bis.close();

		} catch (Exception e) {
			System.out.println("error in fetching image..." + e);
		}
		return bm;
	}

	/**
	 * Scales each axis on its own, so the aspect ratio can change: a 200x100 bitmap asked for
	 * 100x100 gets factors 0.5 and 1.0. The filter flag set to true smooths the resampled pixels.
	 */
	public Bitmap setImageSize(Bitmap bitmap, int width, int height) {

		int oldwidth = bitmap.getWidth();
		int oldHeight = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = (float) (width) / oldwidth;
		float scaleHeight = (float) (height) / oldHeight;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, oldwidth,
				oldHeight, matrix, true);
		return newbitmap;

	}
	
	/**
	 * Opens any URLConnection type, not just HTTP, with no status check, and every failure is
	 * thrown to the caller.
	 */
	public Bitmap getImageBitmapFromUrl(String url) throws Exception
	{
		  URL imageUrl = new URL(url);
		    URLConnection ucon = imageUrl.openConnection();
		    ucon.connect();
		    InputStream is = ucon.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);

		    Bitmap bm = BitmapFactory.decodeStream(bis);
		    is.close();
		    bis.close();
		    return bm;

	}

}
