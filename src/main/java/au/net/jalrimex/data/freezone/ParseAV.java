/*
 * Resolves the playable stream URL and the descriptive fields for one audio or video item. The
 * constructor runs a fixed sequence: it builds a relative path from type, quality and id, fetches
 * the play JSON through the data source, picks the stream URL, and then reads the title, type and
 * media fields. Each of the later steps reparses the text held in jsonData, so they must all run
 * before that text is cleared at the end. The getters only return the values captured by that
 * sequence. Any ParseAVException, IOException or JSONException is logged and rethrown, so no
 * instance is produced.
 */
package au.net.jalrimex.data.freezone;

import android.util.Log;

import au.net.jalrimex.MeterConstants;
import au.net.jalrimex.MeterUtil;
import au.net.jalrimex.data.freezone.datasource.DataSource;
import au.net.jalrimex.data.freezone.datasource.IDataSource;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseAV {
	
	private static final Logger log = LoggerFactory.getLogger(ParseAV.class);
	private static final String JSON_AUD_TITLE = "aud_title";
	private static final String JSON_AUD_TYPE = "aud_type";
	private static final String JSON_VID_TITLE = "vid_title";
	private static final String JSON_VID_TYPE = "vid_type";
	private static final String JSON_AUD_ICON = "aud_thumb";

    private static final String JSON_VIDEO_SMIL = "vid_smil";
	private static final String JSON_MEDIA = "media";
	private static final String JSON_MEDIA_URL = "med_url";
	private static final String JSON_MED_DURATION = "med_duration";
	private static final String JSON_MED_QUALITY = "med_quality";
	private static final String JSON_MED_ID = "med_id";
	private static final String JSON_MED_REF = "med_ref";
	private static final String JSON_MEDIA_URL_ALT = "med_url_alt";
	private static final String JSON_MEDIA_HLS = "med_hls";   // HLS streaming
	// the URL in med_url holds "[med_cdn_tag]", which is replaced by the first entry of med_cdn_servers

	// cdn server tag
	private static final String JSON_MED_CDN_TAG = "med_cdn_tag" ;
	private static final String JSON_MED_CDN_SERVERS = "med_cdn_servers";

	/**
	 * Values accepted by buildUrl for its type argument; any other value makes construction fail.
	 */
	public static class Type {
		static public final int AUDIO = 1;
		static public final int VIDEO = 2;
	}
	/**
	 * LOW selects the low path; HIGH and any other value fall through to the high path.
	 */
	public static class Quality {
		static public final int HIGH = 1;
		static public final int LOW = 2;
	}
	private static final String JSON_MEDIA_RAW = "med_raw";
	
	/**
	 * jsonData holds the fetched text only during construction and is null afterwards; mediaUrl
	 * stays empty until parseMediaUrl sets it.
	 */
	private String jsonData = "", mediaUrl = "";
	
	
	/**
	 * Each of these stays null when its key is absent or the JSON could not be read.
	 */
	private String mediaTitle = null, mediaDuration = null, mediaQuality = null, mediaType = null, mediaRef=null, mediaId=null;
	private String mediaIconUrl=null;

	public ParseAV(int type, int quality, String streamId) throws ParseAVException, IOException, JSONException {


		// build the URL

		try {
			// The order matters: the parsing steps read the jsonData that getData fills, and a
			// failure in any step skips the rest.
			String url = buildUrl(type, quality, streamId);
            getData(url);
			parseMediaUrl();

			getProperties();
		} catch (ParseAVException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		
		// Cleared only after all parsing has finished, since every parsing step reads it.
		jsonData = null;

		
	}

	public String getMediaUrl() {
		return mediaUrl;
	}
	public String getMediaTitle() {
		return mediaTitle;
	}
	public String getMediaType() {
		return mediaType;
	}
	public String getMediaQuality() {
		return mediaQuality;
	}
	public String getMediaDuration() {
		return mediaDuration;
	}
	public String getMediaId() {
		return mediaId;
	}
	public String getMediaRef() {
		return mediaRef;
	}
	/**
	 * Prefixes the content host to the relative thumbnail path; null without aud_thumb.
	 */
	public String getMediaIconUrl() {
		return (mediaIconUrl == null || mediaIconUrl.equals("")) ? null : MeterConstants.FREEZONE_CONTENT_URL + mediaIconUrl;
	}
	
	private void getData(String rootURL) throws IOException {
		IDataSource dataSource = new DataSource();
		try {
			// Passes the built path together with the play endpoint path, and keeps whatever text
			// the source returns for the parsing steps.
			jsonData = dataSource.getJSONData(rootURL, "/async/content/play");	
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
	
	
	/**
	 * Video keys win over audio ones, so a reply carrying both vid_title and aud_title yields the
	 * video title. The icon is taken from aud_thumb only.
	 */
	private void getProperties() {
		mediaTitle = getContentProperty(JSON_VID_TITLE);
		if (mediaTitle == null) {
			mediaTitle = getContentProperty(JSON_AUD_TITLE);
		}
		mediaType = getContentProperty(JSON_VID_TYPE);
		if (mediaType == null) {
			mediaType = getContentProperty(JSON_AUD_TYPE);
		}
		
		mediaDuration = getMediaProperty(JSON_MED_DURATION);
		mediaQuality = getMediaProperty(JSON_MED_QUALITY);
		mediaId = getMediaProperty(JSON_MED_ID);
		mediaRef = getMediaProperty(JSON_MED_REF);

		mediaIconUrl = getContentProperty(JSON_AUD_ICON);
	}
	
	/**
	 * Parses jsonData afresh and returns the top-level key as a string, or null if the key is
	 * absent. A parse failure is logged and also gives null rather than an exception.
	 */
	private String getContentProperty(String property) {
		String propertyValue = null;

		try {
			JSONObject json = new JSONObject(jsonData);
			
			if (json != null && json.has(property)) {
				propertyValue = json.getString(property);
			}
			
			log.debug("getVideoProperty() - " + property + ":" + propertyValue);	
			
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			e.printStackTrace();
		}

		
		return propertyValue;
		
	}
	
	/**
	 * Works like getContentProperty but looks inside the media object; a missing media object
	 * gives null.
	 */
	private String getMediaProperty(String property) {
		
		String mediaPropertyValue = null;
		
		try {
			JSONObject json = new JSONObject(jsonData);
			
			if (json != null && json.has(JSON_MEDIA)) {
				JSONObject jsonMedia = json.getJSONObject(JSON_MEDIA);
				if (jsonMedia.has(property)) {
					mediaPropertyValue = jsonMedia.getString(property);
				}
				
			}
			
			log.debug("getMediaProperty() - " + property + ":" + mediaPropertyValue);	
			
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			e.printStackTrace();
		}

		
		return mediaPropertyValue;
		
	}
	
	/**
	 * Picks the first source that applies: vid_smil on API levels above 15, then media.med_hls on
	 * level 14 and up, else media.med_url. Unlike the property readers, it lets JSONException
	 * escape, so a missing media object or a missing med_url on that last path fails construction.
	 */
	private void parseMediaUrl() throws JSONException {
		JSONObject json;
		try {
			Log.i("MediaApp", "JSON Data: " + jsonData);
			log.debug("Android API Level is " + MeterUtil.getOSApiLevel());

			json = new JSONObject(jsonData);
			// SMIL playlists are used above API level 15
			if (json.has(JSON_VIDEO_SMIL) && MeterUtil.getOSApiLevel() > 15) {
				mediaUrl = json.getString(JSON_VIDEO_SMIL) + "/playlist.m3u8";
            	log.debug("Parsed SMIL video URL: " + mediaUrl + "/playlist.m3u8");
            } else {

				JSONObject jsonMedia = json.getJSONObject(JSON_MEDIA);

				// HLS is used from API level 14
				if (jsonMedia.has(JSON_MEDIA_HLS) && MeterUtil.getOSApiLevel() >= 14) {
					mediaUrl = jsonMedia.getString(JSON_MEDIA_HLS);
					log.debug("Parsed HLS URL: " + mediaUrl);
				 }else {
					mediaUrl = jsonMedia.getString(JSON_MEDIA_URL);

					// Both CDN keys must be present for any rewrite; when they are, med_raw, if
					// present, replaces med_url outright.
					if (jsonMedia.has(JSON_MED_CDN_TAG) && jsonMedia.has(JSON_MED_CDN_SERVERS)) {
						if (jsonMedia.has(JSON_MEDIA_RAW)) {
							mediaUrl = jsonMedia.getString(JSON_MEDIA_RAW);
							log.debug("Parsed RAW URL: " + mediaUrl);
						} else {
							// cdn based url: replace the tag with the first server
							JSONArray cdnServers = jsonMedia.getJSONArray(JSON_MED_CDN_SERVERS);
							if (cdnServers.length() > 0) {
								String cdnTag = jsonMedia.getString(JSON_MED_CDN_TAG);
								String cdnServer = cdnServers.getString(0);
								mediaUrl = mediaUrl.replace("[" + cdnTag + "]", cdnServer);
							}
						}
					}
					log.debug("Parsed constructed URL: " + mediaUrl);
				}
            }
        } catch (JSONException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }
	
	/**
	 * Example: type VIDEO, quality LOW and id abc give /video/low/abc. An unknown type throws
	 * before anything is fetched, and streamId is appended as given, so a null id appends the text
	 * null.
	 */
	private String buildUrl(int type, int quality, String streamId) throws ParseAVException {
		
		StringBuffer sb = new StringBuffer();
		
		switch (type) {
		case Type.AUDIO:
			sb.append("/audio");
			break;
		case Type.VIDEO:
			sb.append("/video");	
			break;
		default:
			throw new ParseAVException("Type not supported");
		}
		
		switch (quality) {
		case Quality.LOW:
			sb.append("/low");
			break;
		default:
			sb.append("/high");			
		}
		
		sb.append("/");
		sb.append(streamId);
		
		log.debug("ParseAV URL: " + sb.toString());
		
		return sb.toString();
				
	}
	
}
