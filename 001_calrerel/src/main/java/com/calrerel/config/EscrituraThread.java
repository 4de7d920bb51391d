package com.calrerel.config;

import com.calrerel.lib.GrabaArchivo;

import java.io.File;

/**
 * Hilo que agrega una linea de mensaje a log/LogEventos.log bajo la carpeta de trabajo.
 */
public class EscrituraThread extends GrabaArchivo {

    public EscrituraThread(String sMensaje) {
        super(carpetaLog() + File.separator + "LogEventos.log", sMensaje + System.getProperty("line.separator"), true);
    }

    private static String carpetaLog() {
        File carpeta = new File(System.getProperty("user.dir"), "log");
        carpeta.mkdirs();
        return carpeta.getPath();
    }
}
