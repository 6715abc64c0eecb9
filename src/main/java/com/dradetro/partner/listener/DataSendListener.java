/*
 * Success says whether data was refreshed; Failed passes a code and message.
 */
package com.dradetro.partner.listener;

public interface DataSendListener {
    void Success(boolean refreshed);

    void Failed(int code, String message);
}
