/* Stand-in for aFileChooser's FileUtils (not served by Maven Central): the one call the app makes. */
package com.ipaulpro.afilechooser.utils;

import android.content.Intent;

public final class FileUtils {
	/** An intent for the user to pick an image. */
	public static Intent createGetContentIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}
}
