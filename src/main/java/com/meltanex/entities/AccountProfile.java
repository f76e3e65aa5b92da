/*
 * Holds one account's login, password, vendor and endpoint, an id derived from those three
 * identifying values, and a label that falls back to "vendor / login" when no display name is
 * given.
 */
package com.meltanex.entities;

import com.meltanex.tools.ZASToolkit;

import java.io.Serializable;

/**
 * Profil konta. Jeżeli nie podano nazwy wyświetlanej, etykieta tworzona jest
 * automatycznie: Dostawca / Login.
 */
public class AccountProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String login;

	private String password;

	private String vendor;

	private String endpoint;

	private String displayName;

	/**
	 * @param displayName
	 *            If blank, the label is computed from vendor and login.
	 */
	public AccountProfile(String login, String password, String vendor, String endpoint, String displayName) {
		this.login = login;
		this.password = password;
		this.vendor = vendor;
		this.endpoint = endpoint;
		this.displayName = displayName;
		
		// The id is the MD5 of login, vendor and endpoint concatenated with no separator. It is
		// fixed at construction, so setDisplayName does not change it.
		this.id = computeId(login, vendor, endpoint);
	}
	
	public static String computeId(String login, String vendor, String endpoint) {
		return ZASToolkit.MD5(login + vendor + endpoint);
	}

	public String getId() {
		return id;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getVendor() {
		return vendor;
	}

	public String getEndpoint() {
		return endpoint;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Example: displayName "  " with vendor "X" and login "jan" gives "X / jan"; a null
	 * displayName gives the same label.
	 */
	public String getLabel(){
		if (this.displayName == null || this.displayName.trim().equals("")){
			return this.vendor + " / " + this.login;
		} else {
			return this.displayName;
		}
	}

	
}
