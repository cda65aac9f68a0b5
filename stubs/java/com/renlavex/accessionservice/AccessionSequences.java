/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.accessionservice;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;
import java.util.function.Predicate;

/**
 * The sequences behind the accession service. The last number handed out for each key is kept in
 * the server's system preferences (scope 2, "0") under "AccessionService.&lt;key&gt;", so it
 * lasts as long as the server and is shared by all sessions; one lock per server makes the
 * read-increment-write atomic.
 */
public final class AccessionSequences {

	/** Preference key prefix of the stored sequence values. */
	public static final String PREFERENCE_PREFIX = "AccessionService.";

	/** The per-server lock object. */
	private static final class Lock {
	}

	private AccessionSequences() {
	}

	/**
	 * Reserves {@code count} ids of the sequence {@code key}: the numbers after the last one
	 * stored, starting no lower than {@code startValue}, formatted by {@code format}; an id that
	 * {@code taken} accepts (when given) is skipped. If formatting fails nothing is stored.
	 */
	public static List<String> next(ExemplarContext exemplarContext, String key, long startValue, int count,
			LongFunction<String> format, Predicate<String> taken) throws Exception {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("No accession sequence key given");
		}
		if (count < 0) {
			throw new IllegalArgumentException("Negative number of ids: " + count);
		}
		DataMgmtServer server = exemplarContext.getDataMgmtServer();
		if (server == null) {
			throw new IllegalStateException("The context has no DataMgmtServer to keep accession sequences");
		}
		Lock lock = server.area(Lock.class, Lock::new);
		synchronized (lock) {
			String prefName = PREFERENCE_PREFIX + key;
			String stored = server.getPreference(prefName);
			long value = stored == null || stored.trim().isEmpty() ? startValue - 1 : Long.parseLong(stored.trim());
			if (value < startValue - 1) {
				value = startValue - 1;
			}
			List<String> ids = new ArrayList<>(count);
			while (ids.size() < count) {
				value++;
				String id = format.apply(value);
				if (taken == null || !taken.test(id)) {
					ids.add(id);
				}
			}
			if (count > 0) {
				server.setPreference(prefName, Long.toString(value));
			}
			return ids;
		}
	}
}
