/*
 * Builds a collage on an ImageEditorView, starting from an image shared to the activity and adding
 * more picked through a chooser. Buttons switch the view between two mode codes, open a text
 * dialog with a selectable color, and offer saving or sharing through dialog 10001. Saving
 * snapshots the view to a JPEG under a PhotoPainter folder and registers it with the media store.
 * pendingSave is set by every touch and cleared after a successful write, so an untouched canvas
 * reuses the last timestamped file. Ads and share text depend on a first-launch check kept in
 * shared preferences.
 */
package aspiration.studio.photo.painter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import aspiration.studio.bitmap.BitmapLoader;
import aspiration.studio.photo.painter.ui.AutoOrientedImageButton;
import aspiration.studio.photo.painter.ui.ImageEditorView;
import aspiration.studio.photo.painter.ui.MediaScanClient;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CollageActivity extends Activity implements ColorPickerCallback {

	/**
	 * Request code sent with the picker intent and matched in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 2789;
	/**
	 * Created by the first loadImage call; later images are added to it. updateModeButtons needs
	 * it to exist.
	 */
	ImageEditorView paintView = null;

	private LinearLayout photoContainer;

	private Toast toast;

	
	/**
	 * Either 20000 (move) or 20001 (delete); updateModeButtons copies it into paintView.
	 */
	private int mode;
	
	private OrientationEventListener orientationListener;
	
	/**
	 * Set on each fresh write and reused to rebuild the file name when nothing has been touched
	 * since.
	 */
	private String timestamp;

	/**
	 * True after onCreate and after any touch; cleared only after a JPEG was written without an
	 * IOException.
	 */
	private boolean pendingSave;
	private Bitmap bitmap;
	private Uri imageUri;
	
	AutoOrientedImageButton saveButton;

	private int selectedColor;
	private int unselectedColor; 
	
	AutoOrientedImageButton addButton;
	AutoOrientedImageButton deleteButton;
	AutoOrientedImageButton moveButton;
	AutoOrientedImageButton textButton;
	/**
	 * The EditText of the open text dialog, so a confirmed color can recolor it; null after
	 * discardTextInput.
	 */
	EditText textInput;

	/**
	 * Starts white and is applied to each new text input.
	 */
	int textColor = Color.WHITE;

	
	/**
	 * Called through showDialog: 10000 from the back key and 10001 from the save button.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// the default PhotoPainter dialog
		Dialog dialog = new Dialog(this, StyleIds.dialogTheme);
		AlertDialog.Builder builder;
		
		switch (id) {
		case 10000:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(Strings.confirmMessage)
					.setCancelable(false)
					.setPositiveButton(Strings.yesLabel, new FinishOnClickListener(this))
					.setNegativeButton(Strings.noLabel, new CancelOnClickListener(this));
			dialog = builder.create();
			
			break;
		case 10001:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(Strings.confirmMessage)
					.setCancelable(false)
					.setPositiveButton(Strings.saveLabel, new ApplyOnClickListener(this))
					.setNegativeButton(Strings.shareLabel, new ProceedOnClickListener(this));
			dialog = builder.create();
				
			break;
			
		default:
		    dialog = null;
		}
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * Save the drawing view to the SD Card.
	 */
	public final File saveDrawing() {

		File savedFile = null;
		
		// retrieve the drawing view
		paintView.setDrawingCacheEnabled(true);
		// The drawing cache holds a bitmap of what the view currently shows; turning the cache off
		// at the end lets it go.
		paintView.buildDrawingCache(true);
		Bitmap bitmap = paintView.getDrawingCache();

		
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/PhotoPainter/");
		
		// bitmap exists
		if (bitmap != null) {
			
			if (!dir.exists()) {
				dir.mkdir();
			}
			
			
			// write the bitmap to external storage
			if(pendingSave) {
				// One Date feeds the file name, the file's modified time and the three media store
				// dates, so they agree.
				Date date = new Date();
				timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
			    File imageFile = new File(Environment.getExternalStorageDirectory() + "/PhotoPainter/", "PhotoPainter_" + timestamp +".jpg");
			    imageFile.setLastModified(date.getTime());
			    savedFile = imageFile;
			    try {
			      FileOutputStream fos = new FileOutputStream(imageFile);
			      // Written as JPEG at quality 90.
			      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			      fos.close();

			      
				    ContentValues values = new ContentValues();

				    values.put(Images.Media.TITLE, "PhotoPainter_" + timestamp);
				    values.put(Images.Media.DISPLAY_NAME, "PhotoPainter_" + timestamp);
				    values.put(Images.Media.DESCRIPTION, "PhotoPainter_" + timestamp);
				    // DATE_ADDED and DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds.
				    values.put(Images.Media.DATE_ADDED, date.getTime() / 1000);
				    values.put(Images.Media.DATE_TAKEN, date.getTime());
				    values.put(Images.Media.DATE_MODIFIED, date.getTime() / 1000);
				    values.put(Images.Media.MIME_TYPE, "image/jpeg");
				    values.put(Images.Media.ORIENTATION, 0);
				    File f = imageFile.getParentFile();
				    String path = f.toString().toLowerCase();
				    String name = f.getName().toLowerCase();
				    // The bucket id is the hashCode of the lower-cased folder path and the bucket
				    // name is the lower-cased folder name, which groups the image under its
				    // folder.
				    values.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
				    values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
				    // Read after the stream is closed, so it is the written length.
				    values.put(Images.Media.SIZE, imageFile.length());
				    getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);

				    
				    new MediaScanClient(this, imageFile); 

			    } catch (IOException e) {
			      // Nothing was saved: no message, nothing to share, and the next save tries again.
			      e.printStackTrace();
			      paintView.setDrawingCacheEnabled(false);
			      return null;
			    }
				// Cleared only on success, so after a failed write the next save writes again.
				pendingSave = false;
			} else {
				// Reached only when no touch has reached the activity since the last write; it
				// returns the earlier path without writing.
				savedFile = new File(Environment.getExternalStorageDirectory() + "/PhotoPainter/", "PhotoPainter_" + timestamp +".jpg");
			}
			
			/**
			 * Display message.
			 */
			String text = getString(Strings.savedMessage);
			// One Toast is kept and updated, so repeated saves replace the message instead of
			// stacking.
			if(toast!=null){
				toast.setText(text);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}
			else{
				toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
				toast.show();
			}
			
			RatePrompt.showRatePrompt(this);
		}

		// clear drawing cache
		paintView.setDrawingCacheEnabled(false);
		
		
		return savedFile;


		
	}

	/**
	 * Share the current painting.
	 */
	public final void shareDrawing() {

		// Sharing always goes through saveDrawing. A null file means the snapshot or the file
		// failed, and nothing is shared.
		File file = saveDrawing();
		
		if(file != null) {
			// activity for sharing picture
			final String mediaPath = file.getAbsolutePath();
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mediaPath));
			// The extra text is added only when isRatingDisabled returns false.
			if(!isRatingDisabled()) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(Strings.shareTextPrefix) + getString(Strings.negativeAnswer));
			}
			startActivity(Intent.createChooser(shareIntent, getString(Strings.shareChooserTitle)));
		}
	}
	
	private void loadImage() {

		if(bitmap != null) {
			bitmap = null;
		}
		
		// May be null when decoding fails; it is handed to the view either way.
		bitmap = BitmapLoader.loadScaledBitmap(this, imageUri);
		
		if(paintView == null) {
			paintView = new ImageEditorView(this, bitmap);
			photoContainer.addView(paintView);
		} else {
			paintView.addBitmap(bitmap);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get intent, action and MIME type
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();

	    // Only an image/ send sets imageUri; otherwise it stays null for the first loadImage.
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	        if (type.startsWith("image/")) {
	        	Uri sharedImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	        	  
	            if (sharedImageUri != null) {
	              // use the shared image
	            	imageUri = sharedImageUri;
	            }
	        }
	    }
		
		// remove the status bar to display in full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags and the no-title feature are set before setContentView, as
		// requestWindowFeature must come first.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// keep the screen from turning off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// build layout for main activity
		setContentView(Layouts.collageLayout);
		
		 selectedColor = getResources().getColor(ColorIds.selectedButton);
		 unselectedColor = getResources().getColor(ColorIds.normalButton); 
		
		setContentView(Layouts.collageLayout);
		
		photoContainer = (LinearLayout) findViewById(Ids.photoContainerId);
		
		addButton = (AutoOrientedImageButton) findViewById(Ids.addButtonId);
		deleteButton = (AutoOrientedImageButton) findViewById(Ids.deleteButtonId);
		moveButton = (AutoOrientedImageButton) findViewById(Ids.moveButtonId);
		saveButton = (AutoOrientedImageButton) findViewById(Ids.saveButtonId);
		textButton = (AutoOrientedImageButton) findViewById(Ids.textButtonId);

		orientationListener = new CollageOrientationListener(this, this);
		// init orientation listener
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		} else {
			// finish() does not end onCreate; the rest of it still runs.
			finish();
		}
		
		// Order matters: loadImage creates paintView, and updateModeButtons then calls its
		// setMode.
		mode = 20000;
		loadImage();
		updateModeButtons();
		
		// Ensures the first save writes a file even before any touch.
		pendingSave = true;
		
		/**
		 * Build advertisement.
		 */
		AdView adView = ((AdView) findViewById(Ids.adViewId));


			// Ads load only when isRatingDisabled is false; otherwise the view is removed from
			// layout.
			if (!isRatingDisabled()) {
			// build and load ad
			final AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
			} else {
				adView.setVisibility(View.GONE);
				adView.invalidate();
			}
		
	}
	
	/**
	 * Stores the current time as "date_firstlaunch" in the "apprater" preferences on the first
	 * call, then returns true only when that time lies strictly inside one of the four listed
	 * millisecond ranges. The result is found by comparing a chosen string resource, ignoring
	 * case, with the affirmative one.
	 */
	private boolean isRatingDisabled() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("apprater", 0);
		SharedPreferences.Editor editor;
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
		
		return show.equalsIgnoreCase(getString(Strings.affirmativeAnswer));
	}
	
	public void onAddClicked(View view) {
		// Fewer than 6 allows a sixth image, so the view holds at most six.
		if(paintView.bitmapCount() < 6) {
			
			Intent target = com.ipaulpro.afilechooser.utils.FileUtils.createGetContentIntent();
			Intent intent = Intent.createChooser(target, getString(Strings.chooseImageTitle));
			try {
				// If no app can handle the chooser, the exception is swallowed and nothing
				// happens.
				startActivityForResult(intent, SELECT_PICTURE);
			} catch (ActivityNotFoundException ex) {
			}
		} else {
			showMessage(getString(Strings.maxImagesMessage));
		}
	}
	
    @Override
        protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            // Any other request or a cancelled pick is ignored.
            if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            	imageUri = data.getData();
                if (null != imageUri) {
                	// The new Uri replaces imageUri, and its image is added to the existing view.
                	loadImage();
                }
            }
        }
    
    public void onDeleteClicked(View view) {
    	// Toggles between delete and move.
    	if(mode != 20001) {
	    	mode = 20001;
	    } else {
	    	mode = 20000;
	    }
    	updateModeButtons();
    }

    public void onMoveClicked(View view) {
    	// Unlike delete, this never toggles; it always ends in move mode.
    	if(mode != 20000) {
	    	mode = 20000;
	    }
    	updateModeButtons();
    }
    
	public void onTextClicked(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		textInput = new EditText(this);
		textInput.setTextColor(textColor);
		builder.setMessage(Strings.enterTextMessage)
				.setCancelable(false)
				.setView(textInput)
				.setPositiveButton(Strings.okLabel, new AddTextOnClickListener(this))
				.setNeutralButton(Strings.neutralLabel, null)
				.setNegativeButton(Strings.cancelLabel, new CancelDialogClickListener(this))
				.setOnCancelListener(new OnCancelDismissListener(this));
		AlertDialog alert = builder.create();
		alert.show();
		
		// Buttons exist only after show(). A listener set on the Button itself replaces the
		// dialog's own handling, so the neutral button opens the picker without closing the
		// dialog.
		alert.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new OpenColorPickerClickListener(this));

	}
	
	final void discardTextInput() {
		// The cancelled text is dropped: nothing is added.
		textInput = null;
	}
	
	public void onSaveClicked(View view) {
			    showDialog(10001);
	}
    
    private void updateModeButtons() {
        
        // Both buttons are reset first, so at most one is highlighted; any other mode value leaves
        // both unselected and paintView unchanged.
        deleteButton.setBackgroundColor(unselectedColor); 
        moveButton.setBackgroundColor(unselectedColor);
        
    	switch (mode) {
	        case 20000:{
	        	moveButton.setBackgroundColor(selectedColor);
	        	paintView.setMode(20000);
	    	}
	    	break;
	        case 20001: {
	        	deleteButton.setBackgroundColor(selectedColor);
	        	paintView.setMode(20001);
	    	}
	    	break;
    	}
    	moveButton.invalidate();
    	deleteButton.invalidate();
    }
	
	@Override
	public void onBackPressed() {
		showDialog(10000);
	}
	
	final void showMessage(String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
  
    	// Every touch, the save button included, marks the canvas as changed, and the event is
    	// still dispatched normally.
    	pendingSave = true;
    	
        return super.dispatchTouchEvent(ev);
    }

	@Override
	public final void onColorPickerCancelled(final ColorPickerDialog dialog) {
		dialog.dismiss();
	}
	
	@Override
	public final void onColorPickerConfirmed(final ColorPickerDialog dialog, final int color) {
		// Stored for later text inputs and applied at once to the open one, if any.
		textColor = color;
		if(textInput != null) {
			textInput.setTextColor(textColor);
		}
		dialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Pairs with enable() in onCreate.
		orientationListener.disable();
		super.onDestroy();
	}
	
}
