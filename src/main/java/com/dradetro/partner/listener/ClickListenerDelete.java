/*
 * Callback that receives an item position from itemDeleteClicked.
 */
package com.dradetro.partner.listener;

public interface ClickListenerDelete {
    void itemDeleteClicked(int position);
}
