package com.renlavex.sapioutils.shared.utilities;

import java.util.Map;

/**
 * DataRecord key generator
 */
public interface RecKeyGen<K> extends MapKeyGen<K,Map<String,Object>> {


}
