/*
 * One-method callback passing a status flag together with a message.
 */
package com.dradetro.partner.listener;

public interface DeleteStuffListener {
    void DeleteSuccess(boolean status, String message);
}
