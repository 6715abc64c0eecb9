/*
 * Single callback receiving a status flag and an accompanying message.
 */
package com.dradetro.partner.listener;

public interface CompleteListener {
    void CompleteSuccess(boolean status, String message);
}
