/*
 * Single callback returning a status flag and a message string.
 */
package com.dradetro.partner.listener;

public interface DataSendListenerWithErrorMsg {
    void Success(boolean status, String message);
}
