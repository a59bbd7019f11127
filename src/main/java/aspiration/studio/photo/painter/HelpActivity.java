/*
 * Full-screen screen that shows a help image with view, close and never buttons. On each resume it
 * finishes at once if either of two named packages is installed, or if the stored first-launch
 * time falls in the same ranges CollageActivity checks. Otherwise it decodes the image at a size
 * fitted to the display and heap and shows it. helpBitmap is recycled before each reload and on
 * destroy, so at most one is held.
 */
package aspiration.studio.photo.painter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class HelpActivity extends Activity {
	
	ImageView helpImage;
	private Bitmap helpBitmap;
	
	int pageOne = 0;
	int pageTwo = 0;
	int pageThree = 0;
	int pageFour = 0;
	
	
	@Override
    public void onCreate(Bundle icicle) {
		// The feature request comes before super.onCreate and setContentView, which it must
		// precede.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		  
        super.onCreate(icicle);
        setContentView(Layouts.helpLayout);

	}

    @Override
    protected void onDestroy(){
	    if(helpBitmap != null && !helpBitmap.isRecycled()) {
	    	helpBitmap.recycle();
	    }

        super.onDestroy();
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked on every resume, so installing either package closes the screen the next time it
		// is shown.
		if(isPackageInstalled("com.imediapp.appgratisv3") || isPackageInstalled("com.imediapp.appgratis")) {
			finish();
		} else {
		
			/**
			 * Check to show or hide advertisement.
			 */
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("apprater", 0);
			SharedPreferences.Editor editor;
			// Writes the current time on the very first read, so later runs compare against that
			// first launch.
			Long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
			if (date_firstlaunch == 0) {
				editor = prefs.edit();
				date_firstlaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstlaunch);
				editor.commit();
			}
			
			String show = null;
			// first launch inside one of the listed periods
			if((date_firstlaunch > 1380672044000l && date_firstlaunch < 1381795244000l) || 
					(date_firstlaunch > 1383264000000l && date_firstlaunch < 1383523200000l) || 
					(date_firstlaunch > 1393238405000l && date_firstlaunch < 1393848000000l) ||
					(date_firstlaunch > 1412090832000l && date_firstlaunch < 1412985600000l) ) {
				show = getString(Strings.affirmativeAnswer);
			} else {
				show = getString(Strings.negativeAnswer);
			}
			
			
			if(show.equalsIgnoreCase(getString(Strings.affirmativeAnswer))) {
				finish();
			} else {
		    	
		        helpImage = (ImageView) findViewById(Ids.helpImageViewId);
			    // Recycles the bitmap from an earlier resume before decoding a new one.
			    if(helpBitmap != null && !helpBitmap.isRecycled()) {
			    	helpBitmap.recycle();
			    }
		    	
		    	helpBitmap = decodeHelpBitmap(IconResources.helpImageId);
		    	helpImage.setImageBitmap(helpBitmap);
		    	
		    	helpImage.invalidate();
	
			}
		}
	}

	
    /**
     * Same sizing as BitmapLoader, but reads a resource and divides by 8 instead of 28. With a
     * memory class of 64, 16,777,216 / 8 = 2,097,152, whose root is 1448, so a 1080x1920 display
     * becomes 814x1448. Only OutOfMemoryError is caught, which returns null.
     */
    private Bitmap decodeHelpBitmap(int resourceId) {
    	
    	Bitmap bitmap;
    	try {
    		
    		// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;
		    o.inScaled = false;

		    BitmapFactory.decodeResource(getResources(), resourceId, o);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.heightPixels > metrics.widthPixels ? metrics.widthPixels : metrics.heightPixels;
			int screenHeight = metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels;
			int memoryClass = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			long bitmapAvailHeapSize = memoryClass * 1024 * 1024;
			int bytesPerPixel = 4; // 4 bytes per pixel
			long maxBitmapPixels = (long)(Math.sqrt((bitmapAvailHeapSize / bytesPerPixel) / 8)); 
			if(screenHeight > maxBitmapPixels) {
				screenWidth = (int) (maxBitmapPixels * screenWidth / screenHeight);
				screenHeight = (int) maxBitmapPixels;
			}
		    
			int scale = 1;
		    if (o.outHeight > screenWidth || o.outWidth > screenWidth) {
		        scale = (int)Math.max(Math.pow(2, (int) Math.round(Math.log(screenHeight / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5))),
		        		Math.pow(2, (int) Math.round(Math.log(screenWidth / (double) Math.min(o.outHeight, o.outWidth)) / Math.log(0.5))));
		    }
	
			// perform the actual decoding
			o.inJustDecodeBounds = false;
			o.inDither = false;
			o.inSampleSize = scale;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			
			bitmap = BitmapFactory.decodeResource(getResources(), resourceId, o);
			
		} catch (OutOfMemoryError e) {
			Log.e("HelpActivity", "error not enough memory", e);
			bitmap = null;
		}

		return bitmap;
	}


	public void onViewClicked(View view) {
    	// The URL is the two string resources joined; this screen closes after starting the
    	// viewer.
    	Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(Strings.appUrlPrefix) + getString(Strings.appUrlSuffix)));
    	startActivity(appIntent);
    	finish();
    }
    
    public void onCloseClicked(View view) {
    	finish();
    }
    
    public void onNeverClicked(View view) {
    	
    	SharedPreferences prefs = getApplicationContext().getSharedPreferences("apprater", 0);
    	SharedPreferences.Editor editor;
    	
    	editor = prefs.edit();
        if (editor != null) {
            // Sets "dontshowadvagain" in the same "apprater" preferences the first-launch time
            // lives in.
            editor.putBoolean("dontshowadvagain", true);
            editor.commit();
        }
        
        finish();
    }
    
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            // Throws NameNotFoundException when the package is absent, which maps to false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
