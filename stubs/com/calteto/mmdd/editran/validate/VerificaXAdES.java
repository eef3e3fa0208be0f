package com.calteto.mmdd.editran.validate;

import com.calteto.mmdd.editran.util.Request;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class VerificaXAdES {

    public Document parsearFicheroEntrada(Request request, boolean b) {
        return null;
    }

    public void verificar(Document doc, Request request, Map<X509Certificate, Date> signDates,
            Map<X509Certificate, List<X509Certificate>> counterCerts, List<X509Certificate> roots) {
    }
}
