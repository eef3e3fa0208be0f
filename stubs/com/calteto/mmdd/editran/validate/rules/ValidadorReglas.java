/*
 * STAND-IN for the signing library's rules engine (the library can't be had here). The rules
 * file belongs to the administration program, which is not here either, so this stand-in reads
 * its own plain format (see README):
 * {"rules": [{"files": "<glob>", "signers": ["<DN>"], "counterSigners": {"<signer DN>": ["<DN>"]}}]}
 */
package com.calteto.mmdd.editran.validate.rules;

import com.calteto.mmdd.editran.util.Codes;
import com.calteto.mmdd.editran.util.Request;

import com.esotericsoftware.jsonbeans.JsonReader;
import com.esotericsoftware.jsonbeans.JsonValue;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ValidadorReglas {

    /**
     * Aplica la primera regla cuyo patrón casa con el nombre del fichero de firma: cada DN que
     * nombra debe estar entre los firmantes (y cada contrafirmante entre los de su firmante).
     * Sin regla que case, deja INFO_NO_REGLAS_FICHERO en retVal.
     *
     * @return false si no se cumple la regla o no se puede leer el fichero de reglas.
     */
    public static boolean validarReglas(Request request, List<X509Certificate> certs, List<String> dns,
            Map<X509Certificate, List<X509Certificate>> counterCerts, Map<String, List<String>> counterDns,
            boolean b) {
        JsonValue reglas;
        try {
            reglas = new JsonReader().parse(new File(request.getPathReglas())).get("rules");
        } catch (Exception e) {
            Codes.ERROR_REGLAS.informar(request, "no se puede leer el fichero de reglas " + request.getPathReglas());
            return false;
        }
        Path nombre = Paths.get(request.getNameFileIn()).getFileName();
        for (JsonValue regla : reglas) {
            if (!FileSystems.getDefault().getPathMatcher("glob:" + regla.getString("files")).matches(nombre)) {
                continue;
            }
            for (String dn : regla.get("signers").asStringArray()) {
                if (!dns.contains(dn)) {
                    Codes.ERROR_REGLAS.informar(request, "falta el firmante " + dn);
                    return false;
                }
            }
            if (regla.get("counterSigners") != null) {
                for (JsonValue firmante : regla.get("counterSigners")) {
                    for (String dn : firmante.asStringArray()) {
                        if (!counterDns.getOrDefault(firmante.name(), Collections.emptyList()).contains(dn)) {
                            Codes.ERROR_REGLAS.informar(request, "falta el contrafirmante " + dn + " de " + firmante.name());
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        request.setRetVal(Codes.INFO_NO_REGLAS_FICHERO.getCodigo());
        request.setErrorMsg(Codes.INFO_NO_REGLAS_FICHERO.getMensaje() + ": " + nombre);
        return true;
    }
}
