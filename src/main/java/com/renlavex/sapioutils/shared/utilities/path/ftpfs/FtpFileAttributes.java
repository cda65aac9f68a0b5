package com.renlavex.sapioutils.shared.utilities.path.ftpfs;

import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpFileEntry;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.principals.DummyGroupPrincipal;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.principals.DummyUserPrincipal;

import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.Set;

/**
 * The attributes of an FTP entry. FTP listings give one time stamp, so the last-access and
 * creation times are the last-modified time (the epoch when the server gave none); owner and
 * group are not mapped to principals.
 */
final class FtpFileAttributes implements PosixFileAttributes
{

	private final FtpFileEntry entry;

	FtpFileAttributes(FtpFileEntry entry)
	{
		this.entry = entry;
	}

	@Override
	public FileTime lastModifiedTime()
	{
		return FileTime.fromMillis(Math.max(0, entry.getLastModifiedMillis()));
	}

	@Override
	public FileTime lastAccessTime()
	{
		return lastModifiedTime();
	}

	@Override
	public FileTime creationTime()
	{
		return lastModifiedTime();
	}

	@Override
	public boolean isRegularFile()
	{
		return entry.getType() == FtpFileEntry.Type.FILE;
	}

	@Override
	public boolean isDirectory()
	{
		return entry.isDirectory();
	}

	@Override
	public boolean isSymbolicLink()
	{
		return entry.getType() == FtpFileEntry.Type.SYMBOLIC_LINK;
	}

	@Override
	public boolean isOther()
	{
		return entry.getType() == FtpFileEntry.Type.OTHER;
	}

	@Override
	public long size()
	{
		return entry.getSize();
	}

	@Override
	public Object fileKey()
	{
		return null;
	}

	@Override
	public UserPrincipal owner()
	{
		return new DummyUserPrincipal();
	}

	@Override
	public GroupPrincipal group()
	{
		return new DummyGroupPrincipal();
	}

	@Override
	public Set<PosixFilePermission> permissions()
	{
		Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
		if (entry.getPermissions() != null)
		{
			permissions.addAll(entry.getPermissions());
		}
		return permissions;
	}
}
