/*
 * Run as a thread, resends each stored ".saf" message in the folder _sRuta to a host over TCP as a
 * reversal with MTI 0400, and deletes the file once the host answers. For each file, run decrypts
 * the text with 3DES using the KEK halves from Security, unpacks it, and frames it with a 5-byte
 * header and a 2-byte length. It then sends the frame on a new socket and rebuilds a reply that
 * may arrive over several reads. A file stays on disk if any step fails or the reply code is 91 or
 * 27, so a later run sends it again.
 */
package com.calrerel.cnx;

import com.calrerel.exception.SomeException;
import com.calrerel.iso.ISOMsg;
import com.calrerel.iso.IsoPackegerConfig;
import com.calrerel.lib.Util;
import com.calrerel.seg.Encryption;
import com.calrerel.seg.Security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class Posteo extends Thread {

    /**
     * _sRuta is the folder scanned for .saf files; _iTimeOut is the socket read timeout in
     * milliseconds, and the two flags turn on LogTramas and LogEventos logging when set to 1.
     */
    private String _sRuta;
    private String _sIp;
    private int _iPuerto;
    private int _iTimeOut;
    private int _iGrabaLog;
    private int _iGrabaMsg;

    public Posteo(String sRuta, String sIp, int iPuerto, int iTimeOut, int iGrabaLog, int iGrabaMsg) {
        _sRuta = sRuta;
        _sIp = sIp;
        _iPuerto = iPuerto;
        _iTimeOut = iTimeOut;
        _iGrabaLog = iGrabaLog;
        _iGrabaMsg = iGrabaMsg;
    }

    @Override
    public void run() {

        File file = new File(_sRuta);
        Socket socket = null;
        InputStream is = null;
        OutputStream out = null;
        int dataLen = 0;
        boolean nuevo = true;
        boolean infPegada = false;
        int dataRecibidaOld = 0;
        // inData holds the reply being rebuilt, and 65535 bytes is the most a 2-byte length can
        // announce; Datos takes one read of at most 255 bytes; inDataOld keeps the bytes received
        // so far while a reply is incomplete.
        byte[] inData = new byte[65535];
        byte[] dataPrc = null;
        int bytesLen2 = 0;
        boolean grabaCola = true;
        byte[] Datos = new byte[255];
        byte[] inDataOld = new byte[65535];
        int tipo = 1;

        if (file.exists()) {
            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".saf");
                }
            };
            // Files are handled one after another, each on its own connection.
            File[] sArchivos = file.listFiles(filenameFilter);
            for (int i = 0; i < sArchivos.length; i++) {
                // Each file's reply is read from scratch, without the length or bytes of the last one.
                dataLen = 0;
                nuevo = true;
                infPegada = false;
                dataRecibidaOld = 0;
                bytesLen2 = 0;
                try {
                    FileReader fileReader = new FileReader(sArchivos[i]);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    while (fileReader.ready()) {
                        byteArrayOutputStream.write(fileReader.read());
                    }
                    fileReader.close();
                    // The file holds hex text encrypted with 3DES; after decryption it becomes
                    // bytes, and the encryption padding is removed before unpacking.
                    byte[] bSaF = Util.hex2byte(Encryption.desencriptar3DES(new String(byteArrayOutputStream.toByteArray()), Security.getsLlaveKEKIzquierda(), Security.getsLlaveKEKDerecha()));
                    ISOMsg iSOMsg = new ISOMsg();
                    iSOMsg.setPackager(new IsoPackegerConfig());
                    iSOMsg.unpack(Util.eliminaPadeoEncripcion(bSaF, 0, bSaF.length));
                    // The stored message goes out as a reversal, whatever MTI it was saved with.
                    iSOMsg.setMTI("0400");
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.reset();
                    byteArrayOutputStream.write(Util.hex2byte("6000081000"));
                    byteArrayOutputStream.write(iSOMsg.pack());
                    byte[] datos;
                    datos = byteArrayOutputStream.toByteArray();
                    int lenth = datos.length;
                    byteArrayOutputStream.reset();
                    byteArrayOutputStream.flush();
                    // The length prefix counts the header and message but not itself; e.g. a
                    // 300-byte body gives hex "012c", sent as 0x01 0x2C.
                    byteArrayOutputStream.write(Util.hex2byte(Util.zeropad(Integer.toHexString(lenth), 4)));
                    byteArrayOutputStream.write(datos);
                    InetAddress IP = InetAddress.getByName(_sIp);
                    socket = new Socket(IP, _iPuerto);
                    // A read timeout raises an IOException, so the socket is closed and the file
                    // is kept.
                    socket.setSoTimeout(_iTimeOut);
                    is = socket.getInputStream();
                    out = socket.getOutputStream();
                    out.write(byteArrayOutputStream.toByteArray());
                    if (_iGrabaLog == 1) {
                        Util.mensaje("OUTPUT:" + new String(Util.checkProtectedClone(iSOMsg).pack()), "LogTramas", "log");
                    }
                    do {
                        // A negative count means the host closed the stream before the whole reply
                        // arrived.
                        int dataRecibida = is.read(Datos);
                        if (dataRecibida < 0) {
                            throw new SomeException("Error en la Lectura del Socket");
                        }
                        System.arraycopy(Datos, 0, inData, 0, dataRecibida);
                        // While bytes are waiting, the new chunk goes after them in inDataOld and
                        // the whole is copied back, so inData always starts with the reply's
                        // length bytes; the size check keeps that copy inside 65535 bytes.
                        if (infPegada) {
                            nuevo = false;
                            if (dataRecibidaOld + dataRecibida > inDataOld.length) {
                                throw new SomeException("Longitud de mensaje invalida");
                            }
                            System.arraycopy(inData, 0, inDataOld, dataRecibidaOld, dataRecibida);
                            System.arraycopy(inDataOld, 0, inData, 0, dataRecibidaOld + dataRecibida);
                            dataRecibida = dataRecibidaOld + dataRecibida;
                        }
                        if (nuevo) {
                            if (dataRecibida > 1 && tipo != 0) {
                                // With tipo fixed at 1, the length always comes from the first two
                                // bytes. It is read only on the first chunk of each reply.
                                dataLen = Util.LengthMsg(inData, 0, 2, 'H');
                                bytesLen2 = 2;
                                if (tipo == 2) {
                                    dataLen -= 2;
                                }
                            } else {
                                dataLen = 1;
                            }
                        }
                        // Example: with dataLen 100, a first read of 60 bytes gives 58 < 100, so
                        // all 60 are saved and the loop reads again; a second read of 42 makes
                        // 102, and 102 - 2 = 100 ends the loop.
                        if (dataRecibida - bytesLen2 > dataLen) {
                            // More bytes than announced: the reply is complete at the start of
                            // inData, and the bytes after it are copied into inDataOld.
                            infPegada = true;
                            grabaCola = true;
                            dataRecibidaOld = dataRecibida - dataLen - bytesLen2;
                            dataRecibida = dataRecibidaOld;
                            System.arraycopy(inData, dataLen + 2, inDataOld, 0, dataRecibidaOld);
                        } else {
                            if (dataRecibida - bytesLen2 < dataLen) {
                                nuevo = false;
                                grabaCola = false;
                                infPegada = true;
                                dataRecibidaOld = dataRecibida;
                                System.arraycopy(inData, 0, inDataOld, 0, dataRecibida);
                            } else if (dataRecibida - bytesLen2 == dataLen) {
                                infPegada = false;
                                grabaCola = true;
                            }
                        }
                        if (tipo == 0) {
                            grabaCola = true;
                        }
                    } while (!grabaCola);
                    // se omiten los 2 bytes de longitud y los 5 de cabecera TPDU
                    if (dataLen < 5 || dataLen + 2 > inData.length) {
                        throw new SomeException("Longitud de mensaje invalida");
                    }
                    // Example: dataLen 100 gives a 95-byte body copied from inData[7] through
                    // inData[101].
                    dataPrc = new byte[dataLen - 5];
                    System.arraycopy(inData, 7, dataPrc, 0, dataLen - 5);
                    out.close();
                    is.close();
                    socket.close();
                    iSOMsg.unpack(dataPrc);
                    if (_iGrabaLog == 1) {
                        Util.mensaje("INPUT :" + new String(Util.checkProtectedClone(iSOMsg).pack()), "LogTramas", "log");
                    }
                    // Only a reply that has field 39 with a value other than 91 or 27 removes the
                    // file; a missing code keeps it too.
                    if (iSOMsg.hasField(39) && iSOMsg.getString(39).compareTo("91") != 0
                            && iSOMsg.getString(39).compareTo("27") != 0) {
                        sArchivos[i].delete();
                        sArchivos[i].deleteOnExit();
                    }
                } catch (SomeException ex) {
                    // Each failure is only logged, and only when _iGrabaMsg is 1; the file stays
                    // and the loop moves on to the next one.
                    if (_iGrabaMsg == 1) {
                        Util.mensaje("Posteo:\t" + ex.getLocalizedMessage() + "" + ex.getMessage(), "LogEventos", "log");
                    }
                } catch (FileNotFoundException ex) {
                    if (_iGrabaMsg == 1) {
                        Util.mensaje("Posteo:\t" + ex.getLocalizedMessage() + "" + ex.getMessage(), "LogEventos", "log");
                    }
                } catch (IOException ex) {
                    if (_iGrabaMsg == 1) {
                        Util.mensaje("Posteo:\t" + ex.getLocalizedMessage() + "" + ex.getMessage(), "LogEventos", "log");
                    }
                    // Only IOException closes the streams here; the finally block closes the
                    // socket after every outcome.
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception ex1) {
                        if (_iGrabaMsg == 1) {
                            Util.mensaje("Posteo:\t" + ex1.getLocalizedMessage() + "" + ex1.getMessage(), "LogEventos", "log");
                        }
                    }
                } catch (Exception ex) {
                    if (_iGrabaMsg == 1) {
                        Util.mensaje("Posteo:\t" + ex.getLocalizedMessage() + "" + ex.getMessage(), "LogEventos", "log");
                    }
                } finally {
                    // The socket is closed also when the reply fails, e.g. the host closes early.
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException ex) {
                    }
                }

            }
        }
    }
}
