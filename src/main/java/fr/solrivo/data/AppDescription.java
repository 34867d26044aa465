/*
 * Describes the application package as read from description.json. Each private field receives one
 * JSON key, the snake_case name given by @JsonProperty where there is one, and the getters only
 * hand back the values read. Nothing is computed or checked here, so a key missing from the file
 * leaves its field at the Java default.
 */
package fr.solrivo.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/*
 * Class of the file description.json
 * All sens is mapped with Jackson and available in the corresponding data members
 */
public class AppDescription {

	public String getTitle() {
		return this.title;
	}

	public String getDirectoryName() {
		return this.directoryName;
	}
	
	public String getDirectoryPath() {
		return this.directoryPath;
	}

	public boolean isHdMode() {
		return this.hdMode;
	}

	public String getGuid() {
		return this.guid;
	}

	public Integer getImageHdTileSize() {
		return this.imageHdTileSize;
	}

	public String getAppIconName() {
		return this.appIconName;
	}

	public Date getPackageDate() {
		return this.packageDate;
	}

	public String getPackageUid() {
		return this.packageUid;
	}

	public String getLocale() {
		return this.locale;
	}
	
	public String getPushId() {
		return this.pushId;						
	}

	public String getStoreAppId() {
		return this.storeAppId;
	}

	public String getFramework() {
		return this.framework;
	}

	public boolean isDisableKenBurns() {
		return this.disableKenBurns;
	}

	public String getContentLanguage() {
		return this.contentLanguage;
	}

	public String getExtras() {
		return this.extras;
	}
	
	/**
	 * Only the title, directory name and package uid appear; every other field is left out.
	 */
	@Override
	public String toString() {
		return "title: " + this.title + ", directoryName: " + this.directoryName + ", package_uid: " + this.packageUid;
	}

	private String title;
    @JsonProperty("directory_name")
	private String directoryName;
    @JsonProperty("directory_path")
	private String directoryPath;

    /**
     * Like disableKenBurns, hdMode is a primitive and reads false when its key is absent. The
     * boxed imageHdTileSize stays null instead, so callers of getImageHdTileSize must handle null.
     */
    @JsonProperty("hd_mode")
	private boolean hdMode;

    private String guid;
    @JsonProperty("image_hd_tile_size")
	private Integer imageHdTileSize;
    @JsonProperty("app_icon_name")
	private String appIconName;

    @JsonProperty("package_date")
	private Date packageDate;
    @JsonProperty("package_uid")
	private String packageUid;
	private String locale;

    @JsonProperty("push_id")
	private String pushId;
    @JsonProperty("store_app_id")
	private String storeAppId;

	private String framework;
    @JsonProperty("disable_ken_burns")
	private boolean disableKenBurns;

    @JsonProperty("content_language")
	private String contentLanguage;

	private String extras;

}
