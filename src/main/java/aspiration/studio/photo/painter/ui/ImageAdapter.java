package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The mode grid: one cell per colour mode of the native library, position p showing mode 1001 + p.
 * Each cell is a preview of the source photo, shrunk to fit the cell and mapped by that mode at the
 * current threshold. Previews are made when first shown and made again after setUpToDate(false).
 */
public final class ImageAdapter extends BaseAdapter {

	static {
		// Loaded when the class is first used, before colorMap can be called.
		System.loadLibrary("photopainter_library");
	}

	private static native void colorMap(Bitmap target, Bitmap source, int mode, int threshold);

	private static final int MODE_COUNT = 6;
	private static final int FIRST_MODE = 1001;

	private final Context context;
	private int itemWidth, itemHeight;
	private Bitmap sourceBitmap;
	// the source shrunk to fit a cell, made on first use
	private Bitmap scaledSource;
	private int threshold;
	private final Bitmap[] previews = new Bitmap[MODE_COUNT];
	private final boolean[] upToDate = new boolean[MODE_COUNT];

	public ImageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return MODE_COUNT;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			// The size is set only when a cell is made; a reused cell keeps the size it had then.
			imageView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// 1% of the cell width, at least 1 px: a 250 px cell gets 2 px.
			int padding = Math.max(itemWidth / 100, 1);
			imageView.setPadding(padding, padding, padding, padding);
		} else {
			imageView = (ImageView) convertView;
		}
		// A null preview is tried again on every show, as happens while there is no source or cell
		// size.
		if (!upToDate[position] || previews[position] == null) {
			previews[position] = makePreview(position);
			upToDate[position] = true;
		}
		imageView.setImageBitmap(previews[position]);
		return imageView;
	}

	private Bitmap makePreview(int position) {
		if (sourceBitmap == null || itemWidth <= 0 || itemHeight <= 0) {
			return null;
		}
		if (scaledSource == null) {
			// Fits inside the cell, keeping the shape: a 1000x500 photo in a 200x200 cell scales
			// by 0.2 to 200x100.
			float scale = Math.min((float) itemWidth / sourceBitmap.getWidth(),
					(float) itemHeight / sourceBitmap.getHeight());
			int width = Math.max(1, Math.round(sourceBitmap.getWidth() * scale));
			int height = Math.max(1, Math.round(sourceBitmap.getHeight() * scale));
			// The copy is an immutable ARGB_8888 bitmap, whatever config the scaled one had.
			scaledSource = Bitmap.createScaledBitmap(sourceBitmap, width, height, true)
					.copy(Bitmap.Config.ARGB_8888, false);
		}
		// colorMap writes the mapped copy of the source into the preview, as BrushPainter's colour
		// pass writes into its colour layer
		Bitmap preview = Bitmap.createBitmap(scaledSource.getWidth(), scaledSource.getHeight(),
				Bitmap.Config.ARGB_8888);
		colorMap(preview, scaledSource, FIRST_MODE + position, threshold);
		return preview;
	}

	public void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
		scaledSource = null;
		setUpToDate(false);
	}

	public void setSourceBitmap(Bitmap bitmap) {
		sourceBitmap = bitmap;
		scaledSource = null;
		setUpToDate(false);
	}

	public void setThreshold(int threshold) {
		// Does not mark previews stale; setUpToDate(false) is needed for a new threshold to show.
		this.threshold = threshold;
	}

	/** false marks every preview stale, so each is made again when next shown. */
	public void setUpToDate(boolean upToDate) {
		for (int i = 0; i < MODE_COUNT; i++) {
			this.upToDate[i] = upToDate;
		}
	}
}
