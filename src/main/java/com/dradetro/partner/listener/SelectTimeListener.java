/*
 * Callback that receives a time value as a string.
 */
package com.dradetro.partner.listener;

public interface SelectTimeListener {
    void selectTime(String time);
}
