/*
 * Result callback: Success takes no arguments, Failed passes a code and message.
 */
package com.dradetro.partner.listener;

public interface DataSendListenerWith2Method {
    void Success();

    void Failed(int code, String message);
}
