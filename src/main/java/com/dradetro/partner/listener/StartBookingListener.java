/*
 * One-method callback passing a status flag and a message string.
 */
package com.dradetro.partner.listener;

public interface StartBookingListener {
    void StartBookingSuccess(boolean status, String message);
}
