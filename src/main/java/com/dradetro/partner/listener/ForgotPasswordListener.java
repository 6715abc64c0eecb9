/*
 * One-method callback passing a status flag and a token string.
 */
package com.dradetro.partner.listener;

public interface ForgotPasswordListener {
    void Success(boolean status, String token);
}
