/*
 * Loads event entries from an XML feed whose URL comes from app resources, keeps the last parsed
 * list in a static cache, and offers filters and grouping over such lists. fetch sends the request
 * through WebService. On completion each evenement element becomes an entry whose fields are
 * filled from child tags, partly through reflection on field names, and the list goes to sCache
 * and then to the Listener. Callers narrow a list with the filter methods, or split it with group,
 * which uses a Grouper class named in resources. Entries are equal when their ids, built from
 * title and start date, match.
 */
package fr.solrivo.data;

import android.content.Context;
import android.util.Log;

import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.R;
import fr.solrivo.network.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsfeedEntry {
	
	/**
	 * Implemented by the class named in config_agenda_grouper. group creates it by reflection, so
	 * it needs a no-argument constructor that group can reach.
	 */
	public static interface Grouper {
		GroupedList<NewsfeedEntry> group(List<NewsfeedEntry> list);
	}
	
	/**
	 * onSuccess receives the parsed or cached list. onError gets the failure and the raw response
	 * text from WebService.
	 */
	public static interface Listener {
		void onError(Exception e, String responseString);
		void onSuccess(List<NewsfeedEntry> list);
	}
	
	public static class Feed {
		List<NewsfeedEntry> mList;
		public Feed(List<NewsfeedEntry> list) {
			mList = list;
		}
	}

	/**
	 * Fields default to empty strings and to the creation time, so getters return non-null values
	 * when the XML lacks a tag. mPOI can still be null.
	 */
	String mGrouping = ""; 
	String mTitle = "";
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
	String mGenre = "";
	POI mPOI; 
	/**
	 * Computed lazily by getId and then kept, so later changes to title or start date do not
	 * change it.
	 */
	String mId = null;
	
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
	
	/**
	 * Only the day is read, so parsed dates fall at midnight in the default time zone.
	 */
	static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
	/**
	 * Replaced by each successful fetch and read by fetch(listener, true). An error leaves the
	 * previous list in place.
	 */
	private static List<NewsfeedEntry> sCache;
	
	/**
	 * Linear search by getId. Returns the first match, or null when there is none.
	 */
	public static NewsfeedEntry filterById(List<NewsfeedEntry> list, String id) {
		for (NewsfeedEntry e: list) {
			if (e.getId().equals(id)) {
				return e;
			}
		}	
		return null;
	}
	
	public static List<NewsfeedEntry> filterFeatured(List<NewsfeedEntry> featured) {
		List<NewsfeedEntry> list = new ArrayList<NewsfeedEntry>();
		for (NewsfeedEntry e: featured) {
			if (e.isFeatured()) {
				list.add(e);
			}
		}	
		return list;
	}
	
	public static List<NewsfeedEntry> filterCurrent(List<NewsfeedEntry> list) {
		Date now = new Date();
		List<NewsfeedEntry> current = new ArrayList<NewsfeedEntry>();
		for (NewsfeedEntry e : list) {
			// Dates are days, read at midnight, so an entry runs until the end of its end day, and
			// one that starts and ends on the same day is current on that day.
			if (now.equals(e.getStartDate()) || (now.after(e.getStartDate()) && now.before(new Date(e.getEndDate().getTime() + fr.solrivo.data.Feed.ONE_DAY)))) {
				current.add(e);
			}
		}
		return current;		
	}
	
	/**
	 * Start must be strictly after now, so an entry starting today, whose midnight start has
	 * passed, is not future.
	 */
	public static List<NewsfeedEntry> filterFuture(List<NewsfeedEntry> list) {
		Date now = new Date();
		List<NewsfeedEntry> future = new ArrayList<NewsfeedEntry>();
		for (NewsfeedEntry e : list) {
			if (now.before(e.getStartDate())) {
				future.add(e);
			}
		}
		return future;		
	}
	
	/**
	 * With useCache true and a list already fetched, answers at once on the calling thread from
	 * the cache. Otherwise it makes a new request.
	 */
	public static void fetch(final Listener listener, boolean useCache) {
		if (useCache && sCache != null) {
			listener.onSuccess(sCache);
		} else {
			fetch(listener);
		}
	}
	
	/**
	 * Only interfaces the class declares directly are checked, so a class that gets Grouper only
	 * through a superclass is rejected with ClassNotFoundException.
	 */
	public static GroupedList<NewsfeedEntry> 
		group(Context context, List<NewsfeedEntry> list) 
			throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		String className = context.getResources().getString(R.string.config_agenda_grouper);
		Class<?> grouperClass = Class.forName(className);
		boolean instanceOf = false;
		Class<?>[] grouperInterfaces = grouperClass.getInterfaces();
		for (int i = 0; i < grouperInterfaces.length; i++) {
			if (grouperInterfaces[i].equals(Grouper.class)) {
				instanceOf = true;
				break;
			}
		}
		if (!instanceOf) {			
			throw new ClassNotFoundException(String.format("Class %s specified in config doesn't implement %s", className, Grouper.class.getName()));
		}
		Grouper grouper = (Grouper)grouperClass.newInstance();
		return grouper.group(list);
	}
	
	public static void fetch(final Listener listener) {
		String url = Application.getContext().getResources().getString(R.string.config_agenda_feed);
		WebService.XMLTask task = new WebService.XMLTask(url, null, null) {						
			@Override
			public void onError(Exception e, String responseString) {
				if (listener != null)
					listener.onError(e, responseString);
			}
			@Override
			public void onComplete(Document xml) {
				// Each evenement element becomes one entry, in document order.
				NodeList xmlEntries = xml.getElementsByTagName("evenement");
				List<NewsfeedEntry> nsfList = new ArrayList<NewsfeedEntry>();				
				// XML tag name -> field set through reflection
				String[][] datesParams = new String[][] {
						{"date_debut", "mStartDate"},
						{"date_fin", "mEndDate"}
				};								
				// Both url_plus_infos and url_plus_info set mMoreInfoUrl. When both tags exist,
				// the later row, url_plus_info, wins.
				String[][] stringParams = new String[][] {
						{"voisin", "mNeighbor"},
						{"titre", "mTitle"},
						{"artiste", "mArtist"},
						{"description", "mDescription"},
						{"genre", "mGenre"},
						{"public", "mAudience"},
						{"url_plus_infos", "mMoreInfoUrl"},
						{"url_plus_info", "mMoreInfoUrl"}
				};
				for (int i = 0; i < xmlEntries.getLength(); i++) {
					NewsfeedEntry nsf = new NewsfeedEntry();
					Element entry = (Element)xmlEntries.item(i);
					Node grouping = entry.getAttributes().getNamedItem("regroupement");
					if (grouping != null) {
						nsf.mGrouping = grouping.getNodeValue();
					}								
					// Tags are looked up among all descendants and only the first match is read.
					// titre is also set again by the string loop below.
					NodeList xmlTitle = entry.getElementsByTagName("titre");
					if (xmlTitle != null && xmlTitle.getLength() > 0) {
						nsf.mTitle = xmlTitle.item(0).getTextContent();
					}
					for (int j = 0; j < datesParams.length; j++) {
						NodeList dateNodes = entry.getElementsByTagName(datesParams[j][0]);
						if (dateNodes != null && dateNodes.getLength() > 0) {
							try {
								// A date that fails to parse is logged, and the field keeps its
								// default, the time the entry was created.
								nsf.getClass().getDeclaredField(datesParams[j][1]).set(nsf, sDateFormat.parse(dateNodes.item(0).getTextContent()));
							} catch (Exception e) {
								Log.e(NewsfeedEntry.class.getCanonicalName(), "Could not parse date", e);
							}
						}
					}
					for (int j = 0; j < stringParams.length; j++) {
						NodeList stringNodes = entry.getElementsByTagName(stringParams[j][0]);
						if (stringNodes != null && stringNodes.getLength() > 0) {
							try {
								nsf.getClass().getDeclaredField(stringParams[j][1]).set(nsf, stringNodes.item(0).getTextContent());
							} catch (Exception e) {
								Log.e(NewsfeedEntry.class.getCanonicalName(), "Could not set string field " + stringParams[j][0], e);
							}
						}
					}
					NodeList xmlPayant = entry.getElementsByTagName("payant");
					if (xmlPayant != null && xmlPayant.getLength() > 0) {
						String content = xmlPayant.item(0).getTextContent();
						// Free unless payant says oui in any letter case, so non or empty text
						// means free. With no payant tag at all, mIsFree stays false.
						nsf.mIsFree = (content == null || !content.equalsIgnoreCase("oui"));
						Node url = xmlPayant.item(0).getAttributes().getNamedItem("redirection_url");
						if (url != null) {
							nsf.mPurchaseUrl = url.getTextContent();
						}									
					}
					NodeList xmlFeatured = entry.getElementsByTagName("a_la_une");
					if (xmlFeatured != null && xmlFeatured.getLength() > 0) {
						String content = xmlFeatured.item(0).getTextContent();
						// Unlike payant, this comparison is case-sensitive: only exactly oui marks
						// the entry featured.
						nsf.mIsFeatured = (content != null && content.equals("oui"));
					}
					NodeList xmlPOI =  entry.getElementsByTagName("lieu");
					if (xmlPOI != null && xmlPOI.getLength() > 0) {
						Node xmlPOIId = xmlPOI.item(0).getAttributes().getNamedItem("poi");
						if (xmlPOIId != null) {
							String id = xmlPOIId.getTextContent();
							// Links the entry to the app's POI with this id. When none is found, a
							// new POI titled with the lieu text takes its place. Without a poi
							// attribute, mPOI stays null.
							POI poi = ((Globals)Application.getContext()).appContent.getPOIById(id);
							if (poi == null) {
								poi = new POI();
								poi.setTitle(xmlPOI.item(0).getTextContent());
							}
							nsf.mPOI = poi;
						}
					}
					nsfList.add(nsf);
				}
				// The cache is set before the listener runs, so a cached fetch made from onSuccess
				// already gets this list.
				sCache = nsfList;
				if (listener != null) {
					listener.onSuccess(nsfList);
				}
			}
		};
		WebService.getInstance().getXML(task);
	}
	
	public String getId() {
		if (mId == null) {
			// A title Concert gives Concert followed by Date.toString() of the start date. Two
			// entries with the same title and start day therefore share an id and are equal.
			mId = mTitle + mStartDate.toString();
		}
		return mId;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof NewsfeedEntry) {
			return getId().equals(((NewsfeedEntry)o).getId());
		} else {
			// For any object that is not an entry, this falls back to identity comparison, which
			// yields false.
			return super.equals(o);
		}
	}

	/** Equal entries share their id, and so their hash. */
	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return String.format("<NewsfeedEntry grouping=%s title=%s startdate=%s enddate=%s description=%s free=%s purchaseurl=%s audience=%s moreinfourl=%s featured=%s neighbor=%s artist=%s poi=%s genre=%s"
				, mGrouping, mTitle, mStartDate.toString(), mEndDate.toString(), mDescription, mIsFree?"yes":"no", mPurchaseUrl, mAudience, mMoreInfoUrl, mIsFeatured?"yes":"no", mNeighbor, mArtist 
					, mPOI!=null?mPOI.getIdx():"null", mGenre);
	}
}
