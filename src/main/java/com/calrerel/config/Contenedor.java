/*
 * Immutable serializable record of one BIN range row. It holds the start BIN, end BIN and fixed
 * amount as strings, and the amount-confirmation and CVV codes as ints; the constructor sets them
 * and the getters only read them back.
 */
package com.calrerel.config;

import java.io.Serializable;

/**
 * Un rango de BIN de conf/CONFIG01: confirmarMonto 0 NO, 1 SI; cvv 0 ninguno, 1 de 3 digitos,
 * 2 de 4 digitos.
 */
public class Contenedor implements Serializable {

    /**
     * Kept fixed so a Hashtable of these already written to conf/CONFIG01 still reads back; if it
     * changes, ManejoArchivos.getObject fails and returns null.
     */
    private static final long serialVersionUID = 1L;

    private final String _sBinInicial;
    private final String _sBinFinal;
    private final String _sMontoFijo;
    private final int _iConfirmarMonto;
    private final int _iCvv;

    public Contenedor(String sBinInicial, String sBinFinal, String sMontoFijo, int iConfirmarMonto, int iCvv) {
        _sBinInicial = sBinInicial;
        _sBinFinal = sBinFinal;
        _sMontoFijo = sMontoFijo;
        _iConfirmarMonto = iConfirmarMonto;
        _iCvv = iCvv;
    }

    public String getBinInicial() {
        return _sBinInicial;
    }

    public String getBinFinal() {
        return _sBinFinal;
    }

    public String getMontoFijo() {
        return _sMontoFijo;
    }

    public int getConfirmarMonto() {
        return _iConfirmarMonto;
    }

    public int getCvv() {
        return _iCvv;
    }
}
