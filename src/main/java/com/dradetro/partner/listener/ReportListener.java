/*
 * One-method callback, ReportSuccess, passing a status flag and a message.
 */
package com.dradetro.partner.listener;

public interface ReportListener {
    void ReportSuccess(boolean status, String message);
}
