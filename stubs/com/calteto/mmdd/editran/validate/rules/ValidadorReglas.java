package com.calteto.mmdd.editran.validate.rules;

import com.calteto.mmdd.editran.util.Request;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public class ValidadorReglas {

    public static boolean validarReglas(Request request, List<X509Certificate> certs, List<String> dns,
            Map<X509Certificate, List<X509Certificate>> counterCerts, Map<String, List<String>> counterDns, boolean b) {
        return false;
    }
}
