/*
 * SignUpCheck adds an isPhoneExists flag to status and message; SignUpWithoutPhone omits it.
 */
package com.dradetro.partner.listener;

public interface SignUpListener {
    void SignUpCheck(boolean status, String message, boolean isPhoneExists);

    void SignUpWithoutPhone(boolean status, String message);
}
