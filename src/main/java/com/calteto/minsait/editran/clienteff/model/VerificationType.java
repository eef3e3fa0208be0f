package com.calteto.minsait.editran.clienteff.model;

/**
 * OCSP_OR_CRL (0x03) equals OCSP (0x01) OR CRL (0x02), bit by bit.
 */
public enum VerificationType {

    /** No verificar revocación. */
    NO((byte) 0x00),
    /** OCSP. */
    OCSP((byte) 0x01),
    /** CRL. */
    CRL((byte) 0x02),
    /** OCSP o CRL. */
    OCSP_OR_CRL((byte) 0x03);

    private final byte code;

    VerificationType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

}
