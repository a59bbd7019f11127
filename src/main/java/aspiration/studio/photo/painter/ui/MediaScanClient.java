/*
 * Asks the media scanner to index one file: the constructor connects, the connected callback
 * starts the scan, and the completion callback disconnects.
 */
package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    // scans a single file into the media store

    public MediaScannerConnection connection;
    public File file;

    public MediaScanClient(Context context, File file) {
        this.file = file;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
