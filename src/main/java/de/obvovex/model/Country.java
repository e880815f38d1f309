/*
 * Plain holder of one country's name, code and dial code, filled through setters; Serializable so
 * SelectCountryActivity can receive a list of them in an Intent extra.
 */
package de.obvovex.model;

import java.io.Serializable;

/**
 * A country of the register screen's list (res/raw/countries.json).
 */
public class Country implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String code;
	private String dialCode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDialCode(String dialCode) {
		this.dialCode = dialCode;
	}
}
