/*
 * Stand-in for the APK-expansion zip library (not served by any registry): opens the main and
 * patch expansion files that the store delivers to the app's obb folder.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	/** main.<version>.<package>.obb, then patch entries over it; null when neither file exists. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		String packageName = ctx.getPackageName();
		// Unlike the library, this stub reads the obb folder without first checking that external
		// storage is mounted.
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		ZipResourceFile zip = null;
		String[] kinds = { "main", "patch" };
		int[] versions = { mainVersion, patchVersion };
		for (int i = 0; i < kinds.length; i++) {
			File obb = new File(obbDir, kinds[i] + "." + versions[i] + "." + packageName + ".obb");
			if (versions[i] > 0 && obb.isFile()) {
				if (zip == null)
					zip = new ZipResourceFile(obb.getPath());
				else
					zip.addPatchFile(obb.getPath());
			}
		}
		return zip;
	}
}
