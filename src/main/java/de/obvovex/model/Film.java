package de.obvovex.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One film as the film service sends it (a "Movie" object). The JSON is kept as it is; the local
 * paths are written into it, so getJson() carries them into the database and back.
 */
public class Film {
	/**
	 * Keys of the local copies' paths, written into the film JSON itself, so they must not clash
	 * with the service's own keys.
	 */
	private static final String LOCAL_FINGER_PATH = "local_finger_path";
	private static final String LOCAL_SUBTITLES_PATH = "local_subtitles_path";
	private static final String LOCAL_MEDIA_PATH = "local_media_path";

	private JSONObject json;
	private long savedTime;

	public Film(JSONObject json) {
		this(json, 0);
	}

	/**
	 * savedTime is kept as given; the one-argument constructor passes 0.
	 */
	public Film(JSONObject json, long savedTime) {
		this.json = json;
		this.savedTime = savedTime;
	}

	/**
	 * This is the same object the local path setters write into, not a copy.
	 */
	public JSONObject getJson() {
		return json;
	}

	public long getSavedTime() {
		return savedTime;
	}

	public String getId() {
		return json.optString("id");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getoTitle() {
		return json.optString("o_title");
	}

	public String getBrief() {
		return json.optString("brief");
	}

	public String getSynopsis() {
		return json.optString("synopsis");
	}

	public String getPictureUrl() {
		return json.optString("picture_url");
	}

	public String getAudioUrl() {
		return json.optString("audio_url");
	}

	/** "" when the film has no subtitles. */
	public String getSubtitleUrl() {
		return json.optString("subtitle_url");
	}

	public String getFingerPrintUrl() {
		return json.optString("fingerprint_url");
	}

	/** e.g. "Ab 12" */
	public String getFsk() {
		return json.optString("fsk");
	}

	/** Minutes. */
	public String getDuration() {
		return json.optString("duration");
	}

	/** "dd.MM.yyyy" */
	public String getAirDate() {
		return json.optString("air_date");
	}

	/** The air date, or null when it does not parse. */
	public Date getDateOfAir() {
		try {
			// A new format is made for each call, using the default time zone, so the Date is
			// local midnight. A missing air date ("") fails to parse as well and gives null.
			return new SimpleDateFormat("dd.MM.yyyy").parse(getAirDate());
		} catch (ParseException e) {
			Log.w("Film", "Bad air date: " + getAirDate());
			return null;
		}
	}

	/** Country codes; null when the JSON has no "countries". */
	public ArrayList<String> getCountriesList() {
		// Returns null rather than an empty list, so callers can tell a missing "countries" from
		// an empty one.
		JSONArray array = json.optJSONArray("countries");
		if (array == null) {
			return null;
		}
		ArrayList<String> countries = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			countries.add(array.optString(i));
		}
		return countries;
	}

	/**
	 * Unlike getCountriesList, this gives an empty list when "casts" is missing.
	 */
	public ArrayList<Cast> getCastsList() {
		ArrayList<Cast> casts = new ArrayList<Cast>();
		JSONArray array = json.optJSONArray("casts");
		for (int i = 0; array != null && i < array.length(); i++) {
			// Every entry must be an object: optJSONObject gives null otherwise, and Cast(null)
			// throws NullPointerException.
			casts.add(new Cast(array.optJSONObject(i)));
		}
		return casts;
	}

	public ArrayList<Staff> getStaffsList() {
		ArrayList<Staff> staffs = new ArrayList<Staff>();
		JSONArray array = json.optJSONArray("staffs");
		for (int i = 0; array != null && i < array.length(); i++) {
			staffs.add(new Staff(array.optJSONObject(i)));
		}
		return staffs;
	}

	/** Size of the audio file in bytes. */
	public int getAudioFileInfo() {
		// optInt gives 0 when the key is missing or not a number.
		return json.optInt("audio_file_size");
	}

	/** Size of the subtitle file in bytes. */
	public int getSubTitleFileInfo() {
		return json.optInt("subtitle_file_size");
	}

	/**
	 * Each local path getter gives "" until its setter has run.
	 */
	public String getLocalFingerPath() {
		return json.optString(LOCAL_FINGER_PATH);
	}

	public void setLocalFingerPath(String path) {
		putLocal(LOCAL_FINGER_PATH, path);
	}

	public String getLocalSubtitlesPath() {
		return json.optString(LOCAL_SUBTITLES_PATH);
	}

	public void setLocalSubtitlesPath(String path) {
		putLocal(LOCAL_SUBTITLES_PATH, path);
	}

	public String getLocalMediaPath() {
		return json.optString(LOCAL_MEDIA_PATH);
	}

	public void setLocalMediaPath(String path) {
		putLocal(LOCAL_MEDIA_PATH, path);
	}

	/**
	 * A null path removes the key, so its getter gives "" again.
	 */
	private void putLocal(String key, String path) {
		try {
			json.put(key, path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
