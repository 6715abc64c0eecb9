/*
 * One-method callback passing a success flag and a result string.
 */
package com.dradetro.partner.listener;

public interface RegisterSuccessListener {
    void RegistrationSuccessful(boolean isSuccessful, String result);
}
