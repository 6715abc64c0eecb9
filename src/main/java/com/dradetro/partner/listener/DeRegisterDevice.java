/*
 * One-method callback passing a success flag with a message.
 */
package com.dradetro.partner.listener;

public interface DeRegisterDevice {
    void DeRegisterSuccessful(boolean success, String message);
}
