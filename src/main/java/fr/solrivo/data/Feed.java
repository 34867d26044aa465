/*
 * Loads the agenda as XML from a URL, turns every "entry" element into one Feed and hands the list
 * to a Listener. fetch sends a WebService.XMLTask whose onComplete fills each Feed from tag tables
 * by reflection, plus a few tags read by hand. It then stores the list and its URL in a static
 * cache that the three-argument fetch can reuse. The static filters pick entries by id, featured
 * flag or dates.
 */
package fr.solrivo.data;

import android.util.Log;

import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.network.WebService;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * The Feed (agenda) class represent the data feed stream from the CMS
 * 
 * The feed is a flat structure (sam data members)
 * There is few tag availably
 */
public class Feed {

	/**
	 * Strings start empty, so a tag missing from an entry reads as "" rather than null; mArtistUrl
	 * has no default and stays null when smartcal:artisturl is absent.
	 */
	String mGrouping = "";
	String mTitle = "";
	/**
	 * Dates default to the moment the Feed is built, and an entry keeps that value when its date
	 * tag is missing or fails to parse.
	 */
	Date mStartDate = new Date();
	Date mEndDate = new Date();
	String mDescription = "";
	boolean mIsFree;
	String mPurchaseUrl = "";
	String mAudience = "";
	String mMoreInfoUrl = "";
	boolean mIsFeatured;
	String mNeighbor = "";
	String mArtist = "";
	POI mPOI;
	String mGenre = "";
	String mThumbnail = "";
	String mImage = "";
	String mArtistUrl;
	String mPriceUrl = "";
	String mPriceInfo = "";
	ArrayList<String> mExtraLinks = new ArrayList<String>();
	
	String mId = null;
	
	/**
	 * Day-month-year with no time, so a parsed date is midnight of that day in the default time
	 * zone; one instance is shared by every parse.
	 */
	static SimpleDateFormat sDateFormat = new SimpleDateFormat("dd-MM-yyyy");
	
	public static interface Listener {
		void onSuccess(List<Feed> list);
		void onError(Exception err, String responseString);
	}
	
	public static class FeedList {
		List<Feed> mList;
		public FeedList(List<Feed> list) {
			mList = list;
		}
	}
	
	/**
	 * sCache holds the last parsed list, and sCacheUrl the url it was read from. Both are set
	 * together when a parse succeeds.
	 */
	private static List<Feed> sCache;
	private static String sCacheUrl;
	
	/**
	 * A null url falls back to the config_agenda_feed string resource. requestUrl is a final copy
	 * because url is reassigned, and the anonymous task needs the resolved value for the cache.
	 */
	public static void fetch(final Listener listener, String url) {
		if (url == null)
			url = Application.getContext().getResources().getString(R.string.config_agenda_feed);
		final String requestUrl = url;
		
		WebService.XMLTask task = new WebService.XMLTask(url, null, null) {

			@Override
			public void onError(Exception err, String responseString) {
				listener.onError(err, responseString);
			}

			@Override
			public void onComplete(Document cmsResponse) {
				// getElementsByTagName returns matches at any depth in document order, and each
				// lookup below reads only the first match in the entry, except for smartcal:link.
				NodeList xmlEntries = cmsResponse.getElementsByTagName("entry");
                List<Feed> result = new ArrayList<Feed>();

				// First type associates xml tag with (date) member
				// Those tags (field name) shall not have homonime with other tags (even if different namespace)
				
				String[][] dateFields = {
						{"ev:startdate", "mStartDate"},
						{"ev:enddate", "mEndDate"}
				};
				
				// Second type associates xml tag with String member
				// Same as previous remark
				String[][] stringFields = {
						{"voisin", "mNeighbor"},
						{"title", "mTitle"},
						{"smartcal:artist", "mArtist"},
						{"content", "mDescription"},
						{"smartcal:rating", "mAudience"},
						{"smartcal:thumbnail", "mThumbnail"},
						{"smartcal:image", "mImage"},
						{"smartcal:artisturl", "mArtistUrl"},
						{"smartcal:priceinfo", "mPriceInfo"},
						{"smartcal:priceurl", "mPriceUrl"},
						};
                List<Integer> poisIdx = new ArrayList<Integer>();
				NodeList children;
				for (int i=0; i< xmlEntries.getLength(); i++) {
					Feed entry = new Feed();

					Element entryElt = (Element) xmlEntries.item(i);
                    NodeList titleNodes = entryElt.getElementsByTagName("title");
                    if (titleNodes != null && titleNodes.getLength() > 0) {

                        entry.mTitle = titleNodes.item(0).getTextContent();
                    }
					// dates
					for (int j=0; j<dateFields.length; j++) {
						// Tag names are compared with their prefix, so "ev:startdate" matches only
						// an element written with exactly that prefix.
						children = entryElt.getElementsByTagName(dateFields[j][0]);
						if (children != null && children.getLength() > 0) {							
							try {
								// The second column names a Feed field found by reflection.
								// Renaming a field without updating these tables throws
								// NoSuchFieldException, which is only logged, and the field keeps
								// its default.
								Field f = entry.getClass().getDeclaredField(dateFields[j][1]);
								f.set(entry, sDateFormat.parse(children.item(0).getTextContent()));
							} catch (Exception e) {
								Log.e(Feed.class.getCanonicalName(), "Could not parse date", e);
							}							
						}
					}
					// strings
					for (int j=0; j<stringFields.length; j++) {
						children = entryElt.getElementsByTagName(stringFields[j][0]);
						if (children != null && children.getLength() > 0)							
							try {
								Field f = entry.getClass().getDeclaredField(stringFields[j][1]);
								f.set(entry, children.item(0).getTextContent());
							} catch (Exception e) {
								Log.e(Feed.class.getCanonicalName(), "Could not set string field " + stringFields[j][0], e);
							}
					}
					// genre
					children = entryElt.getElementsByTagName("category");
					if (children != null && children.getLength() > 0) {
						Node n = children.item(0).getAttributes().getNamedItem("term");
						if (n != null)
							entry.mGenre = n.getTextContent();
					}
					// load more info url
					children = entryElt.getElementsByTagName("link");
					if (children != null && children.getLength() > 0) {
						Node n = children.item(0).getAttributes().getNamedItem("href");
						if (n != null)
							entry.mMoreInfoUrl = n.getTextContent();
					}
					// extra links
					children = entryElt.getElementsByTagName("smartcal:link");
					if (children != null && children.getLength() > 0) {
						int nbOfLinks = children.getLength();
						Log.i("FEED", "extra links size: " + nbOfLinks);
						for(int j = 0; j < nbOfLinks; j++){
							entry.mExtraLinks.add(children.item(j).getTextContent());
						}
					}
					// payant
					children = entryElt.getElementsByTagName("payant");
					if (children != null && children.getLength() > 0) {
                        String payant = children.item(0).getTextContent();
						// Any text other than "oui", in any case, marks the entry free, including
						// "non" or empty text. An entry with no payant tag keeps the false default
						// and counts as not free.
						entry.mIsFree = (payant == null || !payant.equalsIgnoreCase("oui"));
						Node n = children.item(0).getAttributes().getNamedItem("redirection_url");
						if (n != null)
							entry.mPurchaseUrl = n.getTextContent();

					}
					// featured
					children = entryElt.getElementsByTagName("a_la_une");
					if (children != null && children.getLength() > 0) {
						String featured = children.item(0).getTextContent();
						// Unlike payant, this match is case sensitive, so "Oui" leaves the entry
						// not featured.
						entry.mIsFeatured = (featured != null && featured.equals("oui"));
					}
					// POI
					children = entryElt.getElementsByTagName("lieu");
					if (children != null && children.getLength() > 0) {
                        Node n = children.item(0).getAttributes().getNamedItem("poi");
						if (n != null) {
                            String id = n.getTextContent();
                            // The poi attribute must be a decimal int, because getPOIById(String)
                            // reads it with Integer.parseInt before searching the loaded POIs.
                            POI poi  = ((Globals) Application.getContext()).appContent.getPOIById(id);
                            // If not found, create a POI holding only its idx and title
                            if (poi == null){
                                // The placeholder takes its title from the lieu element's text and
                                // its idx from the attribute, so mPOI is set whenever a lieu has a
                                // poi attribute.
                                poi = new POI();
                                poi.setTitle(children.item(0).getTextContent());
                                poi.setIdx(Integer.valueOf(id));
							}
                            entry.mPOI = poi;
                        }
					}
					
					result.add(entry);
				}
                // The cache changes only after a whole response has parsed; onError leaves the
                // previous list and URL in place.
                sCache = result;
                sCacheUrl = requestUrl;
				if (listener != null)
					listener.onSuccess(result);	
			}
		};
		
		WebService.getInstance().getXML(task);
	}

	// A simple caching mechanism
	public static void fetch(final Listener listener, boolean acceptCache, String url) {
		// A hit needs acceptCache, an earlier success and the same URL string. Passing null never
		// hits, because the cached URL is the resolved resource value and equals(null) is false.
		if (acceptCache && sCache != null && sCacheUrl != null && sCacheUrl.equals(url)) {
			Log.i("FEED", "Cashe used");			
			listener.onSuccess(sCache);			
		} else
			fetch(listener, url);
	}

	// Simple filters

	public static Feed filterById(List<Feed> feeds, String id) {
        // Entries with the same title and start date share an id, so only the first of them is
        // returned; with no match the result is null.
        for (Feed entry : feeds)
            if (entry.getId().equals(id))
                return entry;
        return null;
	}

	public static List<Feed> filterFeatured(List<Feed> feeds) {
		List<Feed> result = new ArrayList<Feed>();
		for (Feed entry : feeds)
			if (entry.isFeatured())
				result.add(entry);		
		return result;
	}

	static final long ONE_DAY = 24 * 60 * 60 * 1000L;

	public static List<Feed> filterCurrent(List<Feed> feeds) {
		Date now = new Date();
		List<Feed> result = new ArrayList<Feed>();
		// Dates are days, read at midnight, so an event runs until the end of its end day.
		for (Feed entry : feeds)
			if (now.equals(entry.getStartDate()) || (now.after(entry.getStartDate()) && now.before(new Date(entry.getEndDate().getTime() + ONE_DAY))))
				result.add(entry);		
		return result;
	}

	public static List<Feed> filterFuture(List<Feed> feeds) {
		Date now = new Date();
		List<Feed> result = new ArrayList<Feed>();
		for (Feed entry : feeds)
			if (now.before(entry.getStartDate()))
					result.add(entry);
		return result;
	}

    public String getGrouping() {
		return mGrouping;
	}
	public String getTitle() {
		return mTitle;
	}
	public Date getStartDate() {
		return mStartDate;
	}
	public Date getEndDate() {
		return mEndDate;
	}
	public String getDescription() {
		return mDescription;
	}
	public boolean isFree() {
		return mIsFree;
	}
	public String getPurchaseUrl() {
		return mPurchaseUrl;
	}
	public String getAudience() {
		return mAudience;
	}
	public String getMoreInfoUrl() {
		return mMoreInfoUrl;
	}
	public boolean isFeatured() {
		return mIsFeatured;
	}
	public String getNeighbor() {
		return mNeighbor;
	}
	public String getArtist() {
		return mArtist;
	}
	public POI getPOI() {
		return mPOI;
	}
	public String getGenre() {
		return mGenre;
	}
	public String getThumbnail() {
		return mThumbnail;
	}
	public String getImage() {
		return mImage;
	}
	
	public String getArtistUrl() {
		return mArtistUrl;
	}

	public String getPriceUrl(){
		return mPriceUrl;
	}

	public String getPriceInfo(){
		return mPriceInfo;
	}

	public ArrayList<String> getExtraLinks(){
		return mExtraLinks;
	}

	public String getId() {
		// The id joins the title and Date.toString of the start. It is kept after the first call,
		// so later changes to either field do not change it.
		if (mId == null)
			mId = mTitle + mStartDate.toString();
		return mId;
	}	
	
	@Override
	public boolean equals(Object o) {
		// Two Feeds are equal when their ids match, that is same title and start date; any other
		// object falls back to identity.
		if (o instanceof Feed)
			return getId().equals(((Feed) o).getId());
		return super.equals(o);
	}

	@Override
	public String toString() {
		return String.format("<Feed grouping=%s title=%s startdate=%s enddate=%s description=%s free=%s purchaseurl=%s " + 
				"audience=%s moreinfourl=%s featured=%s neighbor=%s artist=%s poi=%s genre=%s",
				
				mGrouping,
				mTitle,
				mStartDate.toString(),
				mEndDate.toString(),
				mDescription,
				(mIsFree ? "yes" : "no"),
				mPurchaseUrl,
				mAudience,
				mMoreInfoUrl,
				(mIsFeatured ? "yes" : "no"),
				mNeighbor,
				mArtist,
				mPOI != null ? mPOI.getIdx() : "null",
				mGenre				
				);
	}
}
