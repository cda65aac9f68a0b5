/*
 * Stateless GroupPrincipal with no stored name.
 */
package com.renlavex.sapioutils.shared.utilities.path.ftpfs.principals;

import java.nio.file.attribute.GroupPrincipal;

public final class DummyGroupPrincipal implements GroupPrincipal
{

	@Override
	public String getName()
	{
		// getName yields null for every instance.
		return null;
	}
}
