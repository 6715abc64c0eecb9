/*
 * Static wrappers that forward info, debug, error and warning messages, lists and JSON text to the
 * Logger library, whose output depends on the adapters registered with it, here the silent one
 * from AppGlobal.
 */
package com.dradetro.partner.util;

import com.orhanobut.logger.Logger;

import java.util.List;

public class AppLogger {
    public static void Info(String message) {
        Logger.i(message);
    }

    public static void Debug(String message) {
        Logger.d(message);
    }

    public static void Error(String message) {
        Logger.e(message);
    }

    public static void Warning(String message) {
        Logger.w(message);
    }

    /**
     * Logger.d accepts any object, so the list is printed through Logger's object formatting
     * rather than as one prebuilt string.
     */
    public static void List(List list) {
        Logger.d(list);
    }

    public static void JSON(String message) {
        Logger.json(message);
    }
}
