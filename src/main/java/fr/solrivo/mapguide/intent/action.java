/*
 * Declares constant action strings for intents; each value is the package prefix followed by
 * ".intent.action." and then the field's own name. Because each field name differs, all 22 values
 * differ.
 */
package fr.solrivo.mapguide.intent;

public class action {
	/**
	 * Intent actions are matched by exact string equality, so a value must not be changed once
	 * other code or a manifest filter compares against it.
	 */
	public final static String HOME 					= "fr.solrivo.mapguide.intent.action.HOME";
	public final static String SWITCHER 				= "fr.solrivo.mapguide.intent.action.SWITCHER";
	public final static String MORE					    = "fr.solrivo.mapguide.intent.action.MORE";
	public final static String VISIT_AND_MAP			= "fr.solrivo.mapguide.intent.action.VISIT_AND_MAP";
	public final static String KRPANO					= "fr.solrivo.mapguide.intent.action.KRPANO";
	public final static String LEXIQUE					= "fr.solrivo.mapguide.intent.action.LEXIQUE";
	public final static String AGENDA					= "fr.solrivo.mapguide.intent.action.AGENDA";
	public final static String NEWSFEED					= "fr.solrivo.mapguide.intent.action.NEWSFEED";
	public final static String PRACTICAL				= "fr.solrivo.mapguide.intent.action.PRACTICAL";
	public final static String NEWSFEED_ENTRY			= "fr.solrivo.mapguide.intent.action.NEWSFEED_ENTRY";
	public final static String POI_MAP					= "fr.solrivo.mapguide.intent.action.POI_MAP";
	public final static String POI_GALLERY				= "fr.solrivo.mapguide.intent.action.POI_GALLERY";
	public final static String POI_PLAYER				= "fr.solrivo.mapguide.intent.action.POI_PLAYER";
	public final static String MAP						= "fr.solrivo.mapguide.intent.action.MAP";
	public final static String LIST						= "fr.solrivo.mapguide.intent.action.LIST";
	public final static String ASSET_WEB_VIEW			= "fr.solrivo.mapguide.intent.action.ASSET_WEB_VIEW";
	public final static String AGENDA_VIEWER			= "fr.solrivo.mapguide.intent.action.AGENDA_VIEWER";
	public final static String FEED						= "fr.solrivo.mapguide.intent.action.FEED";
	public final static String BEACONMAP				= "fr.solrivo.mapguide.intent.action.BEACONMAP";
	public final static String HEADLINE				    = "fr.solrivo.mapguide.intent.action.HEADLINE";

	/**
	 * A new constant should keep the same prefix-plus-name pattern so it cannot collide with an
	 * existing value.
	 */
	public final static String QRCODE					= "fr.solrivo.mapguide.intent.action.QRCODE";
	public final static String GRID_VIEW				= "fr.solrivo.mapguide.intent.action.GRID_VIEW";
}
