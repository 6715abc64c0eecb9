/*
 * One-method callback reporting a success flag together with a message string.
 */
package com.dradetro.partner.listener;

public interface AddStuffListener {
    void AddSuccess(boolean isSuccess, String message);
}
