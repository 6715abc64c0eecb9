/*
 * One-method callback that hands back a status flag and a message.
 */
package com.dradetro.partner.listener;

public interface AddEditSpotListener {
    void Success(boolean status, String message);
}
