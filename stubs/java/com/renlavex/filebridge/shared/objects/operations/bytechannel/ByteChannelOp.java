/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.objects.operations.bytechannel;

import java.nio.file.OpenOption;
import java.nio.file.attribute.FileAttribute;
import java.util.Collections;
import java.util.Set;

/**
 * What every byte-channel operation carries: the raw path on the bridge side, the options the
 * channel was opened with and the attributes it was created with.
 */
public abstract class ByteChannelOp {

	private String rawPath;
	private Set<? extends OpenOption> openOptions = Collections.emptySet();
	private FileAttribute<?>[] attributes = new FileAttribute<?>[0];

	public String getRawPath() {
		return rawPath;
	}

	public void setRawPath(String rawPath) {
		this.rawPath = rawPath;
	}

	public Set<? extends OpenOption> getOpenOptions() {
		return openOptions;
	}

	public void setOpenOptions(Set<? extends OpenOption> openOptions) {
		this.openOptions = openOptions == null ? Collections.emptySet() : openOptions;
	}

	public FileAttribute<?>[] getAttributes() {
		return attributes;
	}

	public void setAttributes(FileAttribute<?>[] attributes) {
		this.attributes = attributes == null ? new FileAttribute<?>[0] : attributes;
	}
}
