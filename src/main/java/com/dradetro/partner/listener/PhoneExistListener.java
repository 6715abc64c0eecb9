/*
 * Single callback, PhoneExist, passing a status flag and a message.
 */
package com.dradetro.partner.listener;

public interface PhoneExistListener {
    void PhoneExist(boolean status, String message);
}
