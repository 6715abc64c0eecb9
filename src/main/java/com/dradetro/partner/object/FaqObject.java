/*
 * Two public strings, question and answer, with no accessors or logic.
 */
package com.dradetro.partner.object;

public class FaqObject {

    public String question;
    public String answer;
}
