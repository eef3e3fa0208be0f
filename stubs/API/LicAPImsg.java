/*
 * STAND-IN for the licence library, which can't be had here. It is not the real thing:
 * open() hands out a LicAPI that refuses every licence.
 */
package API;

public class LicAPImsg {

    public static LicAPI open() {
        return new LicAPI();
    }
}
