// Stand-in for the writer of Sun's Jimi image library, which is not served by any registry:
// writes through ImageIO in the format named by the path's extension.
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JimiWriter {

	Image source;
	JPGOptions options = new JPGOptions();

	public void setSource(Image image) {
		source = image;
	}

	public void setOptions(JPGOptions options) {
		this.options = options;
	}

	// jpg/jpeg (at the options' quality), png, gif or bmp; any other extension finds no writer and throws.
	public void putImage(String path) throws IOException {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("jpg")) ext = "jpeg";
		ImageWriter writer = ImageIO.getImageWritersByFormatName(ext).next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (ext.equals("jpeg")) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(options.getQuality() / 100f);
		}
		BufferedImage bi = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_RGB);
		bi.getGraphics().drawImage(source, 0, 0, null);
		try (OutputStream os = new FileOutputStream(path); ImageOutputStream out = ImageIO.createImageOutputStream(os)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(bi, null, null), param);
		} finally {
			writer.dispose();
		}
	}
}
