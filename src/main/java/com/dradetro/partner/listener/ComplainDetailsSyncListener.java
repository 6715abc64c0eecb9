/*
 * One-method callback giving a status flag and a message string.
 */
package com.dradetro.partner.listener;

public interface ComplainDetailsSyncListener {
    void ComplainDetailsSyncSuccess(boolean status, String message);
}
