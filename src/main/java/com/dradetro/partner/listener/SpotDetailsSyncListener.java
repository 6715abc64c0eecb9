/*
 * One-method callback passing a status flag and a message string.
 */
package com.dradetro.partner.listener;

public interface SpotDetailsSyncListener {
    void SpotDetailsSyncSuccess(boolean status, String message);
}
