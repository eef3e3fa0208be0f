/*
 * STAND-IN for the signing library's request (the library can't be had here): what the
 * controllers hand to the signing and verification stand-ins, and the codes they get back.
 */
package com.calteto.mmdd.editran.util;

import java.util.ArrayList;
import java.util.List;

public class Request {

    /** Valores de tipoAlmacen en xades.properties. */
    public static class TIPO_ALMACEN {
        public static final String FICHERO = "FICHERO";
        public static final String HSM = "HSM";
    }

    private final List<CertFirmante> certsFirmantes = new ArrayList<>();
    private byte funPet;
    private byte lengMachOrg;
    private byte zip;
    private byte cifrado;
    private byte retProc;
    private byte retVal;
    private String errorMsg;
    private String tipoAlmacen;
    private String pathTrustStore;
    private String passTrustStore;
    private String pathLibreria;
    private String nameFileIn;
    private String nameFileAux;
    private String nameFileOut;
    private byte modoFirma;
    private String plantillaOPolitica;
    private byte valCrl;
    private String pathReglas;

    public List<CertFirmante> getCertsFirmantes() {
        return certsFirmantes;
    }

    public void setFunPet(byte funPet) {
        this.funPet = funPet;
    }

    public void setLengMachOrg(byte lengMachOrg) {
        this.lengMachOrg = lengMachOrg;
    }

    public void setZip(byte zip) {
        this.zip = zip;
    }

    public void setCifrado(byte cifrado) {
        this.cifrado = cifrado;
    }

    public byte getRetProc() {
        return retProc;
    }

    public void setRetProc(byte retProc) {
        this.retProc = retProc;
    }

    public byte getRetVal() {
        return retVal;
    }

    public void setRetVal(byte retVal) {
        this.retVal = retVal;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getTipoAlmacen() {
        return tipoAlmacen;
    }

    public void setTipoAlmacen(String tipoAlmacen) {
        this.tipoAlmacen = tipoAlmacen;
    }

    public String getPathTrustStore() {
        return pathTrustStore;
    }

    public void setPathTrustStore(String pathTrustStore) {
        this.pathTrustStore = pathTrustStore;
    }

    public String getPassTrustStore() {
        return passTrustStore;
    }

    public void setPassTrustStore(String passTrustStore) {
        this.passTrustStore = passTrustStore;
    }

    public String getPathLibreria() {
        return pathLibreria;
    }

    public void setPathLibreria(String pathLibreria) {
        this.pathLibreria = pathLibreria;
    }

    public String getNameFileIn() {
        return nameFileIn;
    }

    public void setNameFileIn(String nameFileIn) {
        this.nameFileIn = nameFileIn;
    }

    public String getNameFileAux() {
        return nameFileAux;
    }

    public void setNameFileAux(String nameFileAux) {
        this.nameFileAux = nameFileAux;
    }

    public String getNameFileOut() {
        return nameFileOut;
    }

    public void setNameFileOut(String nameFileOut) {
        this.nameFileOut = nameFileOut;
    }

    public byte getModoFirma() {
        return modoFirma;
    }

    public void setModoFirma(byte modoFirma) {
        this.modoFirma = modoFirma;
    }

    public String getPlantillaOPolitica() {
        return plantillaOPolitica;
    }

    public void setPlantillaOPolitica(String plantillaOPolitica) {
        this.plantillaOPolitica = plantillaOPolitica;
    }

    public byte getValCrl() {
        return valCrl;
    }

    public void setValCrl(byte valCrl) {
        this.valCrl = valCrl;
    }

    public String getPathReglas() {
        return pathReglas;
    }

    public void setPathReglas(String pathReglas) {
        this.pathReglas = pathReglas;
    }
}
