/*
 * Runs a local TCP authorizer for the tests. A daemon thread accepts one connection at a time and
 * reads a frame from it: a 2-byte length, a 5-byte header, then an ISO message unpacked with
 * IsoPackegerConfig. It records the request and passes it to the supplied Respuesta. The reply is
 * framed the same way and echoes the request header. Tests read requerimientos from their own
 * thread while the server thread appends to it, and close() stops the accept loop.
 */
package com.calrerel.cnx;

import com.calrerel.iso.ISOMsg;
import com.calrerel.iso.IsoPackegerConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host de las pruebas en 127.0.0.1: lee cada requerimiento (longitud, cabecera, ISO), lo guarda y
 * contesta lo que devuelve la respuesta dada; null deja el requerimiento sin contestar.
 */
public class HostDePrueba implements Closeable {

    public interface Respuesta {
        ISOMsg responder(ISOMsg requerimiento) throws Exception;
    }

    /**
     * A copy-on-write list, because the server thread adds entries while the test thread reads
     * them.
     */
    public final List<ISOMsg> requerimientos = new CopyOnWriteArrayList<ISOMsg>();
    private final ServerSocket _server;

    public HostDePrueba(final Respuesta respuesta) throws IOException {
        // Port 0 lets the OS choose a free port, which puerto() reports. Binding to loopback keeps
        // the host local.
        _server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread hilo = new Thread(new Runnable() {
            public void run() {
                // close() closes the socket, so accept throws and this check ends the loop.
                while (!_server.isClosed()) {
                    try (Socket socket = _server.accept()) {
                        atender(socket, respuesta);
                    } catch (Exception e) {
                        // conexion terminada; se espera la siguiente
                    }
                }
            }
        });
        // Daemon, so a test that forgets close() does not keep the JVM alive.
        hilo.setDaemon(true);
        hilo.start();
    }

    private void atender(Socket socket, Respuesta respuesta) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The unsigned 2-byte length covers the 5 header bytes plus the ISO bytes.
        byte[] trama = new byte[in.readUnsignedShort()];
        in.readFully(trama);
        byte[] iso = new byte[trama.length - 5];
        System.arraycopy(trama, 5, iso, 0, iso.length);
        ISOMsg requerimiento = nuevo();
        requerimiento.unpack(iso);
        requerimientos.add(requerimiento);
        ISOMsg respuestaIso = respuesta.responder(requerimiento);
        if (respuestaIso == null) {
            // The request is left unanswered and the socket stays open until the client closes it.
            // Returning at once would close the socket through try-with-resources, and the client
            // would then see a closed connection rather than a read timeout.
            while (in.read() >= 0) {
                // sin respuesta: se espera a que el emisor cierre
            }
            return;
        }
        byte[] empaquetado = respuestaIso.pack();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the big-endian length, since write keeps only the low 8 bits. For a 300-byte ISO
        // body, 305 = 0x0131 is sent as 0x01 then 0x31.
        out.write((empaquetado.length + 5) >> 8);
        out.write(empaquetado.length + 5);
        out.write(trama, 0, 5);
        out.write(empaquetado);
        socket.getOutputStream().write(out.toByteArray());
    }

    public static ISOMsg nuevo() throws Exception {
        ISOMsg isoMsg = new ISOMsg();
        isoMsg.setPackager(new IsoPackegerConfig());
        return isoMsg;
    }

    /**
     * Respuesta del autorizador: MTI + 10, campos 3, 4, 11, 12, 13, 41 y 42 devueltos, 38 y 39.
     */
    public static ISOMsg contestar(ISOMsg requerimiento, String sCodigo) throws Exception {
        ISOMsg respuesta = nuevo();
        // Adds 10 and restores leading zeros: "0200" becomes 210, which is written as "0210".
        respuesta.setMTI(String.format("%04d", Integer.parseInt(requerimiento.getMTI()) + 10));
        for (int campo : new int[] { 3, 4, 11, 12, 13, 41, 42 }) {
            respuesta.set(campo, requerimiento.getString(campo));
        }
        respuesta.set(38, "123456");
        respuesta.set(39, sCodigo);
        // Field 116 carries the approval text that the response frame's tests check after the MTI.
        respuesta.set(116, "APROBADA");
        return respuesta;
    }

    public int puerto() {
        return _server.getLocalPort();
    }

    public void close() throws IOException {
        _server.close();
    }
}
