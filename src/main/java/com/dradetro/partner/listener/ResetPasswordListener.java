/*
 * One-method callback passing a status flag and a message string.
 */
package com.dradetro.partner.listener;

public interface ResetPasswordListener {
    void ResetPasswordSuccess(boolean status, String message);
}
