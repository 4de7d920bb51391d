/*
 * STAND-IN for the bank host (authorizer). It is not the real host: it only lets the sender's jobs
 * run on this machine. It listens on 127.0.0.1, reads each request as the sender writes it (2-byte
 * length, the 5-byte header, the ISO 8583 message), unpacks it with the project's IsoPackegerConfig
 * and answers with the same header and a reply built from the request: MTI plus 10; fields 3, 4,
 * 11, 12, 13, 41 and 42 echoed; 39; 38, an authorization number it makes; 116, a message text;
 * 105 to 108.
 *
 * Start it from the repo root against the built classes:
 *   java -cp target/classes stubs/HostStub.java PORT [CODE] [--no-sales]
 * CODE is the field 39 it answers (00 by default); --no-sales leaves every sale (0200 with
 * processing code 00xxxx) unanswered, so that store and forward can be run.
 */

import com.calrerel.iso.ISOMsg;
import com.calrerel.iso.IsoPackegerConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HostStub {

    private static final int[] ECHOED = { 3, 4, 11, 12, 13, 41, 42 };

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String code = "00";
        boolean noSales = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--no-sales")) {
                noSales = true;
            } else {
                code = args[i];
            }
        }
        int authorization = 0;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("HostStub listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame);
                    byte[] iso = new byte[frame.length - 5];
                    System.arraycopy(frame, 5, iso, 0, iso.length);
                    ISOMsg request = new ISOMsg();
                    request.setPackager(new IsoPackegerConfig());
                    request.unpack(iso);
                    StringBuilder fields = new StringBuilder();
                    for (int i = 2; i <= 128; i++) {
                        if (request.hasField(i)) {
                            fields.append(' ').append(i);
                        }
                    }
                    System.out.println("request " + request.getMTI() + " fields" + fields
                            + " amount " + request.getString(4));
                    if (noSales && request.getMTI().equals("0200") && request.getString(3).startsWith("00")) {
                        System.out.println("sale left unanswered");
                        while (in.read() >= 0) {
                            // waits until the sender gives up and closes
                        }
                        continue;
                    }
                    ISOMsg reply = new ISOMsg();
                    reply.setPackager(new IsoPackegerConfig());
                    reply.setMTI(String.format("%04d", Integer.parseInt(request.getMTI()) + 10));
                    for (int field : ECHOED) {
                        if (request.hasField(field)) {
                            reply.set(field, request.getString(field));
                        }
                    }
                    authorization = (authorization + 1) % 1000000;
                    reply.set(38, String.format("%06d", authorization));
                    reply.set(39, code);
                    reply.set(105, "CREDITO");
                    reply.set(106, "HOST DE PRUEBA");
                    reply.set(107, "000000000000001");
                    reply.set(108, "00000001");
                    reply.set(116, code.equals("00") ? "APROBADA" : "RECHAZADA " + code);
                    byte[] packed = reply.pack();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write((packed.length + 5) >> 8);
                    out.write(packed.length + 5);
                    out.write(frame, 0, 5);
                    out.write(packed);
                    OutputStream os = socket.getOutputStream();
                    os.write(out.toByteArray());
                    os.flush();
                    System.out.println("reply " + reply.getMTI() + " code " + code);
                } catch (Exception e) {
                    System.out.println("request not answered: " + e);
                }
            }
        }
    }
}
