package com.sun.image.codec.jpeg;

/**
 * Stand-in for the old JDK's JPEG codec type, which Java 17 no longer has: metadata-extractor
 * 2.4.0-beta-1 names it in an overload of JpegMetadataReader.readMetadata, so the compiler must
 * see it. This program never calls that overload.
 */
public interface JPEGDecodeParam {
}
