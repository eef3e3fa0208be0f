/*
 * Yes/no choice with a one-byte code: NO is 0x00 and YES is 0x01.
 */
package com.calteto.minsait.editran.clienteff.model;

public enum Decrypt {

    NO((byte) 0x00),
    YES((byte) 0x01);

    private final byte code;

    Decrypt(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

}
