/*
 * Callback that passes an item position through itemDeleteClickedTemp.
 */
package com.dradetro.partner.listener;

public interface ClickListenerDeleteTemp {
    void itemDeleteClickedTemp(int position);
}
