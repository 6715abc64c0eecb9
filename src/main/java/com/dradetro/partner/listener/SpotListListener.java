/*
 * Single callback, Success, passing a status flag and a message.
 */
package com.dradetro.partner.listener;

public interface SpotListListener {
    void Success(boolean status, String message);
}
