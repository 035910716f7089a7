/*
 * Turns a feed, radio or search reply into a flat list of Audio, Category, Video and WebSite
 * items. parseJSON fetches the text for a root path, choosing the endpoint from the shape of the
 * root, while setJSONData takes text the caller already holds. Both then fill listItems, which is
 * only filled while it is empty, so one instance parses once. Two reply shapes are handled: a
 * top-level array of radio categories, each with an audio array, and an object whose sub_items
 * holds audio, categories, videos and websites. The array shape is tried first, with the object
 * shape as the fallback, and radio roots force group 1, which limits the result to audio and
 * categories.
 */
package au.net.jalrimex.data.freezone;

import android.util.Log;

import au.net.jalrimex.data.freezone.datasource.DataSource;
import au.net.jalrimex.data.freezone.datasource.IDataSource;
import au.net.jalrimex.data.freezone.object.Audio;
import au.net.jalrimex.data.freezone.object.Category;
import au.net.jalrimex.data.freezone.object.ListItem;
import au.net.jalrimex.data.freezone.object.Video;
import au.net.jalrimex.data.freezone.object.WebSite;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJSON {
	
	private static final Logger log = LoggerFactory.getLogger(ParseJSON.class);
	
	private static final String JSON_WEBSITES = "websites";
	private static final String JSON_CATEGORIES = "categories";
	private static final String JSON_VIDEOS = "videos";
	private static final String JSON_AUDIOSTREAMS = "audio";
	private static final String JSON_SUB_ITEMS = "sub_items";
	
	private String jsonData = "";
	/**
	 * Filled across the fetch steps in order: audio, then categories, then videos and websites.
	 */
	private List<ListItem> listItems; 
	/**
	 * Group 1 skips videos and websites. Each parse call sets this value, and radio roots then
	 * overwrite it with 1.
	 */
	private int activityGroup;
	/**
	 * Category alias used to filter array-shaped radio replies; the value all keeps every
	 * category. It stays on the instance until another radio root changes it.
	 */
	private String radioCategory = "all"; 
	
	
	/**
	 * Leaves parsing to a later setJSONData or parseJSON call.
	 */
	public ParseJSON() {
		listItems = new ArrayList<ListItem>();
	}

	public ParseJSON(String root, int activityGroup) throws JSONException, IOException {
		listItems = new ArrayList<ListItem>();
		parseJSON(root, activityGroup);
	}
	
	
	public List<ListItem> getListItems() {
		return listItems;
	}
	
	
	/**
	 * The search test runs first, so a search root is never treated as radio even if it contains
	 * /radio/. Radio roots ignore the given path and fetch the station list from the feed
	 * endpoint.
	 */
	private void getData(String root) throws IOException {
		IDataSource ds = new DataSource();
		Log.i("MediaApp", "root string parseJSON: " + root);
		try {
			
			if(root.contains("?fld-search=")){
				// this is a search
				 this.jsonData = ds.getJSONData(root, "/async/content/search"); 
			}else if(readRadioRoot(root)) {
				this.jsonData = ds.getJSONData("/freezone-radio-stations", "/async/content/feed"); 
			}else {
				this.jsonData = ds.getJSONData(root);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		Log.i("MediaApp", "getData, jsonData: " + jsonData);
	}
	
	/**
	 * A radio root is read as the audio stream group (1), filtered by the category at its end.
	 */
	private boolean readRadioRoot(String root) {
		if(!root.contains("/radio/")) {
			return false;
		}
		// radio category
		if(root.equals("/freezone/music/radio/all")){
			radioCategory = "all";
		}else{
			// Takes everything after the last /radio/; for example, /freezone/music/radio/jazz
			// gives jazz.
			radioCategory = root.substring(root.lastIndexOf("/radio/") + "/radio/".length());
		}
		Log.i("MediaApp", "radioCategory: " + radioCategory); 
		// This overwrites the group that parseJSON or setJSONData stored just before calling here.
		activityGroup = 1;
		return true;
	}
	
	/**
	 * The group must be stored before getData, because a radio root replaces it there. A null or
	 * empty reply adds nothing, and search replies are read only as a flat array of videos.
	 */
	public void parseJSON(String root, int activityGroup, boolean search) throws IOException, JSONException {
		this.activityGroup = activityGroup;
		getData(root);
		if (jsonData != null && !jsonData.equals("")) {
			if (search) {
				parseSearchDataFromJSONString();
			} else {
				parseDataFromJSONString();
			}
		}
	}
	
	public void parseJSON(String root, int activityGroup) throws IOException, JSONException {
		parseJSON(root, activityGroup, false);
	}
	
	/**
	 * Parses the given data of root without fetching, always as a non-search feed.
	 */
	public void setJSONData(String jsonData, int activityGroup, String root) throws JSONException {
		this.activityGroup = activityGroup;
		// Called only for its effect on radioCategory and activityGroup; nothing is fetched on
		// this path.
		readRadioRoot(root);
		this.jsonData = jsonData;
		Log.i("MediaApp", "jsonData SET");
		parseDataFromJSONString();
	}
	
	private void parseSearchDataFromJSONString() throws JSONException {
		// Does nothing when items already exist, so a second call on the same instance adds
		// nothing.
		if (listItems.size() == 0) {
			fetchSearchVideos();
		}
	}
	
	private void parseDataFromJSONString() throws JSONException {
		if (listItems.size() == 0) {
			fetchAudioStreams();
			fetchCategories();
			// group 1 is the audio stream group
			if (activityGroup != 1) {
				fetchVideos();
				fetchWebsites();
			}
		}
		
	}
	
	public String getJSONData() {
		return this.jsonData;
	}
	
	/**
	 * optString fills absent fields with empty strings, so every category object becomes an item.
	 */
	private Category convertJSONCatToCatalog(JSONObject cat) throws JSONException {
		Category category = new Category();
		category.setId(cat.optString("cat_id"));
		category.setTitle(cat.optString("cat_title"));
		category.setDesc(cat.optString("cat_description"));
		category.setThumbLink(cat.optString("cat_thumb"));
		category.setLink(cat.optString("cat_link"));
		return category;
	}
	/**
	 * Search results use plain id and title keys; an entry lacking either gives null, which the
	 * caller drops.
	 */
	private Video convertJSONSearchVidToVideo(JSONObject vid) throws JSONException {
		Video video = null;
		if(vid.has("id") && vid.has("title")) {
			video = new Video();
			video.setId(vid.optString("id"));
			video.setTitle(vid.optString("title"));
			video.setDesc(vid.optString("description"));
			video.setThumbLink(vid.optString("thumb"));
		}
		return video;
		
		
	}
	
	/**
	 * Feed videos need vid_id and vid_title; a missing description or thumb becomes an empty
	 * string.
	 */
	private Video convertJSONVidToVideo(JSONObject vid) throws JSONException {
		Video video = null;
		
		if (vid.has("vid_id") && vid.has("vid_title")) {
			video = new Video();
			video.setId(vid.optString("vid_id"));
			video.setTitle(vid.optString("vid_title"));
			video.setDesc(vid.optString("vid_description"));
			video.setThumbLink(vid.optString("vid_thumb"));
		}
		return video;
		
		
	}
	/**
	 * Parse failures in both shapes are logged and end with no categories added. Only an error
	 * while reading the categories array itself is rethrown.
	 */
	private void fetchCategories() throws JSONException {

		JSONObject jsonSubitems = null;

		boolean failed = false;

		try {
			// pick from the audio category from new feed (aud items as props of audio cat)
			JSONArray json = new JSONArray(jsonData);
			Log.i("MediaApp", "((JSONObject)json.get(0)).toString(): " + ((JSONObject)json.get(0)).toString());
			Log.i("MediaApp", "((JSONArray)((JSONObject)json.get(0)).get(\"audio\")).toString(): " + ((JSONArray)((JSONObject)json.get(0)).get("audio")).toString());
			Log.i("MediaApp", "Stream Protocol: " + json.getJSONObject(0).getJSONArray("audio").getJSONObject(0).getString("aud_stream_protocol"));
			JSONArray subItemsArray = new JSONArray();
			for(int i = 0; i < json.length(); i++){
				subItemsArray.put(json.getJSONObject(0).getJSONArray("audio").getJSONObject(i));
			}
			// The object built here holds only audio, so the categories lookup below finds nothing
			// for array-shaped replies. Categories therefore come from the object shape's
			// sub_items.
			jsonSubitems = new JSONObject();
			jsonSubitems.put("audio", subItemsArray);
			Log.i("MediaApp", "new jsonSubitems: " + jsonSubitems.toString());
		}catch (JSONException e) {
			failed = true;
			log.error("Sub-items null, there may be an error", e);
		}

		if(failed){
			try {
				// pick from the old feed (node->sub_items)
				JSONObject json = new JSONObject(jsonData);
				if(!json.isNull(JSON_SUB_ITEMS)){
					jsonSubitems = json.getJSONObject(JSON_SUB_ITEMS);
				}else{
					jsonSubitems = json.getJSONObject(JSON_SUB_ITEMS);
				}
				Log.i("MediaApp", "old jsonSubitems: " + jsonSubitems.toString());
			}catch (JSONException e) {
				log.error("Sub-items null, there may be an error", e);
			}
		}

		JSONArray subcats = null;

		try {
			if (jsonSubitems != null && !jsonSubitems.isNull(JSON_CATEGORIES)) {
				subcats = jsonSubitems.getJSONArray(JSON_CATEGORIES);
				log.debug("Total categories: " + subcats.length());
				for(int i = 0; i < subcats.length() ;i++) {
					JSONObject cat = subcats.getJSONObject(i);
					listItems.add(convertJSONCatToCatalog(cat));
				}
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
	
	private void fetchSearchVideos() throws JSONException {
		try {
			// A search reply must be a top-level array; otherwise the JSONException propagates out
			// of parseJSON.
			JSONArray jsonSearchArray = new JSONArray(jsonData);
			log.debug("Result of jsonSearchArray: " + jsonSearchArray.toString());
			log.debug("Total search results: " + jsonSearchArray.length());
			for(int i = 0; i < jsonSearchArray.length() ; i++) {
				JSONObject vid = jsonSearchArray.getJSONObject(i);
				Video video = convertJSONSearchVidToVideo(vid);
				if (video != null) {
					listItems.add(video);
				}
			}
		} catch (JSONException e) {
			log.error("fetchSearchVideos: " +e.getMessage(), e);
			throw e;
		}
	}
	
	
	private void fetchVideos() throws JSONException {
		try {
			JSONObject json = new JSONObject(jsonData);
			// Requires an object reply with sub_items, so an array-shaped reply for any group
			// other than 1 makes this throw.
			JSONObject jsonSubitems = json.getJSONObject(JSON_SUB_ITEMS);
			if (!jsonSubitems.isNull(JSON_VIDEOS)) {
				JSONArray subcats = jsonSubitems.getJSONArray(JSON_VIDEOS);
				log.debug("Total videos: " + subcats.length());
				for(int i = 0; i < subcats.length() ; i++) {
					JSONObject vid = subcats.getJSONObject(i);
					Video video = convertJSONVidToVideo(vid);
					if (video != null) {
						listItems.add(video);
					}
				}
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		
	}
	
private void fetchWebsites() throws JSONException {
		
		try {
			JSONObject json = new JSONObject(jsonData);
			// Has the same requirement as fetchVideos: an object reply with sub_items, or the
			// exception propagates.
			JSONObject jsonSubitems = json.getJSONObject(JSON_SUB_ITEMS);
			if (!jsonSubitems.isNull(JSON_WEBSITES)) {
				JSONArray subcats = jsonSubitems.getJSONArray(JSON_WEBSITES);
				log.debug("Total websites: " + subcats.length());
				for(int i = 0; i < subcats.length() ;i++) {
					JSONObject web = subcats.getJSONObject(i);
					WebSite website = convertJSONWebToWebsite(web);
					if (website != null) {
						listItems.add(website);
					}
				}
			}
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		
	}
	
	private WebSite convertJSONWebToWebsite(JSONObject web) throws JSONException {
		WebSite website = null;
		// A site needs an id, a title and a URL; entries missing any of these are skipped.
		if (web.has("site_id") && web.has("site_title") && web.has("site_url")) {
			website = new WebSite();
			website.setId(web.optString("site_id"));
			website.setTitle(web.optString("site_title"));
			website.setDesc(web.optString("site_description"));
			website.setThumbLink(web.optString("site_thumb"));
			website.setLink(web.optString("site_url"));
		}
		
		return website;
	}

	/**
	 * An array reply is filtered and converted inside one try block. A missing cat_alias, audio or
	 * aud_stream_protocol key aborts the filtering before anything is added, and the object shape
	 * is then read instead, where errors are rethrown.
	 */
	private void fetchAudioStreams() throws JSONException {

		JSONObject jsonSubitems = null;

		boolean failed = false;

		try {
			// pick from the audio category from new feed (aud items as props of audio cat)
			Log.i("MediaApp", "Fetch audio streams, jsonData: " + jsonData);
			JSONArray json = new JSONArray(jsonData);
			Log.i("MediaApp", "jsonArray to string: " + json.toString());

			if(json.length() > 0){
				Log.i("MediaApp", "json.getJSONObject(0).toString(): " + json.getJSONObject(0).toString());
			}

			Log.i("MediaApp", "json.length()" + json.length());

			// keep only http streams of the selected radio category (or of all categories)
			JSONArray subItemsArray = new JSONArray();
			// Example: with radioCategory jazz, a category whose cat_alias is jazz and which holds
			// one http and one rtsp entry contributes only the http entry, and other categories
			// contribute nothing. With all, the http entries of every category are kept.
			for(int i = 0; i < json.length(); i++){
				JSONArray categoryItems = json.getJSONObject(i).getJSONArray("audio");
				Log.i("MediaApp", "category alias: " + json.getJSONObject(i).getString("cat_alias"));
				if(json.getJSONObject(i).getString("cat_alias").equals(radioCategory) || radioCategory.equals("all")){
					for(int j = 0; j < categoryItems.length(); j++) {
						if(categoryItems.getJSONObject(j).getString("aud_stream_protocol").equals("http")){
							subItemsArray.put(categoryItems.getJSONObject(j));
						}else{
							Log.i("MediaApp", "skipped " + categoryItems.getJSONObject(j).toString());
						}

					}
				}
			}
			jsonSubitems = new JSONObject();
			jsonSubitems.put("audio", subItemsArray);
			Log.i("MediaApp", "new audio jsonSubitems: " + jsonSubitems.toString());
			log.debug("Total audio streams: " + subItemsArray.length());
			for(int i = 0; i < subItemsArray.length() ;i++) {
				JSONObject aud = subItemsArray.getJSONObject(i);
				Audio audio= convertJSONAudToAudio(aud);
				if (audio != null) {
					listItems.add(audio);
				}
			}
		}catch (JSONException e) {
			failed = true;
			log.error("fetchAudioStreams: Sub-items null, there may be an error", e);
		}

		if(failed){
			try {
				// pick from the audio category from old feed (node->sub_items->audio)
				JSONObject json = new JSONObject(jsonData);
				// getJSONObject throws when sub_items is absent, so a reply in neither shape ends
				// the whole parse with an exception.
				jsonSubitems = json.getJSONObject(JSON_SUB_ITEMS);
				if (jsonSubitems != null && jsonSubitems.length() > 0 && !jsonSubitems.isNull("audio")) {
					JSONArray subcats = jsonSubitems.getJSONArray("audio");
					log.debug("Total audio streams: " + subcats.length());
					for(int i = 0; i < subcats.length() ;i++) {
						JSONObject aud = subcats.getJSONObject(i);
						Audio audio= convertJSONAudToAudio(aud);
						if (audio != null) {
							listItems.add(audio);
						}
					}
				}
			} catch (JSONException e) {
				log.error(e.getMessage(), e);
				throw e;
			}
		}
	}
	
	/**
	 * Streams need aud_id and aud_title; the other fields default to empty strings.
	 */
	private Audio convertJSONAudToAudio(JSONObject aud) throws JSONException {
		Audio audio = null;
		if (aud.has("aud_id") && aud.has("aud_title")) {
			audio = new Audio();
			audio.setId(aud.optString("aud_id"));
			audio.setTitle(aud.optString("aud_title"));
			audio.setDesc(aud.optString("aud_description"));
			audio.setThumbLink(aud.optString("aud_thumb"));
		}
		return audio;
	}
	
	

}
