/*
 * Yes/no choice with a one-byte code: YES is 0x00 and NO is 0x01.
 */
package com.calteto.minsait.editran.clienteff.model;

public enum Decompress {

    YES((byte) 0x00),
    NO((byte) 0x01);

    private final byte code;

    Decompress(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

}
