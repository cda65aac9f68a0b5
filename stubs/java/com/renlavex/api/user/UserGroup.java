/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.user;

import java.io.Serializable;

/** A group of users. */
public class UserGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String groupName;

	public UserGroup(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UserGroup && groupName.equals(((UserGroup) obj).groupName);
	}

	@Override
	public int hashCode() {
		return groupName.hashCode();
	}

	@Override
	public String toString() {
		return "UserGroup[" + groupName + "]";
	}
}
