package aspiration.studio.photo.painter.ui;

import android.content.DialogInterface;

final class DeleteBitmapListener implements DialogInterface.OnClickListener {
    // This is a package private class only used for confirming the deletion of a bitmap

    final ImageEditorView content;

    DeleteBitmapListener(ImageEditorView editor) {
        content = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // This is a bitmap index, because this dialog opens only for indexes below bitmaps.size().
        content.removeBitmap(content.selectedIndex);
        content.selectedIndex = -1;
    }
}
