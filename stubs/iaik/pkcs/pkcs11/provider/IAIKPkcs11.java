/*
 * STAND-IN for the IAIK PKCS#11 provider, which can't be had here. The HSM itself is a device:
 * this hands on to the JDK's SunPKCS11, configured with the PKCS#11 library and a token's slot
 * id (SoftHSM2 here). Each instance has a name of its own, the one of its SunPKCS11 provider, so
 * that Security.removeProvider(getName()) takes it away.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicInteger;

public class IAIKPkcs11 extends Provider {

    private static final long serialVersionUID = 1L;

    private static final AtomicInteger INSTANCIAS = new AtomicInteger();

    private final transient Provider proveedor;

    private IAIKPkcs11(Provider proveedor) {
        super(proveedor.getName(), "1.0", "Sustituto de IAIK PKCS#11 sobre SunPKCS11");
        this.proveedor = proveedor;
    }

    /**
     * Configura un SunPKCS11 para el token del slot indicado y lo registra.
     *
     * @param libreria Librería PKCS#11.
     * @param slot     Identificador del slot del token.
     * @return El proveedor, ya registrado con su nombre.
     */
    public static IAIKPkcs11 registrar(String libreria, String slot) {
        Provider sunPkcs11 = Security.getProvider("SunPKCS11").configure("--name=IAIKPkcs11-"
                + INSTANCIAS.incrementAndGet() + "\nlibrary=" + libreria + "\nslot=" + slot.trim() + "\n");
        Security.addProvider(sunPkcs11);
        return new IAIKPkcs11(sunPkcs11);
    }

    /** El SunPKCS11 que da acceso al token. */
    public Provider getProveedor() {
        return proveedor;
    }
}
