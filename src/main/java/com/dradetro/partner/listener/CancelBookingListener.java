/*
 * Callback with one method passing a status flag and a message.
 */
package com.dradetro.partner.listener;

public interface CancelBookingListener {
    void CancelBookingSuccess(boolean status, String message);
}
