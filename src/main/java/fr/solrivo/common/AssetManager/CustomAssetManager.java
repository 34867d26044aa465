/*
 * Resolves asset names against the app's bundled assets (through AssetManager), the file system
 * and an OBB expansion zip, and returns them as streams, bitmaps, descriptors, locations or paths.
 * One shared singleton holds basePath, context, assetManager and expansionFile, so the setters
 * must run before lookups; each short overload fills the missing source arguments from those
 * fields. Each name lookup first tries basePath joined to the name, then the bare name, and a
 * private "FromBundle" helper probes the sources for each candidate in its own order. The copy
 * methods stream a descriptor's bytes into the private folder or into the external-storage app
 * folder.
 */
package fr.solrivo.common.AssetManager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomAssetManager {

	/**
	 * Custom AssetManager abstracts the OBB storage and simplifies the
	 * manipulation of assets. It is used through the singleton instance:
	 * CustomAssetManager.getInstance().setAssetManager(getAssets());
	 * CustomAssetManager.getInstance().setExpansionFile(expansionFile);
	 * where expansionFile is the main OBB file opened as a ZipResourceFile.
	 */

	/**
	 * The base path (basePath) can be set with setBasePath(<your path>).
	 * For input stream, Bitmap, AssetDescriptor... CustomAssets will look for content:
	 * 		• first of all in basePath / filename
	 * 		• then in filename alone (ie without basePath)
	 * For input streams each lookup tries the AssetManager, then the file system,
	 * then the expansion file.
	 */

	public enum LocationOfFile{FileInAssetManager,FileInExpansionFile,FileInAppPrivateFolder,FileInExternalStorage,FileLocationUnknow};
	/**
	 * Created eagerly with every field null, so until the setters run, lookups skip the missing
	 * sources.
	 */
	private static CustomAssetManager instance = new CustomAssetManager();

	/**
	 * Besides prefixing lookups, a non-null basePath replaces the context files directory as the
	 * root returned by getAppPrivateFolderPath.
	 */
	private String basePath = null;
	/**
	 * Without a context, getInputStreamFromBundle skips the file system entirely, and the private
	 * and external folder paths lose their context-based parts.
	 */
	private Context context = null;
	private AssetManager assetManager = null;
	private ZipResourceFile expansionFile = null;

	/**
	 * Gates the verbose logs and stack traces; the error logs elsewhere are written regardless of
	 * it.
	 */
	private Boolean DEBUG_LOG_ON = false;

	private CustomAssetManager() {}

	public static CustomAssetManager getInstance(){
		return instance;
	}

	public void setBasePath(String _path) {
		basePath = _path;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setContext(Context _context){
		context = _context;
	}

	public void setAssetManager(AssetManager _assetManager) {
		assetManager = _assetManager;	
	}

	public void setExpansionFile(ZipResourceFile _expansionFile) {
		expansionFile = _expansionFile;
	}

	/**
	 * filename		: The filename can be explicitly referenced a file system
	 * @return InputStream
	 */

	public InputStream getInputStream(String filename) {
		// Like the other short overloads, passes the singleton's stored sources, so results follow
		// whatever was last set.
		return getInputStream(filename,assetManager,expansionFile);
	}

	public InputStream getInputStream(String filename, ZipResourceFile _expansionFile) {
		return getInputStream(filename,assetManager,_expansionFile);
	}

	public InputStream getInputStream(String filename, AssetManager _assetManager) {
		return getInputStream(filename,_assetManager,expansionFile);
	}

	/**
	 * Returns null for a null name or when no candidate is found; the caller owns any returned
	 * stream and must close it.
	 */
	public InputStream getInputStream(String filename, AssetManager _assetManager, ZipResourceFile _expansionFile) {
		InputStream inputStream = null;

		// A null filename has nothing to look up.
		if (filename==null){
			Log.e("CUSTOM_ASSET_MANAGER","CustomAssetManager not set");
			return null;
		}

		// With basePath "levels" and filename "a.txt", "levels/a.txt" is tried first and "a.txt"
		// only if that fails.
		if (basePath!=null) {
			inputStream = getInputStreamFromBundle(basePath+File.separator+filename,_assetManager,_expansionFile);
		}

		if (inputStream == null) {
			inputStream = getInputStreamFromBundle(filename,_assetManager,_expansionFile);
		}

		if (DEBUG_LOG_ON && inputStream == null) {
			Log.e("CUSTOM_ASSET_MANAGER", "Could not get " + filename);
		}

		return inputStream;
	}

	/**
	 * For one candidate path, tries the assets, then the file system, then the expansion zip, and
	 * returns the first hit.
	 */
	private InputStream getInputStreamFromBundle(String filename, AssetManager _assetManager,ZipResourceFile _expansionFile) {		

		InputStream inputStream = null;

		if (DEBUG_LOG_ON) Log.i("ASSET_MANAGER","filename "+filename+" "+(_assetManager==null)+" "+(_expansionFile==null)+" "+basePath);

		try {

			//Try to get file in AssetManager,
			if (_assetManager!=null) inputStream = getFromAssetManager(filename,_assetManager);

			// The early return keeps a later source from replacing an asset-manager hit and
			// leaking the open stream.
			if (inputStream != null) return inputStream;

			//Try to get file in the file system
			if (context!=null) {
				// The path is first opened exactly as given, so absolute paths work directly.
				inputStream = getFromSDCard(filename);
				if (inputStream == null) {
					// Retries under the private folder; with basePath "levels" set, the candidate
					// "levels/a.txt" becomes "levels/levels/a.txt" here.
					inputStream = getFromSDCard(getAppPrivateFolderPath()+File.separator+filename); 
				}
			}

			if (inputStream != null) return inputStream;

			//Try to get file in the expansionFile
			if (_expansionFile!=null) inputStream = _expansionFile.getInputStream(filename);

		} catch (IOException e) {
			// Both getFrom helpers catch their own failures, so this catch covers the
			// expansion-zip read.
			Log.e("ASSET_MANAGER","Could not get inputstream");
		}


		if (DEBUG_LOG_ON && inputStream == null) {
			Log.e("CUSTOM_ASSET_MANAGER", "Could not get " + filename);
		}


		return inputStream;

	}

	/**
	 * Returns null instead of throwing when the asset cannot be opened.
	 */
	public InputStream getFromAssetManager(String filename, AssetManager _assetManager) {
		InputStream inputStream = null;
		try {
			inputStream = _assetManager.open(filename);
		} catch (IOException ex) {
			if (DEBUG_LOG_ON) {
				ex.printStackTrace();
			}
		}
		return inputStream;
	}

	/**
	 * A missing or unreadable file gives null; the name is passed to File unchanged.
	 */
	public InputStream getFromSDCard(String filename) {
		FileInputStream inputStream = null;
		File inputFile = new File(filename);
		try {
			inputStream = new FileInputStream(inputFile);
		} catch (FileNotFoundException ex) {
			if (DEBUG_LOG_ON) {
				ex.printStackTrace();
			}
		}
		return inputStream;

	}

	//
	//**************************** GET BITMAP ****************************
	//

	public Bitmap getGenericBitmap(String filename) {
		return getGenericBitmap(filename,assetManager,expansionFile,null);
	}
	
	public Bitmap getGenericBitmap(String filename,BitmapFactory.Options option) {
		return getGenericBitmap(filename,assetManager,expansionFile,option);
	}

	public Bitmap getGenericBitmap(String filename, AssetManager _assetManager) {
		return getGenericBitmap(filename,_assetManager,expansionFile,null);
	}

	public Bitmap getGenericBitmap(String filename,ZipResourceFile _expansionFile) {
		return getGenericBitmap(filename,assetManager,_expansionFile,null);
	}

	public Bitmap getGenericBitmap(String filename, AssetManager _assetManager, ZipResourceFile _expansionFile) {
		return getGenericBitmap(filename, _assetManager, _expansionFile, null);
	}

	/**
	 * For "icon.gif" it tries icon.gif, icon.gif.png, icon.gif.jpg and icon.gif.jpeg, then
	 * icon.png, icon.jpg and icon.jpeg, each with the basePath-then-bare rule of getInputStream.
	 */
	public Bitmap getGenericBitmap(String filename, AssetManager _assetManager, ZipResourceFile _expansionFile, BitmapFactory.Options option) {

		Bitmap bitmap = null;

		InputStream inputStream = getInputStream(filename,_assetManager,_expansionFile);
		if (inputStream==null)
			inputStream = getInputStream(filename+".png",_assetManager,_expansionFile);
		if (inputStream==null)
			inputStream = getInputStream(filename+".jpg",_assetManager,_expansionFile);
		if (inputStream==null)
			inputStream = getInputStream(filename+".jpeg",_assetManager,_expansionFile);
		// The extension swap cuts at the last dot, so it applies only to names that contain one.
		if (filename!=null && filename.lastIndexOf('.')!=-1) {
			if (inputStream==null)
				inputStream = getInputStream(filename.substring(0,filename.lastIndexOf('.'))+".png",_assetManager,_expansionFile);
			if (inputStream==null)
				inputStream = getInputStream(filename.substring(0,filename.lastIndexOf('.'))+".jpg",_assetManager,_expansionFile);
			if (inputStream==null)
				inputStream = getInputStream(filename.substring(0,filename.lastIndexOf('.'))+".jpeg",_assetManager,_expansionFile);
		}
		if (inputStream!=null) {
			// A null option decodes with defaults; decodeStream gives null when the bytes are not
			// a decodable image, and the stream is closed in either case.
			bitmap = BitmapFactory.decodeStream(inputStream,null,option);
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.e("ASSET_MANAGER","Could not close "+filename);
			}
		} else {
			// Returns null when none of the candidate names could be opened.
			Log.e("ASSET_MANAGER","Could not get bitmap "+filename);
			return null;
		}

		return bitmap;

	}

	//
	//**************************** GET AssetFileDescriptor ****************************
	//

	public AssetFileDescriptor getGenericAssetDescriptor(String filename) {
		return getGenericAssetDescriptor(filename,assetManager,expansionFile);
	}

	public AssetFileDescriptor getGenericAssetDescriptor(String filename, AssetManager _assetManager) {
		return getGenericAssetDescriptor(filename,_assetManager,expansionFile);
	}

	public AssetFileDescriptor getGenericAssetDescriptor(String filename, ZipResourceFile _expansionFile) {
		return getGenericAssetDescriptor(filename, assetManager, _expansionFile);
	}

	/**
	 * Follows the same basePath-then-bare order as getInputStream and logs an error when both
	 * candidates fail.
	 */
	public AssetFileDescriptor getGenericAssetDescriptor(String rPath, AssetManager _assetManager, ZipResourceFile _expansionFile) {

		AssetFileDescriptor file = null;
		if (rPath == null) {
			return null;
		}

		if (basePath != null) { 
			file = getGenericAssetDescriptorFromBundle(basePath+File.separator+rPath,_assetManager,_expansionFile);
		} 

		if (file == null) {
			file = getGenericAssetDescriptorFromBundle(rPath,_assetManager,_expansionFile);
		}

		if (file == null) {
			Log.e("ASSET_MANAGER", "Could not get AssetDescriptor " + rPath);
		}

		return file;

	}

	/**
	 * Unlike the stream lookup, this tries the expansion zip before the asset manager, and it
	 * never looks at the file system.
	 */
	private AssetFileDescriptor getGenericAssetDescriptorFromBundle(String rPath, AssetManager _assetManager, ZipResourceFile _expansionFile) {

		Log.d("ASSET_MANAGER", "AssetDescriptor: " + rPath + " "+(assetManager==null)+" "+(expansionFile==null));

		AssetFileDescriptor assetFileDescriptor = null;

		if (_expansionFile != null) {
			assetFileDescriptor = _expansionFile.getAssetFileDescriptor(rPath);
		} 

		if (_assetManager!=null && assetFileDescriptor == null) {
			try {
				// openFd throws IOException for assets stored compressed in the package; the catch
				// then leaves null.
				assetFileDescriptor = _assetManager.openFd(rPath);
			} catch (IOException e) {
				if (DEBUG_LOG_ON) {
					e.printStackTrace();
				}
			}	
		}

		return assetFileDescriptor;

	}

	//FileDescriptor
	public  FileDescriptor getGenericFileDescriptor(String filePath) {

		FileDescriptor fileDescriptor = null;

		if (filePath == null) {
			return null;
		}

		// With basePath "data" and file "x.bin", it tries "data/x.bin", then
		// "<external>/<package>/data/x.bin", and finally "x.bin"; only the file system is
		// searched.
		if (basePath != null) {
			fileDescriptor = getGenericFileDescriptorFromBundle(basePath+File.separator+filePath);
			if (fileDescriptor==null) {
				fileDescriptor = getGenericFileDescriptorFromBundle(getSDCardAppFolderPath()+File.separator+basePath+File.separator+filePath);
			}
		}

		if (fileDescriptor==null) {
			fileDescriptor = getGenericFileDescriptorFromBundle(filePath);
		}

		if (fileDescriptor == null) {
			Log.e("ASSET_MANAGER", "Could not get FileDescriptor " + filePath);
		}


		return fileDescriptor;

	}

	/**
	 * Opens the path as a FileInputStream and hands back that stream's descriptor; a missing file
	 * prints a stack trace and yields null.
	 */
	private FileDescriptor getGenericFileDescriptorFromBundle(String filePath) {

		Log.d("ASSET_MANAGER", "FileDescriptor: " + filePath);

		FileDescriptor fileDescriptor = null;

		FileInputStream fis = null;
		if (fileDescriptor==null) {
			try {
				fis = new FileInputStream(filePath);
				fileDescriptor = fis.getFD();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return fileDescriptor; 

	}

	public LocationOfFile getGenericAssetLocation(String filename) {
		return getGenericAssetLocation(filename, assetManager,expansionFile);
	}

	public LocationOfFile getGenericAssetLocation(String filename, AssetManager _assetManager) {
		return getGenericAssetLocation(filename, _assetManager,expansionFile);
	}

	public LocationOfFile getGenericAssetLocation(String filename, ZipResourceFile _expansionFile) {
		return getGenericAssetLocation(filename, assetManager, _expansionFile);
	}

	//return the location of AssetFiles
	public LocationOfFile getGenericAssetLocation(String filePath, AssetManager _assetManager, ZipResourceFile _expansionFile) {

		LocationOfFile locationOfFile = null;

		if (filePath == null) {
			return null;
		}

		if (basePath != null) { 
			locationOfFile = getGenericAssetLocationFromBundle(basePath+File.separator+filePath,_assetManager,_expansionFile);
		} 

		if (locationOfFile == null) {
			locationOfFile = getGenericAssetLocationFromBundle(filePath,_assetManager,_expansionFile);
		}

		// A non-null path therefore never yields null: an unfound file reports FileLocationUnknow,
		// and only a null path returns null.
		if (locationOfFile == null) {
			Log.e("ASSET_MANAGER", "Could not get locationOfFile " + filePath);
			locationOfFile = LocationOfFile.FileLocationUnknow;
		}

		return locationOfFile;

	}

	/**
	 * Checks the path as given, then the private folder, then the external app folder; a hit in
	 * the expansion zip then replaces any file-system result, and the asset manager is asked only
	 * when nothing else matched.
	 */
	private LocationOfFile getGenericAssetLocationFromBundle(String filePath, AssetManager _assetManager, ZipResourceFile _expansionFile) {

		if (DEBUG_LOG_ON) Log.d("ASSET_MANAGER", "AssetLocation: " + filePath + " "+(assetManager==null)+" "+(expansionFile==null));

		LocationOfFile locationOfFile = null;

		if (locationOfFile==null) {
			File file = new File(filePath);
			if (file.exists()) {
				// A file found by its given path counts as private only when that path text
				// contains the private folder path; otherwise it counts as external storage.
				if (filePath.contains(getAppPrivateFolderPath())) {
					locationOfFile = LocationOfFile.FileInAppPrivateFolder;
				} else {
					locationOfFile = LocationOfFile.FileInExternalStorage;
				}
			} else {
				File file2 = new File (getAppPrivateFolderPath()+File.separator+filePath);
				if (file2.exists()) {
					locationOfFile = LocationOfFile.FileInAppPrivateFolder;
				} else {
					File file3 = new File (getSDCardAppFolderPath()+File.separator+filePath);
					if (file3.exists()) {
						locationOfFile = LocationOfFile.FileInExternalStorage;
					}
				}
			}
		}

		if (_expansionFile != null && _expansionFile.getAssetFileDescriptor(filePath)!=null) {
			locationOfFile = LocationOfFile.FileInExpansionFile;
		}

		// Tests existence by opening the asset through getFromAssetManager.
		if (_assetManager != null && locationOfFile==null && getFromAssetManager(filePath, _assetManager)!=null) {
			locationOfFile = LocationOfFile.FileInAssetManager;
		}

		return locationOfFile;

	}

	//***** Absolute Path

	public String getGenericAssetAbsolutePath(String filePath) {
		return getGenericAssetAbsolutePath(filePath, assetManager,expansionFile);
	}

	public String getGenericAssetAbsolutePath(String filePath, AssetManager _assetManager) {
		return getGenericAssetAbsolutePath(filePath, _assetManager,expansionFile);
	}

	public String getGenericAssetAbsolutePath(String filePath, ZipResourceFile _expansionFile) {
		return getGenericAssetAbsolutePath(filePath, assetManager, _expansionFile);
	}

	//return the absolute path of AssetFiles
	public String getGenericAssetAbsolutePath(String filePath, AssetManager _assetManager, ZipResourceFile _expansionFile) {

		String absolutePath = null;

		if (filePath == null) {
			return null;
		}

		// Same two-candidate order as the other lookups; null means no source produced a path.
		if (basePath != null) { 
			absolutePath = getGenericAssetAbsolutePathFromBundle(basePath+File.separator+filePath,_assetManager,_expansionFile);
		} 

		if (absolutePath == null) {
			absolutePath = getGenericAssetAbsolutePathFromBundle(filePath,_assetManager,_expansionFile);
		}

		if (absolutePath == null) {
			Log.e("ASSET_MANAGER", "Could not get filePath " + filePath);
		}

		return absolutePath;

	}

	/**
	 * Probes the file system in the same order as getGenericAssetLocationFromBundle and returns
	 * the matching path.
	 */
	private String getGenericAssetAbsolutePathFromBundle(String filePath, AssetManager _assetManager, ZipResourceFile _expansionFile) {

		if (DEBUG_LOG_ON) Log.d("ASSET_MANAGER", "AbsolutePath: " + filePath + " "+(assetManager==null)+" "+(expansionFile==null));

		String absolutePath = null;

		if (absolutePath==null) {
			File file = new File(filePath);
			if (file.exists()) {
				// The given path is returned unchanged, so a relative input stays relative.
				absolutePath = filePath;
			} else {
				File file2 = new File (getAppPrivateFolderPath()+File.separator+filePath);
				if (file2.exists()) {
					absolutePath = file2.getAbsolutePath();
				} else {
					File file3 = new File (getSDCardAppFolderPath()+File.separator+filePath);
					if (file3.exists()) {
						absolutePath = file3.getAbsolutePath();
					}
				}
			}
		}

		// A file in the expansion file has no path. As in getGenericAssetLocationFromBundle, that hit
		// overrides a file-system one.
		if (_expansionFile!=null && _expansionFile.getAssetFileDescriptor(filePath)!=null) {
			absolutePath = null;
		}

		if (_assetManager!=null && absolutePath==null && getFromAssetManager(filePath, _assetManager)!=null) {
			absolutePath = "file:///android_asset/"+filePath;
		}

		return absolutePath;

	}

	//***************** Copy Asset *******************

	public boolean copyAssetInAppPrivateFolder(ParcelFileDescriptor parcelFD,String location) {
		return copyAssetInAppPrivateFolder(parcelFD.getFileDescriptor(),location);
	}

	public boolean copyAssetInAppPrivateFolder(AssetFileDescriptor assetFD,String location) {
		// With basePath set, the target lands under basePath rather than the context files
		// directory.
		return copyAsset(assetFD, getAppPrivateFolderPath()+File.separator+location);
	}

	/**
	 * The FileInputStream reads from the descriptor's current position to its end.
	 */
	public boolean copyAssetInAppPrivateFolder(FileDescriptor fileDescriptor,String location) {
		try {

			InputStream in = new FileInputStream(fileDescriptor);
			String outFilename = getAppPrivateFolderPath()+File.separator+location;


			// Creates the intermediate folders, so a location of "a/b/c.dat" creates
			// "<private>/a/b" before the output file is opened.
			new File(outFilename).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(outFilename);

			// Copies in 1024-byte chunks until read returns -1, writing only the bytes each read
			// filled.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			out.flush();
			out.close();
			out = null;
			buffer = null;

			Log.d("ASSET_MANAGER",String.format("Copied %s to %s",fileDescriptor.toString(),outFilename));

			return true;
		} catch (Exception e) {
			// Any failure while opening, reading or writing is logged and reported as false
			// instead of being thrown.
			Log.e("ASSET_MANAGER",e.getMessage());
			return false;
		}	
	}

	public boolean copyAssetInAppSDCard(ParcelFileDescriptor parcelFD,String location) {
		return copyAssetInAppSDCard(parcelFD.getFileDescriptor(),location);
	}

	public boolean copyAssetInAppSDCard(AssetFileDescriptor assetFD,String location) {
		return copyAsset(assetFD, getSDCardAppFolderPath()+File.separator+location);
	}

	/** Copies one asset to outFilename, creating its folders, for both folders' overloads. */
	private boolean copyAsset(AssetFileDescriptor assetFD,String outFilename) {
		try {

			// createInputStream covers just this descriptor's byte range, so an asset packed
			// inside a larger file copies only its own bytes.
			InputStream in = assetFD.createInputStream();

			new File(outFilename).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(outFilename);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			out.flush();
			out.close();
			out = null;
			buffer = null;

			Log.d("ASSET_MANAGER",String.format("Copied %s to %s",assetFD.toString(),outFilename));

			return true;
		} catch (Exception e) {
			Log.e("ASSET_MANAGER",e.getMessage());
			return false;
		}	
	}

	/**
	 * Same copy as the private-folder version, but the target sits under the external-storage app
	 * folder.
	 */
	public boolean copyAssetInAppSDCard(FileDescriptor fileDescriptor,String location) {
		try {

			InputStream in = new FileInputStream(fileDescriptor);
			String outFilename = getSDCardAppFolderPath()+File.separator+location;


			new File(outFilename).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(outFilename);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			out.flush();
			out.close();
			out = null;
			buffer = null;

			Log.d("ASSET_MANAGER",String.format("Copied %s to %s",fileDescriptor.toString(),outFilename));

			return true;
		} catch (Exception e) {
			Log.e("ASSET_MANAGER",e.getMessage());
			return false;
		}	
	}

	/**
	 * Resolution order is basePath, then the context files directory, then an empty string when
	 * neither is set.
	 */
	public String getAppPrivateFolderPath() {
		String privateFilePath = "";
		if (basePath!=null) {
			privateFilePath = basePath;
		} else if (context!=null) {
			privateFilePath = context.getFilesDir().getAbsolutePath();
		}		
		File privateLocation = new File (privateFilePath);
		// Runs on every call, so lookups that use this path can create the folder as a side
		// effect; mkdir creates only the last level.
		if (!privateLocation.exists()) privateLocation.mkdir();		
		return privateFilePath;
	}

	public String getSDCardAppFolderPath() {
		// Uses the external storage root with the package name appended; without a context the
		// root itself is returned.
		String sdCardFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (context!=null) {
			sdCardFilePath = sdCardFilePath+File.separator+context.getPackageName();
		}
		File sdCardLocation = new File (sdCardFilePath);
		if (!sdCardLocation.exists()) sdCardLocation.mkdir();		
		return sdCardFilePath;
	}

}
