/*
 * Holds the description of a content package, filled by Jackson. Snake_case JSON keys map onto the
 * annotated fields, while the other fields are bound under their own names through their setters.
 */
package fr.solrivo.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class PackageDescription {
    @JsonProperty("package_title") private String packageTitle;
    /**
     * Boxed, so an absent file size stays null instead of becoming 0.
     */
    @JsonProperty("package_filesize") private Integer packageFilesize;
    @JsonProperty("package_unique_id") private String packageUniqueId;
    /**
     * Jackson converts the JSON value into a Date using its own date handling; the getter returns
     * this same mutable object.
     */
    @JsonProperty("package_date") private Date packageDate;
    @JsonProperty("content_language") private String contentLanguage;
    @JsonProperty("package_url") private String packageUrl;
    @JsonProperty("app_icon_name") private String appIconName;
    @JsonProperty("icon_url") private String iconUrl;
    @JsonProperty("in_app_id") private String inAppId;
    @JsonProperty("summary_image_url") private String summaryImageUrl;
    /**
     * The fields below have no annotation, so their JSON keys are the property names taken from
     * the getters and setters, e.g. locale or guid.
     */
    private String locale;
    private String guid;
    private String framework;
    /**
     * Boxed like packageFilesize, so null means the value was absent.
     */
    private Integer packaging;
    private String extras;
    private String summary;

    public String getPackageTitle() {
        return packageTitle;
    }
    public void setPackageTitle(String packageTitle) {
        this.packageTitle = packageTitle;
    }
    public Integer getPackageFilesize() {
        return packageFilesize;
    }
    public void setPackageFilesize(Integer packageFilesize) {
        this.packageFilesize = packageFilesize;
    }
    public String getPackageUniqueId() {
        return packageUniqueId;
    }
    public void setPackageUniqueId(String packageUniqueId) {
        this.packageUniqueId = packageUniqueId;
    }
    public Date getPackageDate() {
        return packageDate;
    }
    public void setPackageDate(Date packageDate) {
        this.packageDate = packageDate;
    }
    public String getContentLanguage() {
        return contentLanguage;
    }
    public void setContentLanguage(String contentLanguage) {
        this.contentLanguage = contentLanguage;
    }
    public String getPackageUrl() {
        return packageUrl;
    }
    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }
    public String getAppIconName() {
        return appIconName;
    }
    public void setAppIconName(String appIconName) {
        this.appIconName = appIconName;
    }
    public String getIconUrl() {
        return iconUrl;
    }
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
    public String getInAppId() {
        return inAppId;
    }
    public void setInAppId(String inAppId) {
        this.inAppId = inAppId;
    }
    public String getSummaryImageUrl() {
        return summaryImageUrl;
    }
    public void setSummaryImageUrl(String summaryImageUrl) {
        this.summaryImageUrl = summaryImageUrl;
    }
    public String getLocale() {
        return locale;
    }
    public void setLocale(String locale) {
        this.locale = locale;
    }
    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }
    public String getFramework() {
        return framework;
    }
    public void setFramework(String framework) {
        this.framework = framework;
    }
    public Integer getPackaging() {
        return packaging;
    }
    public void setPackaging(Integer packaging) {
        this.packaging = packaging;
    }
    public String getExtras() {
        return extras;
    }
    public void setExtras(String extras) {
        this.extras = extras;
    }
    public String getSummary() {
        return summary;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }
}
