package com.calteto.mmdd.editran.sign;

import com.calteto.mmdd.editran.util.KeyPair;
import com.calteto.mmdd.editran.util.Request;

import java.util.List;

public class FirmaXAdES {

    private final Request request;

    public FirmaXAdES(Request request) {
        this.request = request;
    }

    public void sign(List<KeyPair> keyPairs) throws Exception {
        throw new UnsupportedOperationException("XAdES");
    }
}
