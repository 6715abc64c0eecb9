/*
 * One-method callback, SearchSuccess, passing a success flag and a message.
 */
package com.dradetro.partner.listener;

public interface AddStuffSearchListener {
    void SearchSuccess(boolean isSuccess, String message);
}
