/*
 * STAND-IN for the signing library's result codes (the library can't be had here): OK, the
 * information code the rules use, and the few error codes the stand-ins report.
 */
package com.calteto.mmdd.editran.util;

public enum Codes {

    OK((byte) 0x00, "Proceso correcto"),
    INFO_NO_REGLAS_FICHERO((byte) 0x10, "No existen reglas para el fichero"),
    ERROR_FICHERO((byte) 0x20, "Error al leer o escribir un fichero de la petición"),
    ERROR_FORMATO((byte) 0x21, "Formato de firma no válido"),
    ERROR_CERTIFICADO((byte) 0x30, "Certificado no válido o no emitido por una CA de confianza"),
    ERROR_REVOCADO((byte) 0x31, "Certificado revocado"),
    ERROR_VERIFICACION((byte) 0x41, "La firma no es válida"),
    ERROR_REGLAS((byte) 0x50, "La firma no cumple las reglas");

    private final byte codigo;
    private final String mensaje;

    Codes(byte codigo, String mensaje) {
        this.codigo = codigo;
        this.mensaje = mensaje;
    }

    public byte getCodigo() {
        return codigo;
    }

    public String getMensaje() {
        return mensaje;
    }

    /** Deja el código y su mensaje, con el detalle, en la petición. */
    public void informar(Request request, String detalle) {
        request.setRetProc(codigo);
        request.setRetVal(codigo);
        request.setErrorMsg(mensaje + ": " + detalle);
    }
}
