// Stand-in for the JPEG options of Sun's Jimi image library, which is not served by any
// registry: holds the quality the writer uses.
package com.sun.jimi.core.options;

public class JPGOptions {

	int quality = 75;

	// 0 (smallest file) to 100 (best picture).
	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getQuality() {
		return quality;
	}
}
