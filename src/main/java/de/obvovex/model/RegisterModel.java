/*
 * Mutable holder for the register form's fields, all kept as strings except the terms flag. Each
 * setter stores its value unchanged and each getter returns it, with no checks or conversion, so
 * any string field stays null until its setter runs.
 */
package de.obvovex.model;

/**
 * The register form's values, sent by HttpClientHelper.register.
 */
public class RegisterModel {
	private String salutation;
	private String forename;
	private String surname;
	/**
	 * Kept as text; this class enforces no date format.
	 */
	private String birthDate;
	private String street;
	private String streetNumber;
	private String postCode;
	private String place;
	private String land;
	private String email;
	/**
	 * The password and its confirmation are stored side by side; nothing here compares them.
	 */
	private String password;
	private String confirmPassword;
	/**
	 * A boolean field defaults to false, so terms counts as not accepted until setTerms(true) is
	 * called.
	 */
	private boolean terms;

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getForename() {
		return forename;
	}

	public void setForename(String forename) {
		this.forename = forename;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getLand() {
		return land;
	}

	public void setLand(String land) {
		this.land = land;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	public boolean isTerms() {
		return terms;
	}

	public void setTerms(boolean terms) {
		this.terms = terms;
	}
}
