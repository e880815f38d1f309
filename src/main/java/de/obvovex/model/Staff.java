package de.obvovex.model;

import org.json.JSONObject;

/**
 * One staff entry of a film ("staffs": function and name); the name may hold CRLF line breaks.
 */
public class Staff {
	private String function;
	private String name;

	public Staff(JSONObject json) {
		function = json.optString("function");
		name = json.optString("name");
	}

	public String toHTML() {
		// CRLF breaks in the name are not turned into <br>, so HTML renders them as spaces.
		return "<b>" + function + "</b> " + name + "<br>";
	}
}
