package aspiration.studio.photo.painter.ui;

import android.content.DialogInterface;

final class DeleteTextListener implements DialogInterface.OnClickListener {
    // This is a package private class only used for confirming the deletion of a text

    final ImageEditorView editor;

    DeleteTextListener(ImageEditorView content) {
        editor = content;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Converts the combined index back to a text index; selectedIndex must still name the
        // touched text.
        editor.removeText(editor.selectedIndex - editor.bitmaps.size());
        editor.selectedIndex = -1;
    }
}
