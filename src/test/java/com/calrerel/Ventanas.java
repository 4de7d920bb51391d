package com.calrerel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Ayudas para las pruebas de las ventanas: buscar componentes y cerrar los dialogos de mensaje.
 */
public final class Ventanas {

    public static <T> List<T> componentes(Container contenedor, Class<T> tipo) {
        List<T> encontrados = new ArrayList<T>();
        for (Component componente : contenedor.getComponents()) {
            if (tipo.isInstance(componente)) {
                encontrados.add(tipo.cast(componente));
            }
            if (componente instanceof Container) {
                encontrados.addAll(componentes((Container) componente, tipo));
            }
        }
        return encontrados;
    }

    /**
     * Ejecuta la accion en el hilo de eventos y cierra cada dialogo de mensaje que abre, hasta
     * que aparece el ultimo mensaje esperado; devuelve los mensajes en orden.
     */
    public static List<String> mensajes(Runnable accion, String ultimo) throws InterruptedException {
        List<String> mensajes = new ArrayList<String>();
        Map<Window, Boolean> vistos = new IdentityHashMap<Window, Boolean>();
        SwingUtilities.invokeLater(accion);
        for (int i = 0; i < 100 && !mensajes.contains(ultimo); i++) {
            Thread.sleep(100);
            for (Window ventana : Window.getWindows()) {
                if (ventana instanceof JDialog && ventana.isShowing() && !vistos.containsKey(ventana)) {
                    List<JOptionPane> panel = componentes((JDialog) ventana, JOptionPane.class);
                    if (!panel.isEmpty()) {
                        vistos.put(ventana, true);
                        mensajes.add(String.valueOf(panel.get(0).getMessage()));
                        ventana.dispose();
                    }
                }
            }
        }
        return mensajes;
    }
}
