package com.renlavex.sapioutils.shared.utilities.recpairs;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

/**
 * The master Sample class that handles all the common functions of needing to aliquot,
 * plate a sample.
 *
 */
public interface Sample extends RecMapPair, CanAliquot<Sample>, IsPlateable, IsSample {
}
