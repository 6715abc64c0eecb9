/*
 * Four callbacks: send success with an id, send failure, list success, list failure.
 */
package com.dradetro.partner.listener;

public interface ChatListener {
    void ChatSendSuccess(int id);

    void ChatSendFailed(int failedType, String message);

    void GetChatListSuccess();

    void GetChatListFailed(int failedType);
}
