package com.calteto.minsait.editran.clienteff.model;

/**
 * Modos de firma soportados.
 */
public enum SignMode {

    /** XAdES Detached Interna Implícita. */
    XADES_DETACHED_INTERNA_IMPLICITA((byte) 0x00),
    /** XAdES Detached Interna Explícita. */
    XADES_DETACHED_INTERNA_EXPLICITA((byte) 0x01),
    /** XAdES Detached Externa. */
    XADES_DETACHED_EXTERNA((byte) 0x02),
    /** XAdES Enveloping Implícita. */
    XADES_ENVELOPING_IMPLICITA((byte) 0x03),
    /** XAdES Enveloping Explícita. */
    XADES_ENVELOPING_EXPLICITA((byte) 0x04),
    /** XAdES Enveloped. */
    XADES_ENVELOPED((byte) 0x05),
    /** PKCS#7 Attached. */
    PKCS7_ATTACHED((byte) 0x06),
    /** PKCS#7 Detached. */
    PKCS7_DETACHED((byte) 0x07),
    /** XAdES Detached Múltiples Ficheros en una Firma. */
    XADES_DETACHED_INTERNA_EXPLICITA_UNFICH((byte) 0x08);

    /**
     * Configuration picks a mode by constant name through valueOf, so renaming a constant breaks
     * existing files. The codes 0x00 to 0x08 play no part in that lookup.
     */
    private final byte code;

    SignMode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

}
