package aspiration.studio.photo.painter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aspiration.studio.photo.painter.ui.AutoOrientedImageButton;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.io.File;

/**
 * Home screen: routes to the camera, the painter, inpainting and collage, and shows the first-run
 * hint, the help prompt or a full-screen ad.
 */
public class MainPageActivity extends Activity implements View.OnClickListener {
	Uri capturedUri;
	AutoOrientedImageButton facebookButton,paintButton,cameraButton,developerButton;
	private AutoOrientedImageButton inPaintButton;
	private AutoOrientedImageButton collageButton;
	private Uri outputUri;
	InterstitialAd interstitialAd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("MainPageActivity", "onCreate");
		super.onCreate(savedInstanceState);
		/* retrieve saved configuration upon rotation */

			if (savedInstanceState != null){
				 // Restored so a capture started before recreation can still be matched when its
				 // result arrives.
				 capturedUri= savedInstanceState.getParcelable("CapturedUri");}
			else{
				 capturedUri=null;}
			if (savedInstanceState != null) {
				outputUri = savedInstanceState.getParcelable("OutputUri");
			}
			else{outputUri=null;}
			// Falls back to the fixed temporary file on external storage that the camera intent
			// also writes to.
			if(outputUri==null){outputUri=Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "photopaintertmp.jpg"));}
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// remove notification bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the screen on while this page is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(Layouts.mainPage);
		TextView name = (TextView) findViewById(Ids.appNameText);
		Typeface face = TypefaceCache.getTypeface(this, "fonts/bira.ttf");
		if(face!=null){name.setTypeface(face);}
		
		/* instantiate buttons and set their click listeners */
		cameraButton = (AutoOrientedImageButton) findViewById(Ids.cameraButton);
		cameraButton.setOnClickListener(this);
		paintButton=(AutoOrientedImageButton)findViewById(Ids.paintButton);
		paintButton.setOnClickListener(this);
		inPaintButton=(AutoOrientedImageButton)findViewById(Ids.inPaintButton);
		inPaintButton.setOnClickListener(this);
		collageButton=(AutoOrientedImageButton)findViewById(Ids.collageButton);
		collageButton.setOnClickListener(this);
		facebookButton=(AutoOrientedImageButton)findViewById(Ids.facebookButton);
		facebookButton.setOnClickListener(this);
		developerButton=(AutoOrientedImageButton)findViewById(Ids.developerButton);
		developerButton.setOnClickListener(this);

		// record the date of the first launch
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("apprater", 0);
		SharedPreferences.Editor editor = prefs.edit();
		Long date_firstlaunch=prefs.getLong("date_firstlaunch", 0);
		// Writes the launch time only once; later launches keep the stored value.
		if (date_firstlaunch==0) {editor.putLong("date_firstlaunch", System.currentTimeMillis());}
		editor.commit();
		
		SharedPreferences hinter=getSharedPreferences("hinter", Context.MODE_PRIVATE);
		SharedPreferences.Editor hinterEdit = hinter.edit();
		// The hint is shown until the "firsttime" flag is written below, so at most once per
		// install unless the preferences are cleared.
		if(!hinter.getBoolean("firsttime", false)){
			Dialog dialog = new Dialog(this);
			
			dialog.setTitle(Strings.hintTitle);
			dialog.setCanceledOnTouchOutside(true);
			// dialog elements
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(this);
			tv.setText(Strings.hintMessage);
			
			tv.setTextSize(18);
			tv.setWidth(480);
			tv.setPadding(4, 0, 4, 10);
			ll.addView(tv);
			Button b1 = new Button(this);
			b1.setText(Strings.rateNowButton);
			b1.setOnClickListener(new RateNowClickListener(this, null, dialog));
			ll.addView(b1);
			Button b2 = new Button(this);
			b2.setText(Strings.hintCloseButton);
			b2.setOnClickListener(new DialogDismissListener(dialog));
			ll.addView(b2);
			dialog.setContentView(ll);
			dialog.show();
			// The help prompt goes on top of the hint only when isInDateWindow holds.
			if(isInDateWindow()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(Strings.helpPrompt));
			builder.setPositiveButton(Strings.helpButton, new HelpOpenListener(this));
			builder.create().show();
				}
			// Set after the dialogs are shown, so the hint is not repeated on later launches.
			hinterEdit.putBoolean("firsttime", true);
			hinterEdit.commit();
		}
		else{if (!isInDateWindow()){
	    interstitialAd = new InterstitialAd(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Create an ad request
		AdRequest adRequest = new AdRequest();

		// Load the ad, then register for ad events
		interstitialAd.loadAd(adRequest);
		// The listener shows the full-screen ad once it has loaded, unless the activity is finishing.
		interstitialAd.setAdListener(new AdLoadListener(this));}}
	}	
	/**
	 * If no first-launch time is stored yet, stores the current time first so the check below
	 * always has a value.
	 */
	private boolean isInDateWindow() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("apprater", 0);
		Long date_firstlaunch=prefs.getLong("date_firstlaunch", 0);
		if (date_firstlaunch==0) {
			SharedPreferences.Editor editor = prefs.edit();
			date_firstlaunch= Long.valueOf(System.currentTimeMillis());
			editor.putLong("date_firstlaunch", date_firstlaunch);
			editor.commit();
			}
		// The bounds are epoch milliseconds; inside any range the result is always true, since a
		// string equals itself ignoring case.
		if(date_firstlaunch>1380672044000l&&date_firstlaunch<1381795244000l||
				date_firstlaunch>1383264000000l&&date_firstlaunch<1383523200000l||
				date_firstlaunch>1393238405000l&&date_firstlaunch<1393848000000l||
				date_firstlaunch>1412090832000l&&date_firstlaunch<1412985600000l)
							{return getString(Strings.altAppMarketId).equalsIgnoreCase(getString(Strings.altAppMarketId));}
		else{return getString(Strings.altAppMarketId).equalsIgnoreCase(getString(Strings.appMarketId));}
						}
	@Override
	public void onClick(View v) {
		if (v.getId() == Ids.cameraButton) {
			// start default camera activity, 1890;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Points the camera at the fixed temporary file again, so the 1890 result handler can
			// use outputUri.
			outputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "photopaintertmp.jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
			// Request code 1890 is handled in onActivityResult.
			startActivityForResult(intent, 1890);
		} else if (v.getId() == Ids.paintButton) {
			// start painter activity, user pick an existing photo first, 1889;
			startImagePicker(1889);
		} else if (v.getId() == Ids.inPaintButton) {
			// start inpainting activity, 1891;
			startImagePicker(1891);
		}else if(v.getId() == Ids.facebookButton){
			//facebook
			Intent intent=new Intent(Intent.ACTION_VIEW);
			 intent.setData(Uri.parse("https://www.facebook.com/ExampleDeveloper"));
				startActivity(intent);
		}
		else if(v.getId() == Ids.developerButton){
			Intent intent=new Intent(Intent.ACTION_VIEW);
			 intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
				startActivity(intent);
		}
		else if(v.getId() == Ids.collageButton){
			// start collage activity, user pick an existing photo first, 1892;
		    startImagePicker(1892);
		}
	}
	/**
	 * The request code passed in picks which editor opens in onActivityResult.
	 */
	private void startImagePicker(int requestCode) {
			// let the user pick an image through a chooser
			Intent intent = Intent.createChooser(com.ipaulpro.afilechooser.utils.FileUtils.createGetContentIntent(), getString(Strings.chooseImageTitle));
			// With no app able to pick an image, the click does nothing.
			try {
				startActivityForResult(intent, requestCode);
			} catch (ActivityNotFoundException ex) {// no app to pick with, ignore
				 }
	}
	/*
	 * save the camera Uri in state, if the activity is destroyed and
	 * recreated (device rotation or the activity is killed and recreated when
	 * it is in the background)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable("CapturedUri", capturedUri);
		// Stored so the camera output path survives recreation while the camera app is in front.
		savedInstanceState.putParcelable("OutputUri", outputUri);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			capturedUri = savedInstanceState.getParcelable("CapturedUri");
		}
		else{capturedUri=null;}
		if (savedInstanceState != null) {
			outputUri = savedInstanceState.getParcelable("OutputUri");
		}
		else{outputUri=null;}
		
	}

	/* the result of the image picker and the camera intents */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Stays false when the result is not OK or the request code is unknown; a failure toast is
		// shown only for an OK result with fire still false.
		boolean fire = false;
		// when user pick a photo to open in paint activity.
		if (requestCode == 1889 && resultCode == Activity.RESULT_OK) {
			// getData can return null, and hasUri then gives 0.
			outputUri = imageReturnedIntent.getData();
			if(hasUri(outputUri)==1)fire=true;
			if (fire) {
				Intent intent = new Intent(Intent.ACTION_SEND, null, this, PaintingActivity.class);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, outputUri);
				startActivity(intent);
			}
		} else if(requestCode == 1891 && resultCode == Activity.RESULT_OK){// when user pick a photo to open in inpaint activity.
			outputUri = imageReturnedIntent.getData();
			if(hasUri(outputUri)==1)fire=true;
			if (fire) {
				Intent intent = new Intent(Intent.ACTION_SEND, null, this, InPaintingActivity.class);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, outputUri);
				startActivity(intent);
			}
		} else if (requestCode == 1892 && resultCode == Activity.RESULT_OK)// when user pick a photo to open in collage activity.
		{outputUri = imageReturnedIntent.getData();
		if(hasUri(outputUri)==1)fire=true;
		if (fire) {
			Intent intent = new Intent(Intent.ACTION_SEND, null, this, CollageActivity.class);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, outputUri);
			startActivity(intent);
		}
		} else if (requestCode == 1890 && resultCode == Activity.RESULT_OK) {
			// For the camera the result intent is not read; the fixed output file is used.
			getContentResolver().notifyChange(outputUri, null);
			if(hasUri(outputUri)==1)fire=true;
			if (fire) {
				// The image opens in the painter only after the scan finishes, in
				// ImageScanListener.
				MediaScannerConnection.scanFile(this,new String[] { outputUri.getPath() }, null, new ImageScanListener(this));
				Toast.makeText(this, "Loading image with orientation!", Toast.LENGTH_LONG).show();
				// Blocks repeated taps until the scan callback turns the buttons back on; inPaint
				// and collage stay enabled.
				cameraButton.setClickable(false);
				paintButton.setClickable(false);
				facebookButton.setClickable(false);
				developerButton.setClickable(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if(resultCode == Activity.RESULT_OK&&!fire){
		Toast.makeText(this, "Load image failed, Uri not found!", Toast.LENGTH_LONG).show();}
	}
	
	public MediaScannerConnection scannerConnection = null;

	/*
	 * 1 if the Uri is there and its text is not empty, else 0
	 */

	public static int hasUri(Uri outputUri){
		return outputUri!=null&&outputUri.toString().length()>0?1:0;}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(this, "LANDSCAPE", Toast.LENGTH_SHORT).show();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "PORTRAIT", Toast.LENGTH_SHORT).show();
		}
	}

	public MainPageActivity()
	{
		Log.i("MainPageActivity", "Instantiated new " + this.getClass());
	}
}
