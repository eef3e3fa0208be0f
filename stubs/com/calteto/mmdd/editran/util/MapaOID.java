/*
 * STAND-IN for the signing library's OID map (the library can't be had here): the keywords
 * X500Principal.getName("RFC1779", map) uses for the attributes RFC 1779 does not name.
 */
package com.calteto.mmdd.editran.util;

import java.util.HashMap;
import java.util.Map;

public class MapaOID {

    private final Map<String, String> hmap = new HashMap<>();

    public MapaOID() {
        hmap.put("2.5.4.5", "SERIALNUMBER");
        hmap.put("2.5.4.42", "GIVENNAME");
        hmap.put("2.5.4.4", "SURNAME");
        hmap.put("2.5.4.12", "T");
        hmap.put("2.5.4.13", "DESCRIPTION");
        hmap.put("2.5.4.97", "ORGANIZATIONIDENTIFIER");
        hmap.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
    }

    public Map<String, String> gethmap() {
        return hmap;
    }
}
