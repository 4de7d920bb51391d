/*
 * Parses one semicolon-separated field definition into length, field type, description and frame
 * type; only the length is trimmed and parsed as an int.
 */
package com.calrerel.iso;

/**
 * Una entrada fieldNNN del archivo IsoPackegerConfig.properties:
 * longitud;tipo de campo;descripcion;tipo de trama (ASCII o BINARY).
 */
public class InfCamposIso {

    private final int _iLongitud;
    private final String _sTipoCampo;
    private final String _sDescripcion;
    private final String _sTipoTrama;

    public InfCamposIso(String sEntrada) {
        // split drops trailing empty parts, so "12;IF_CHAR;Nombre;" has 3 parts and throws
        // ArrayIndexOutOfBoundsException; a non-numeric length throws NumberFormatException.
        String[] partes = sEntrada.split(";");
        _iLongitud = Integer.parseInt(partes[0].trim());
        _sTipoCampo = partes[1];
        _sDescripcion = partes[2];
        _sTipoTrama = partes[3];
    }

    public int getLongitud() {
        return _iLongitud;
    }

    public String getTipoCampo() {
        return _sTipoCampo;
    }

    public String getDescripcion() {
        return _sDescripcion;
    }

    public String getTipoTrama() {
        return _sTipoTrama;
    }
}
