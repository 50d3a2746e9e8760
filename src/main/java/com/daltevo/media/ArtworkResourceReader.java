/*
 * Closeable artwork reader whose open only reads the artwork's URL and returns null, while close
 * does nothing.
 */
package com.daltevo.media;

import java.io.Closeable;
import java.io.IOException;

public class ArtworkResourceReader implements Closeable {

    public static ArtworkResource open(ArtworkResource artwork) {
    	artwork.getUrl();
		return null;
    }

	@Override
	public void close() throws IOException {
	}

}
