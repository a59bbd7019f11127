/*
 * Collects view ids under short names, each field holding the id of the R.id field it copies, for
 * code that looks views up by id. An id is not tied to one layout: any layout may declare it, and
 * a lookup finds a view only in a hierarchy whose inflated layout declares that id, so using a
 * field here says nothing about which screen the view lives on.
 */
package aspiration.studio.photo.painter;

/**
 * View ids.
 */
public final class Ids {
	/**
	 * adView and adViewId are two distinct ids, so a lookup with one does not find a view declared
	 * with the other.
	 */
	public static final int adView = R.id.adView;
	public static final int adViewId = R.id.adViewId;
	public static final int addButtonId = R.id.addButtonId;
	public static final int appNameText = R.id.appNameText;
	public static final int blueColorPanel = R.id.blueColorPanel;
	public static final int brushButton = R.id.brushButton;
	public static final int brushSizeSeekBar = R.id.brushSizeSeekBar;
	public static final int cameraButton = R.id.cameraButton;
	public static final int collageButton = R.id.collageButton;
	public static final int colorPickerView = R.id.colorPickerView;
	public static final int currentColorPanel = R.id.currentColorPanel;
	public static final int deleteButtonId = R.id.deleteButtonId;
	public static final int developerButton = R.id.developerButton;
	public static final int drawingPanel = R.id.drawingPanel;
	public static final int eraserButton = R.id.eraserButton;
	public static final int exportButton = R.id.exportButton;
	public static final int facebookButton = R.id.facebookButton;
	public static final int frameSeekBar = R.id.frameSeekBar;
	public static final int greenColorPanel = R.id.greenColorPanel;
	public static final int gridFilter = R.id.gridFilter;
	public static final int gridFrame = R.id.gridFrame;
	public static final int helpImageViewId = R.id.helpImageViewId;
	public static final int hintView = R.id.hintView;
	public static final int inPaintButton = R.id.inPaintButton;
	public static final int lassoButton = R.id.lassoButton;
	public static final int likeButton = R.id.likeButton;
	public static final int modeButton = R.id.modeButton;
	public static final int moveButtonId = R.id.moveButtonId;
	public static final int noticeText = R.id.noticeText;
	public static final int paintButton = R.id.paintButton;
	public static final int photoContainerId = R.id.photoContainerId;
	public static final int previousColorPanel = R.id.previousColorPanel;
	public static final int progressMessage = R.id.progressMessage;
	public static final int redColorPanel = R.id.redColorPanel;
	public static final int renderSeekBar = R.id.renderSeekBar;
	public static final int runButton = R.id.runButton;
	/**
	 * saveButton, saveButtonId and saveOptionButton are three separate ids; swapping them finds a
	 * different view, or none.
	 */
	public static final int saveButton = R.id.saveButton;
	public static final int saveButtonId = R.id.saveButtonId;
	public static final int saveOptionButton = R.id.saveOptionButton;
	public static final int shareButton = R.id.shareButton;
	public static final int sizeSeekBar = R.id.sizeSeekBar;
	public static final int styleButton = R.id.styleButton;
	/**
	 * surface and surfaceView are likewise separate ids and not aliases of one view.
	 */
	public static final int surface = R.id.surface;
	public static final int surfaceView = R.id.surfaceView;
	public static final int textButtonId = R.id.textButtonId;
}
