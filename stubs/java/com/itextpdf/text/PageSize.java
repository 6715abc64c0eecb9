// Stand-in for iText's com.itextpdf.text.PageSize, handing on to OpenPDF.
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

public final class PageSize {

    public static final Rectangle A4 = com.lowagie.text.PageSize.A4;

    private PageSize() {
    }
}
