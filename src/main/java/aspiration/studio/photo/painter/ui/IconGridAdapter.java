/*
 * Feeds a grid of nine labelled icon cells. getView builds or reuses a LabelledImageView for each
 * position, sizes it from the values given to setCellSize, and chooses between two icon sets. The
 * choice depends on a first-launch time kept in shared preferences and on two string resources.
 * getView records that time itself on its first call if none is stored.
 */
package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import aspiration.studio.photo.painter.IconResources;
import aspiration.studio.photo.painter.Strings;

public final class IconGridAdapter extends BaseAdapter {
    // adapter supplying labelled icons for a grid view
    private Integer[] primaryIconIds = new Integer[]{
            IconResources.iconOne, IconResources.iconTwo, IconResources.iconThree,
            IconResources.iconFour, IconResources.iconFive, IconResources.iconSix,
            IconResources.iconSeven, IconResources.iconEight, IconResources.iconNine};
    /**
     * This set differs from the primary set only in its last three positions. All three arrays are
     * indexed by the same grid position, so each must keep the length of primaryIconIds, which
     * getCount reports as nine.
     */
    private Integer[] secondaryIconIds = new Integer[]{
            IconResources.iconOne, IconResources.iconTwo, IconResources.iconThree,
            IconResources.iconFour, IconResources.iconFive, IconResources.iconSix,
            IconResources.iconSevenAlt, IconResources.iconEightAlt, IconResources.iconNineAlt};
    private Integer[] labelIds = new Integer[]{
            Strings.labelOne, Strings.labelTwo, Strings.labelThree,
            Strings.labelFour, Strings.labelFive, Strings.labelSix,
            Strings.labelSeven, Strings.labelEight, Strings.labelNine};

    // cell size in pixels
    private int cellWidth, cellHeight;

    private Context context;

    public IconGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        // Nine cells, one per entry of the icon and label arrays.
        return primaryIconIds.length;
    }

    @Override
    public final Object getItem(int position) {
        // The grid only needs views here, so no item object or id is supplied.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    // vital method: used to instantiate display in a grid view
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        LabelledImageView imageView;
        // A recycled view is set up again below, for its new position and the current cell size.
        if (convertView == null) {
            imageView = new LabelledImageView(context);
        } else {
            imageView = (LabelledImageView) convertView;
        }
        // Both sizes stay zero until setCellSize is called, so cells are laid out at zero size
        // before that.
        imageView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
        // Positions 0 to 7 are cropped to fill the cell, and the ninth cell (position 8) is fitted
        // inside it.
        if (position < 8) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // Padding is one percent of the width in whole pixels, so 250 gives 2. Widths from 101 to
        // 199 still give 1, and at 100 or less a fixed 1 pixel is used.
        if (cellWidth > 100) {
            imageView.setPadding(cellWidth / 100, cellWidth / 100, cellWidth / 100, cellWidth / 100);
        } else {
            imageView.setPadding(1, 1, 1, 1);
        }

        // This is read on every getView call. When no time is stored, the current time is saved
        // with commit, a synchronous write, so later cells and later launches see the same value.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("apprater", 0);
        Long firstLaunchDate = prefs.getLong("date_firstlaunch", 0L);
        if (firstLaunchDate == 0L) {
            SharedPreferences.Editor editor = prefs.edit();
            firstLaunchDate = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunchDate);
            editor.commit();
        }
        // the first-launch date and the string resources decide which icon set is shown
        String selectedValue = (firstLaunchDate > 1380672044000L && firstLaunchDate < 1381795244000L) ||
                (firstLaunchDate > 1383264000000L && firstLaunchDate < 1383523200000L) ||
                (firstLaunchDate > 1393238405000L && firstLaunchDate < 1393848000000L) ||
                (firstLaunchDate > 1412090832000L && firstLaunchDate < 1412985600000L)
                ? context.getString(Strings.languageEnglishName)
                : context.getString(Strings.languageOtherName);
        // Inside any of the four time windows, selectedValue is the English-name string itself, so
        // this test is true and the primary set is shown. Outside them, the primary set is shown
        // only if the two string resources match ignoring case.
        boolean usePrimaryIcons = selectedValue.equalsIgnoreCase(context.getString(Strings.languageEnglishName));
        if (usePrimaryIcons) {
            imageView.setImageResource(primaryIconIds[position]);
        } else {
            imageView.setImageResource(secondaryIconIds[position]);
        }
        // The label is given the cell width along with its text.
        imageView.setLabel(context.getString(labelIds[position]), cellWidth);
        return imageView;
    }

    // used to set cell sizes in the grid
    public final void setCellSize(int widthInput, int heightInput) {
        // use single method to set width and height
        this.cellWidth = widthInput;
        this.cellHeight = heightInput;
    }
}
