/*
 * Selects signing or verification in Main, each with a one-byte code: SIGN 0x00, VERIFICATION
 * 0x01.
 */
package com.calteto.minsait.editran.clienteff.model;

public enum RequestFunction {

    SIGN((byte) 0x00),
    VERIFICATION((byte) 0x01);

    private final byte code;

    RequestFunction(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

}
