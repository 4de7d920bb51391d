/*
 * Builds 304-character flat frames for the tests from fixed values, differing only in type, CVV
 * and authorization. Each field is left-justified and space-padded to its width. The length check
 * fails at once if the field widths stop summing to 304.
 */
package com.calrerel.cnx;

/**
 * Tramas planas de 304 caracteres de la caja para las pruebas.
 */
public final class Tramas {

    public static final String TRACK2 = "4111111111111111=25121010000000000000";
    public static final String TRACK1 = "%B4111111111111111^PEREZ/JUAN^2512101000000000000000?";

    public static String plana(String sTipo, String sCvv, String sAutorizacion) {
        // The widths add up as follows: 10 for the type and fixed codes, 37 for track 2, 3+4, four
        // 12-digit amounts totalling 48, 36, 6+6+8+6, 8+15+6, 99 for track 1, and 12. The total is
        // 304.
        String trama = sTipo + "30" + "0000" + "00" + relleno(TRACK2, 37) + "022" + relleno(sCvv, 4)
                + "000000001000" + "000000000900" + "000000000000" + "000000000100" + relleno("", 36)
                + "000123" + "101500" + "20261217" + relleno(sAutorizacion, 6) + "TERM0001" + "MERCHANT0000001"
                + "000001" + relleno(TRACK1, 99) + relleno("", 12);
        // An input longer than its width is not truncated by relleno, so this check is what
        // catches it.
        if (trama.length() != 304) {
            throw new IllegalArgumentException("trama de " + trama.length());
        }
        return trama;
    }

    public static String venta() {
        return plana("01", "", "");
    }

    private static String relleno(String s, int n) {
        return String.format("%-" + n + "s", s);
    }
}
