/*
 * Declares five private fields and no constructors, accessors or other methods.
 */
package com.calrerel.serial;

public class Lista {
    
    private String BinInicio;
    private String BinFin;
    private String Adquiriente;
    private String Cadena;
    private int Result;
    
}
