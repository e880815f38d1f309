package de.obvovex.model;

import org.json.JSONObject;

/**
 * One cast entry of a film ("casts": name and role).
 */
public class Cast {
	private String name;
	private String role;

	public Cast(JSONObject json) {
		// optString gives "" for a missing key, so toHTML never prints "null".
		name = json.optString("name");
		role = json.optString("role");
	}

	public String toHTML() {
		return "<b>" + name + "</b> " + role + "<br>";
	}
}
