/*
 * STAND-IN for the pinpad device. It is not a real pinpad: it only lets the project's serial code
 * (serial/ConfiguracionSerial, used by cnx/Pos for a card read by the pinpad) run on this machine.
 * It sits on the far side of a socat pty pair, reads each STX ... ETX + LRC command, checks the LRC
 * (answering NACK when it is wrong) and answers ACK and a frame in the layout that
 * ConfiguracionSerial parses (STX, command, FS, status, FS, fields each followed by FS, ETX, LRC):
 *   PCS009: tracks 1 and 2 encrypted (DES) under the working key that the command carries, no
 *           track 3, no CVV, the masked card number, the key id it holds (001) and the card holder;
 *   INP006: the CVV, encrypted the same way, as a 16-character block;
 *   OPT001: the confirmation (1 accepts, anything else cancels).
 * A STATUS other than 00 answers every command with that status and no fields.
 *
 *   socat pty,raw,echo=0,link=/tmp/pinpadA pty,raw,echo=0,link=/tmp/pinpadB &
 *   java -cp target/classes stubs/PinpadStub.java /tmp/pinpadB TRACK2 TRACK1 CVV [STATUS [CONFIRM]]
 */

import com.calrerel.cnx.Pos;
import com.calrerel.lib.Util;
import com.calrerel.seg.Encryption;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PinpadStub {

    private static final char STX = 0x02, ETX = 0x03, ACK = 0x06, NACK = 0x15, FS = 0x1C;

    public static void main(String[] args) throws Exception {
        String track2 = args[1], track1 = args[2], cvv = args[3];
        String status = args.length > 4 ? args[4] : "00";
        String confirm = args.length > 5 ? args[5] : "1";
        String pan = track2.substring(0, track2.indexOf('='));
        try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
            System.out.println("PinpadStub on " + args[0]);
            while (true) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                if (c != STX) {
                    continue; // ACK or NACK from the terminal
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while ((c = in.read()) != ETX) {
                    body.write(c);
                }
                String command = body.toString("ISO-8859-1");
                if (in.read() != lrc(command + ETX)) {
                    System.out.println("bad LRC");
                    out.write(NACK);
                    continue;
                }
                String[] parts = command.split(String.valueOf(FS), -1);
                System.out.println("command " + parts[0]);
                String fields = "";
                if (status.equals("00")) {
                    if (parts[0].equals("PCS009")) {
                        fields = encrypt(track1, parts[4]) + FS + encrypt(track2, parts[4]) + FS + FS + FS
                                + pan.substring(0, 6) + "XXXXXX" + pan.substring(pan.length() - 4) + FS + "001" + FS
                                + Pos.extraeTarjetaHabiente(track1) + FS;
                    } else if (parts[0].equals("INP006")) {
                        fields = encrypt(cvv, parts[5]) + FS;
                    } else if (parts[0].equals("OPT001")) {
                        fields = confirm + FS;
                    }
                }
                String frame = parts[0] + FS + status + FS + fields + ETX;
                out.write((ACK + "" + STX + frame + lrc(frame)).getBytes("ISO-8859-1"));
                out.flush();
            }
        }
    }

    private static String encrypt(String data, String workingKey) throws Exception {
        return Encryption.encriptarDES(Util.padMultiplo(Util.hexString(data.getBytes("ISO-8859-1")), 16, "1C"), workingKey);
    }

    private static char lrc(String s) {
        char lrc = 0;
        for (char c : s.toCharArray()) {
            lrc ^= c;
        }
        return lrc;
    }
}
