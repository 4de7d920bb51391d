package com.calrerel.config;

import com.calrerel.lib.GrabaArchivo;
import com.calrerel.lib.Util;

import java.io.File;

/**
 * Hilo que agrega una linea de mensaje a log/LogEventos.log bajo la carpeta de trabajo.
 */
public class EscrituraThread extends GrabaArchivo {

    public EscrituraThread(String sMensaje) {
        super(new File(Util.carpetaLog(), "LogEventos.log").getPath(), sMensaje + System.getProperty("line.separator"), true);
    }
}
