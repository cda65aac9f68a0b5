/*
 * Stateless UserPrincipal with no stored name.
 */
package com.renlavex.sapioutils.shared.utilities.path.ftpfs.principals;

import java.nio.file.attribute.UserPrincipal;

public final class DummyUserPrincipal implements UserPrincipal
{

	@Override
	public String getName()
	{
		// getName yields null for every instance.
		return null;
	}
}
