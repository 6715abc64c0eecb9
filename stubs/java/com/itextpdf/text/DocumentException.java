// Stand-in for iText's com.itextpdf.text.DocumentException, handing on to OpenPDF.
package com.itextpdf.text;

public class DocumentException extends Exception {

    public DocumentException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
