// Stand-in for the Octree colour quantizer that ABWobbleSaver calls, whose source is not part
// of the project and not served by any registry: quantizes through the Jimi stand-in's
// ColorReducer, which is an octree quantizer.
import com.sun.jimi.core.util.ColorReducer;
import java.awt.image.BufferedImage;

public class Octree {

	// Reduces the 0xRRGGBB pixels in place to at most maxColors colours (the top byte is kept).
	public int[] quantize(int[] pixels, int width, int maxColors) {
		int height = pixels.length / width;
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, width, height, pixels, 0, width);
		BufferedImage reduced = (BufferedImage) new ColorReducer(maxColors).getColorReducedImage(bi);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (pixels[i] & 0xff000000) | (reduced.getRGB(i % width, i / width) & 0xffffff);
		return pixels;
	}
}
