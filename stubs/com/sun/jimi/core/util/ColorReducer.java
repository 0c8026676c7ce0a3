// Stand-in for the colour reducer of Sun's Jimi image library, which is not served by any
// registry: the same picture with at most maxColors colours, by a plain octree quantizer.
package com.sun.jimi.core.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.Comparator;

public class ColorReducer {

	// Colours are told apart by their top DEPTH bits per channel.
	static final int DEPTH = 6;

	static class Node {
		Node[] kids;
		long r, g, b;
		int n;
		boolean leaf;
	}

	int maxColors;

	public ColorReducer(int maxColors) {
		this.maxColors = maxColors;
	}

	public Image getColorReducedImage(Image image) {
		PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
			return image;
		}
		int w = pg.getWidth(), h = pg.getHeight();
		int[] pixels = (int[]) pg.getPixels();
		quantize(pixels);
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, w, h, pixels, 0, w);
		return bi;
	}

	// Reduces the colours of the pixels in place; the alpha byte is kept.
	void quantize(int[] pixels) {
		ArrayList<ArrayList<Node>> levels = new ArrayList<ArrayList<Node>>();
		for (int l = 0; l < DEPTH; l++) levels.add(new ArrayList<Node>());
		int leaves = 0;
		Node root = new Node();
		levels.get(0).add(root);
		for (int p : pixels) {
			Node node = root;
			for (int l = 0; ; l++) {
				node.n++;
				node.r += (p >> 16) & 0xff;
				node.g += (p >> 8) & 0xff;
				node.b += p & 0xff;
				if (node.leaf) break;
				if (node.kids == null) node.kids = new Node[8];
				int k = index(p, l);
				if (node.kids[k] == null) {
					node.kids[k] = new Node();
					if (l == DEPTH - 1) {
						node.kids[k].leaf = true;
						leaves++;
					} else levels.get(l + 1).add(node.kids[k]);
				}
				node = node.kids[k];
			}
		}
		// Fold the rarest of the deepest nodes into leaves until few enough colours are left.
		for (int l = DEPTH - 1; l >= 0 && leaves > maxColors; l--) {
			ArrayList<Node> level = levels.get(l);
			level.sort(Comparator.comparingInt(nd -> nd.n));
			for (int i = 0; i < level.size() && leaves > maxColors; i++) {
				Node node = level.get(i);
				for (Node kid : node.kids) if (kid != null) leaves--;
				node.kids = null;
				node.leaf = true;
				leaves++;
			}
		}
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			Node node = root;
			for (int l = 0; !node.leaf; l++) node = node.kids[index(p, l)];
			pixels[i] = (p & 0xff000000) | (int) (node.r / node.n) << 16 | (int) (node.g / node.n) << 8 | (int) (node.b / node.n);
		}
	}

	static int index(int p, int level) {
		int s = 7 - level;
		return ((p >> (16 + s)) & 1) << 2 | ((p >> (8 + s)) & 1) << 1 | ((p >> s) & 1);
	}
}
