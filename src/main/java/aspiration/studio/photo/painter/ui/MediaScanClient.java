package aspiration.studio.photo.painter.ui;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    // scans a single file into the media store

    public MediaScannerConnection connection;
    public File f;

    public MediaScanClient(Context appContext, File fileInput) {
        f = fileInput;
        connection = new MediaScannerConnection(appContext, this);
        // Connecting is asynchronous, so the scan is requested only once onMediaScannerConnected
        // fires.
        connection.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        connection.scanFile(f.getAbsolutePath(), null);
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // Each client scans one file, so the first completed scan ends the connection.
        connection.disconnect();
    }
}
