// Stand-in for iText's com.itextpdf.text.Document, handing on to OpenPDF.
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

/**
 * An OpenPDF document that also takes this package's Image. Attach a writer with
 * PdfWriter.getInstance, then open, add and close.
 */
public class Document extends com.lowagie.text.Document {

    public Document(Rectangle pageSize) {
        super(pageSize);
    }

    public boolean add(Image image) throws DocumentException {
        try {
            return add(image.image);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }
}
