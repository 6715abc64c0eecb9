// Stand-in for iText's com.itextpdf.text.Element (its alignment constant), handing on to OpenPDF.
package com.itextpdf.text;

public interface Element {

    int ALIGN_CENTER = com.lowagie.text.Element.ALIGN_CENTER;
}
