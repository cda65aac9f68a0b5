/*
 * Combines a sample ID accessor with natural ordering against type X.
 */
package com.renlavex.sapioutils.shared.utilities.sampleidcompare;

public interface SampleIdComparable<X> extends Comparable<X> {
	public String getSampleId();
}
