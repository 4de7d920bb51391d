package com.calrerel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.rules.TemporaryFolder;

/**
 * Carpeta de trabajo temporal (user.dir) con los ini del programa; TimeOut se reduce para que las
 * pruebas de tiempo de espera terminen pronto.
 */
public class CarpetaDeTrabajo extends TemporaryFolder {

    private String _sUserDirOriginal;

    @Override
    protected void before() throws Throwable {
        super.before();
        _sUserDirOriginal = System.getProperty("user.dir");
        File ini = newFolder("ini");
        String sCaja = new String(Files.readAllBytes(Paths.get(_sUserDirOriginal, "ini", "UC-CAJA.ini")), StandardCharsets.ISO_8859_1);
        Files.write(new File(ini, "UC-CAJA.ini").toPath(), sCaja.replace("TimeOut=30", "TimeOut=2").replace("RutaArchivo=Response/", "RutaArchivo=" + new File(getRoot(), "Response").getPath() + File.separator).getBytes(StandardCharsets.ISO_8859_1));
        Files.copy(Paths.get(_sUserDirOriginal, "ini", "DriverVerifone32.ini"), new File(ini, "DriverVerifone32.ini").toPath());
        System.setProperty("user.dir", getRoot().getPath());
    }

    @Override
    protected void after() {
        System.setProperty("user.dir", _sUserDirOriginal);
        super.after();
    }

    /**
     * Contenido de un archivo bajo la carpeta, esperando hasta 5 s a que un hilo lo escriba; null
     * si no aparece.
     */
    public String leer(String sRuta) throws IOException, InterruptedException {
        File archivo = new File(getRoot(), sRuta);
        for (int i = 0; i < 50 && !archivo.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        return archivo.exists() ? new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.ISO_8859_1) : null;
    }
}
