package com.calrerel.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Lectura y escritura de objetos serializados (la tabla de BIN de conf/CONFIG01).
 */
public class ManejoArchivos {

    /**
     * El objeto guardado en sRuta, o null si el archivo no existe o no se puede leer.
     */
    public static Object getObject(String sRuta) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(sRuta));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static void guardarObject(String sRuta, Object objeto) throws IOException {
        new File(sRuta).getAbsoluteFile().getParentFile().mkdirs();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(sRuta));
        try {
            out.writeObject(objeto);
        } finally {
            out.close();
        }
    }
}
