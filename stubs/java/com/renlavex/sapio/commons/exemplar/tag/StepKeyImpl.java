/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A step key made of a regex and its textual permutations. With no permutations the regex
 * source is the only one.
 */
public class StepKeyImpl implements StepKey {

	private final Pattern regex;
	private final List<String> permutations = new ArrayList<>();

	public StepKeyImpl(Pattern regex) {
		this(regex, new String[0]);
	}

	public StepKeyImpl(Pattern regex, String... permutation) {
		this.regex = regex;
		if (permutation != null && permutation.length > 0) {
			permutations.addAll(Arrays.asList(permutation));
		} else if (regex != null) {
			permutations.add(regex.pattern());
		}
	}

	@Override
	public Pattern getRegex() {
		return regex;
	}

	@Override
	public List<String> getPermutations() {
		return permutations;
	}

	/**
	 * Whole-string match of the regex; blank or null values never match.
	 */
	public boolean matches(String value) {
		return regex != null && value != null && !value.trim().isEmpty() && regex.matcher(value).matches();
	}
}
