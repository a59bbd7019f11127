package aspiration.studio.photo.painter.ui;

import android.content.DialogInterface;

final class CancelTextDeleteListener implements DialogInterface.OnClickListener {
    // This is a package private class only used for cancelling the deletion of a text

    final ImageEditorView content;

    CancelTextDeleteListener(ImageEditorView editor) {
        content = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Only closes the dialog; nothing is removed and the selection is left as is.
        dialog.cancel();
    }
}
