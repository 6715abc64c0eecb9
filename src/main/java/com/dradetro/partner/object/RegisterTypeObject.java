/*
 * Pairs a register type string with a checked flag; getChecked and setChecked read and write it
 * directly.
 */
package com.dradetro.partner.object;

public class RegisterTypeObject {

    private String register_type;
    private boolean checked;

    public String getRegister_type() {
        return register_type;
    }

    public void setRegister_type(String register_type) {
        this.register_type = register_type;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
