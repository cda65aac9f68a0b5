/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.user;

import java.io.Serializable;

/** The account details of a user. */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String username;
	private String firstName;
	private String lastName;
	private String emailAddress;

	public UserInfo(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public String toString() {
		return "UserInfo[" + username + "]";
	}
}
