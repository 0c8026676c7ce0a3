// Stand-in for Sun's Jimi image library (com.sun.jimi.core), which is not served by any
// registry: reads pictures through ImageIO and hands out writers.
package com.sun.jimi.core;

import java.awt.Image;
import java.io.File;
import javax.imageio.ImageIO;

public class Jimi {

	// The picture fully loaded, or null when the file is missing or unreadable.
	public static Image getImage(String path) {
		try {
			return ImageIO.read(new File(path));
		} catch (Throwable e) {
			return null;
		}
	}

	// The flag (16 in the callers) changes nothing here.
	public static Image getImage(String path, int flags) {
		return getImage(path);
	}

	public static JimiWriter createJimiWriter(String path) {
		return new JimiWriter();
	}
}
