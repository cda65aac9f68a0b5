/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.accessionservice.configmanager;

import com.renlavex.accessionservice.AccessionSequences;
import com.renlavex.accessionservice.operators.definitions.AccessionOperatorGlobal;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.util.Collections;
import java.util.List;

/**
 * Ids for a field of a data type, formatted by that field's accession configuration. The
 * configuration is read from the server's system preferences (scope 2, "0"):
 * "AccessionConfig.&lt;type&gt;.&lt;field&gt;.Prefix", ".Suffix", ".NumberOfDigits" and
 * ".StartValue" (defaults: no prefix or suffix, 6 digits, starting at 1). Ids already held by the
 * field in a record of the type are skipped.
 */
public final class AccessioningWithConfigManager {

	/** Preference key prefix of the configuration. */
	public static final String CONFIG_PREFIX = "AccessionConfig.";

	private AccessioningWithConfigManager() {
	}

	public static List<String> getAccessionList(ExemplarContext exemplarContext, String dataTypeName, String dataFieldName,
			int numberOfIds) throws Exception {
		User user = exemplarContext.getUser();
		DataRecordManager records = exemplarContext.getDataRecordManager();
		DataMgmtServer server = exemplarContext.getDataMgmtServer();
		String base = CONFIG_PREFIX + dataTypeName + "." + dataFieldName + ".";
		String prefix = setting(server, base + "Prefix", "");
		String suffix = setting(server, base + "Suffix", "");
		int digits = Integer.parseInt(setting(server, base + "NumberOfDigits", "6"));
		long start = Long.parseLong(setting(server, base + "StartValue", "1"));
		AccessionOperatorGlobal operator = new AccessionOperatorGlobal(prefix, suffix, digits, start);
		return AccessionSequences.next(exemplarContext, "Config." + dataTypeName + "." + dataFieldName, start, numberOfIds,
				operator::format, id -> {
					try {
						return !records.queryDataRecords(dataTypeName, dataFieldName, Collections.singletonList(id), user)
								.isEmpty();
					} catch (Exception e) {
						throw new IllegalStateException("Failed to look up " + dataTypeName + "." + dataFieldName + " = " + id, e);
					}
				});
	}

	private static String setting(DataMgmtServer server, String key, String defaultValue) {
		String value = server.getPreference(key);
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}
}
