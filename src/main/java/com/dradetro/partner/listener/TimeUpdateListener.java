/*
 * One-method callback passing a success flag and a list of strings.
 */
package com.dradetro.partner.listener;

import java.util.ArrayList;

public interface TimeUpdateListener {
    void UpdateSuccess(boolean success, ArrayList<String> timeSlotList);
}
