/*
 * Callback that hands one int, sourceFrom, to imageSourceSelected.
 */
package com.dradetro.partner.listener;

public interface ImageSourceSelectListener {
    void imageSourceSelected(int sourceFrom);
}
