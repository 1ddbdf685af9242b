/*
 * Captures a handwritten signature for one question of a report and stores it as a JPEG, or
 * deletes the stored image when no signature is left. MyView records touch strokes into an
 * offscreen bitmap held in the activity's fields, and a previously saved image is shown as the
 * layout background. Leaving through Done or Back goes to onBackPressed: if IsAutographTaken is
 * set, the layout is rendered to a file; otherwise the file is removed from the image directory
 * and the report's queue directory. The result bundle returns imageName, nQuestionIndex and
 * isImageDeleted. Clear wipes the strokes and background and deletes the file at once.
 */
package com.torteno;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torteno.updatedDesign.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;

public class SignatureActivity extends BaseActivity {

	/**
	 * mBitmap, mCanvas, mPath and mBitmapPaint are created in MyView's constructor, so the Clear
	 * handler depends on mView having been built first.
	 */
	private MyView mView;
	private Bitmap  mBitmap;
	private Path    mPath;
	private Paint   mBitmapPaint;
	private Paint   mPaint;
	private Canvas  mCanvas;
	private Button ClearBtn;
	private Button DoneBtn;
	private LinearLayout signaturelayout;
	
	DisplayMetrics metrics;
	int w,h;
	
	String imageName;
	
	int nQuestionIndex = -1;

	String reportName;
	
	/**
	 * Records the file last written by SaveSignatureImage.
	 */
	File recentlySavedImage = null;

	/**
	 * Set by a loaded image or any touch-down, and cleared only by the Clear button; onBackPressed
	 * uses it to choose between saving and deleting.
	 */
	Boolean IsAutographTaken =false ;
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		   
		   setContentView(R.layout.activity_signature);
		   addExceptionConfiguration();
		   
		   // getExtras() is dereferenced directly, so the activity expects to be started with
		   // extras; a missing nQuestionIndex yields 0 from getInt, replacing the -1 default.
		   reportName = getIntent().getExtras().getString("reportName");
		   imageName = getIntent().getExtras().getString("imageName");
		   nQuestionIndex = getIntent().getExtras().getInt("nQuestionIndex");
		 
		 
		    signaturelayout = findViewById(R.id.signature_layout);

	        // The drawing bitmap is sized to the full screen in pixels rather than to the layout,
	        // and onSizeChanged does not resize it.
	        metrics= getBaseContext().getResources().getDisplayMetrics();
	        w=metrics.widthPixels;
	        h=metrics.heightPixels;
	        
	        mView = new MyView(this,w,h);
	        mView.setDrawingCacheEnabled(true);
	        
	        // mPaint is configured after MyView is constructed but before any touch can draw,
	        // which is why the view can use it freely.
	        mPaint = new Paint();
	        mPaint.setAntiAlias(true);
	        mPaint.setDither(true);
	        mPaint.setColor(Color.BLACK);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeJoin(Paint.Join.ROUND);
	        mPaint.setStrokeCap(Paint.Cap.ROUND);
	        mPaint.setStrokeWidth(8);
	        
	        
	        signaturelayout.addView(mView);
	        
	        // Show a previously saved signature as the background
	        String readFilePath = CommonMethods.getReportImageDirPath(this)+File.separator+imageName; 
			File readfile = new File(readFilePath);
	        
	        
	        // The saved image becomes the layout background, not part of mBitmap. Loading it
	        // counts as a signature taken, so leaving without a new stroke saves it again
	        // rather than deleting it.
	        if(readfile.exists()){
				try {
					FileInputStream fis = new FileInputStream(readfile);
					Bitmap bi = BitmapFactory.decodeStream(fis);
					if(bi != null)
					{
						BitmapDrawable drawable = new BitmapDrawable(bi);
						signaturelayout.setBackgroundDrawable(drawable);
						IsAutographTaken = true;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				Log.d("tag","shaddertrue");
			}
	        
	        ClearBtn=findViewById(R.id.clear_button);
	        ClearBtn.setOnClickListener(new View.OnClickListener() {
				
				// Erasing mBitmap to transparent and resetting mPath removes the strokes, and the
				// white background replaces any loaded image.
				@Override
				public void onClick(View v) {
					mBitmap.eraseColor(Color.TRANSPARENT);

			        mPath.reset();
					mView.invalidate();
					IsAutographTaken = false;
					
					signaturelayout.setBackgroundColor(Color.WHITE);
					
					// The name is rebuilt from reportName and nQuestionIndex, so the file deleted
					// is the one SaveSignatureImage would write, whatever name the caller passed.
					imageName = getImageNameForSignature();
					
					
					
					if(! deleteImageFromDirectory(imageName))
					{
						Log.e(CommonMethods.TAG,"image delete failed");
					}
				}
			});
	        
	        
	        DoneBtn=findViewById(R.id.done_button);
	        DoneBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
	    }
	 
	
	/**
	 * The handler is installed only when the current default is not already a
	 * CustomExceptionHandler, so reopening the screen does not replace or stack handlers.
	 */
	public void addExceptionConfiguration()
	{
		UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		if(!(currentHandler instanceof CustomExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(CommonMethods.getLogDirPath(this),""));
		}
	}
	
	
	 /**
	  * Draws committed strokes from mBitmap and the stroke in progress from mPath; touch events
	  * move points from the path onto the bitmap.
	  */
	 public class MyView extends View {

         private float mX, mY;		        
         /**
          * Stays true from touch-down until a move exceeds the tolerance, so a tap is drawn as a
          * dot instead of an empty path.
          */
         private boolean mDrawPoint;

	        

	        public MyView(Context c, int w, int h) {
	            super(c);
	            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	            mCanvas = new Canvas(mBitmap);
	            mPath = new Path();
	            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	        }
	        
	        @Override
	        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	            super.onSizeChanged(w, h, oldw, oldh);
	        }
	        
	        @Override
	        protected void onDraw(Canvas canvas) {
	           canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	            canvas.drawPath(mPath, mPaint);
	        }

	        private void touch_start(float x, float y) {
	        	mDrawPoint = true;
	            mPath.reset();
	            mPath.moveTo(x, y);
	            mCanvas.drawPath(mPath, mPaint);
	            mX = x;
	            mY = y;
	            
	            // Any touch-down counts as a signature, even a single tap.
	            IsAutographTaken = true; 
	        }
	        
	        /**
	         * Moves smaller than this on both axes are ignored: from (10,10), a touch at (13,14)
	         * gives dx 3 and dy 4 and is skipped, while (16,10) gives dx 6 and is added.
	         */
	        private static final float TOUCH_TOLERANCE = 5;
	        
	        private void touch_move(float x, float y) {
	            float dx = Math.abs(x - mX);
	            float dy = Math.abs(y - mY);
	            
	            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	                // The curve uses the previous point as the control and the midpoint as the
	                // end; for the (10,10) to (16,10) example it ends at (13,10), which smooths
	                // the joins between segments.
	                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	                mX = x;
	                mY = y;
	                mDrawPoint = false;
	            }
	        }
	        
	        private void touch_up() {
	        	if(mDrawPoint)
	        	{
	        		//Draw a point on the canvas
	        		mCanvas.drawPoint(mX, mY, mPaint);
	        	}
	        	else
	        	{
	        		//Draw a line on the canvas
	        		mPath.lineTo(mX, mY);
	        		mCanvas.drawPath(mPath, mPaint);
	        		// kill this so we don't double draw
	        		mPath.reset();
	        		
	        	}
	        }

	        /**
	         * Returning true for every event keeps this view receiving the MOVE and UP events that
	         * follow a DOWN.
	         */
	        @Override
	        public boolean onTouchEvent(MotionEvent event) {
	            float x = event.getX();
	            float y = event.getY();
	            
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                    touch_start(x, y);
	                    invalidate();
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                    touch_move(x, y);
	                    invalidate();
	                    break;
	                case MotionEvent.ACTION_UP:
	                    touch_up();
	                    invalidate();
	                    break;
	            }
	            return true;
	        }
	    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before API level 5 the back key does not trigger onBackPressed
		if ((Integer.parseInt(Build.VERSION.SDK) < 5)
		        && (keyCode == KeyEvent.KEYCODE_BACK)
		        && (event.getRepeatCount() == 0)) {
		   Log.d("CDA", "onKeyDown Called");
		   onBackPressed();
		}
		// The event is still passed to super, which on newer platforms also leads to onBackPressed
		// for the back key.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		
			// A stroke drawn, or a saved signature loaded, since the last Clear counts; otherwise
			// the current image file is deleted and reported as deleted.
			if(IsAutographTaken)
			{
				SaveSignatureImage();
				
				Bundle bundle=new Bundle();
				bundle.putString("imageName", imageName);
				bundle.putInt("nQuestionIndex", nQuestionIndex);
				bundle.putBoolean("isImageDeleted", false);
				
				setResult(RESULT_OK, new Intent().putExtras(bundle));
					
				finish();
			}
			else
			{
				boolean isDeleted = deleteImageFromDirectory(imageName);
				
				if(! isDeleted)
				{
					Log.e(CommonMethods.TAG,"image delete failed");
				}
				
				Bundle bundle=new Bundle();
				bundle.putString("imageName", imageName);
				bundle.putInt("nQuestionIndex", nQuestionIndex);
				bundle.putBoolean("isImageDeleted", true);
				
				setResult(RESULT_OK, new Intent().putExtras(bundle));
				
				
				finish();
			}
			
		
	}
	
	
	
	/**
	 * For example, reportName "R" and nQuestionIndex 2 give "R_2_0.jpg".
	 */
	String getImageNameForSignature()
	{
		return reportName+"_"+nQuestionIndex+"_0.jpg";
	}
	
	/**
	 * Returns true when the image file does not exist. The queue copy under the report's folder is
	 * removed only after the image-directory copy is deleted successfully, and result then
	 * reflects the last deletion attempted.
	 */
	boolean deleteImageFromDirectory(String imagename)
	{
		boolean result = true;
		
		String fullFilePath = CommonMethods.getReportImageDirPath(this)+File.separator+imagename;
		
		File imageFile = new File(fullFilePath);
		if(imageFile.exists())
		{
			result = CommonMethods.deleteFile(fullFilePath);
			
			if(! result)
			{
				Log.e(CommonMethods.TAG,"Failed to delete image ("+imagename+") from data directory");
			}
			else
			{
				
				String directoryPath = CommonMethods.getReportQueueDirPath(this)+File.separator+reportName;
				String fullFilePathForQueue = directoryPath+File.separator+imagename;
				
				//delete file from queue directory also
				imageFile = new File(fullFilePathForQueue);
			
				if(imageFile.exists())
				{
					result = CommonMethods.deleteFile(fullFilePathForQueue);
					
					if(! result)
					{
						Log.e(CommonMethods.TAG,"Failed to delete image ("+imagename+") from queue directory");
					}
				}
			}	
			
		}
		
		return result;
	}
	
	
	
    /**
     * Renders what the user sees: the layout's background, or white if it has none, then
     * layout.draw, which draws the layout and its MyView child, at the layout's current size. The
     * result is written as a JPEG at quality 100 under the name from getImageNameForSignature. It
     * returns false if the file cannot be opened or written.
     */
    protected Boolean SaveSignatureImage() {  
    	Boolean isSuccess = false;
        	
		Bitmap bitmap = Bitmap.createBitmap(signaturelayout.getWidth(), signaturelayout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		
		Drawable background = signaturelayout.getBackground();
		if (background!=null)
		{
			background.draw(canvas);		   
		}
		else
		{
			canvas.drawColor(Color.WHITE);
		}   
		   
		signaturelayout.draw(canvas);		
        
        // Reassigning imageName here means the name returned through onBackPressed is the one
        // actually written.
        imageName = getImageNameForSignature();
        
         
        String fullPath = CommonMethods.getReportImageDirPath(this)+File.separator+imageName;
         
		File imagePath = new File(fullPath);
		
		recentlySavedImage = imagePath;
		
        
        FileOutputStream fos;
		try {
			fos = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.flush();
	        fos.close();
	        isSuccess = true;	         
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d("AutographFolder", "exist");
		
		return isSuccess;
	}
	
	
	
	
}
