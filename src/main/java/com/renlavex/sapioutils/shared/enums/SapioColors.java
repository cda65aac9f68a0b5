package com.renlavex.sapioutils.shared.enums;

import java.awt.Color;

/**
 * Colors used in generated documents such as the PDF header.
 */
public enum SapioColors {
	MENU_BLUE(31, 78, 121),
	LIGHT_GREY(230, 230, 230),
	DARK_GREY(128, 128, 128);

	private final Color color;

	private SapioColors(int red, int green, int blue) {
		this.color = new Color(red, green, blue);
	}

	public Color getColor() {
		return this.color;
	}
}
