package fr.solrivo.common.AssetManager;

//Constants represent a directory structure in the asset of the application 
public class AssetsDirectories {
	/**
	 * Audio, content, image and video share one directory, so their paths differ only by file
	 * name.
	 */
	public static final String ASSETS_DIR_AUDIO = "content";
	public static final String ASSETS_DIR_CONTENT = "content";
	public static final String ASSETS_DIR_HTML = "HTML";
	public static final String ASSETS_DIR_PANO = "panorama";
	public static final String ASSETS_DIR_IMAGE = "content";
	public static final String ASSETS_DIR_VIDEO = "content";
}
