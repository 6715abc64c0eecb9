/*
 * One-method callback passing a status flag and a message string.
 */
package com.dradetro.partner.listener;

public interface LoginListener {
    void LoginSuccess(boolean status, String message);
}
