/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin.icon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A plug-in's icon, named by an image path that is looked up on the class path when the icon is
 * first painted or measured; a path that finds nothing gives an empty 0x0 icon.
 */
public class PluginIcon implements Icon {

	private final String imagePath;
	private ImageIcon image;
	private boolean loaded;

	public PluginIcon(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	private synchronized ImageIcon image() {
		if (!loaded) {
			loaded = true;
			if (imagePath != null) {
				String path = imagePath.startsWith("/") ? imagePath.substring(1) : imagePath;
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader == null) {
					loader = PluginIcon.class.getClassLoader();
				}
				URL url = loader.getResource(path);
				if (url != null) {
					image = new ImageIcon(url);
				}
			}
		}
		return image;
	}

	public Image getImage() {
		ImageIcon icon = image();
		return icon == null ? null : icon.getImage();
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		ImageIcon icon = image();
		if (icon != null) {
			icon.paintIcon(c, g, x, y);
		}
	}

	@Override
	public int getIconWidth() {
		ImageIcon icon = image();
		return icon == null ? 0 : icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		ImageIcon icon = image();
		return icon == null ? 0 : icon.getIconHeight();
	}
}
