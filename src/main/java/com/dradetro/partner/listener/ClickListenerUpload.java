/*
 * Callback that passes an item position through itemUploadClicked.
 */
package com.dradetro.partner.listener;

public interface ClickListenerUpload {
    void itemUploadClicked(int position);
}
