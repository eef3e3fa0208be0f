/*
 * STAND-IN for the signing library's optional signer data (the library can't be had here).
 * Every caller passes nulls; the stand-ins read none of it.
 */
package com.calteto.mmdd.editran.util;

public class DatosOpcionalesFirmante {

    public DatosOpcionalesFirmante(String rol, String ciudad, String provincia, String codigoPostal,
            String pais, String descripcion) {
    }
}
