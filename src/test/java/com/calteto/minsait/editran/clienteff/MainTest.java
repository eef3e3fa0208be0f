/*
 * Starts Main in a separate JVM with the test classpath and a signing command line, then checks
 * that the process exits with code 3 and prints the licence error.
 */
package com.calteto.minsait.editran.clienteff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calteto.minsait.editran.clienteff.main.Main;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MainTest {

    /** The licence stand-in refuses always: every start ends with the licence error and exit code 3. */
    @Test
    void sinLicenciaSaleConCodigo3() throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "-firma", "-fichero", "data/a.txt", "-alias", "ana").redirectErrorStream(true).start();
        // Output is read fully before waitFor so the child cannot block on a full pipe.
        String salida = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(3, process.waitFor());
        assertTrue(salida.contains("Licencia no válida"), salida);
    }
}
