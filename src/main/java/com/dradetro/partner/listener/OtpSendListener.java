/*
 * Two callbacks: OtpSuccess with no arguments, OtpFailed with code and message.
 */
package com.dradetro.partner.listener;

public interface OtpSendListener {
    void OtpSuccess();

    void OtpFailed(int code, String message);
}
