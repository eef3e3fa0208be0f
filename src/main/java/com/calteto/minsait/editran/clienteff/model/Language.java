package com.calteto.minsait.editran.clienteff.model;

/**
 * Juego de caracteres de la máquina de origen. ASCII is 0x00.
 */
public enum Language {

    ASCII((byte) 0x00);

    private final byte code;

    Language(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

}
