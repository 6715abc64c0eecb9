// Stand-in for iText's com.itextpdf.text.Image, handing on to OpenPDF.
package com.itextpdf.text;

import java.io.IOException;

/**
 * An image (PNG, JPEG, GIF...) read from its encoded bytes, to be added to a Document.
 */
public class Image {

    final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(byte[] imgb) throws DocumentException, IOException {
        try {
            return new Image(com.lowagie.text.Image.getInstance(imgb));
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    /** Draws the image at percent of its pixel size, one pixel being one point at 100. */
    public void scalePercent(float percent) {
        image.scalePercent(percent);
    }

    public void setAlignment(int alignment) {
        image.setAlignment(alignment);
    }
}
