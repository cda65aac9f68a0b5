package com.renlavex.sapioutils.shared.utilities.path.ftpfs.io;

import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * One file or directory as an FTP server lists it.
 */
public final class FtpFileEntry
{

	public enum Type
	{
		FILE, DIRECTORY, SYMBOLIC_LINK, OTHER
	}

	private final String name;
	private final Type type;
	private final long size;
	private final long lastModifiedMillis;
	private final Set<PosixFilePermission> permissions;

	/**
	 * @param lastModifiedMillis the time of last change, or -1 when the server gave none
	 * @param permissions the permissions the server listed, or null when it listed none
	 */
	public FtpFileEntry(String name, Type type, long size, long lastModifiedMillis, Set<PosixFilePermission> permissions)
	{
		this.name = name;
		this.type = type;
		this.size = size;
		this.lastModifiedMillis = lastModifiedMillis;
		this.permissions = permissions == null ? null : Collections.unmodifiableSet(
				permissions.isEmpty() ? EnumSet.noneOf(PosixFilePermission.class) : EnumSet.copyOf(permissions));
	}

	public String getName()
	{
		return name;
	}

	public Type getType()
	{
		return type;
	}

	public boolean isDirectory()
	{
		return type == Type.DIRECTORY;
	}

	public long getSize()
	{
		return size;
	}

	public long getLastModifiedMillis()
	{
		return lastModifiedMillis;
	}

	public Set<PosixFilePermission> getPermissions()
	{
		return permissions;
	}

	@Override
	public String toString()
	{
		return name + " (" + type + ", " + size + " bytes)";
	}
}
