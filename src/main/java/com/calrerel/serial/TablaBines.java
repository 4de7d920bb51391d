package com.calrerel.serial;

/**
 * Same fields as OrdenaBines but without Comparable. Sorting it by natural order throws a
 * ClassCastException.
 */
public class TablaBines{

    private String BinInicio;
    private String BinFin;
    private String Adquiriente;
    private String Cadena;
    private String Result;

    @Override
    public String toString() {
        // Fields "1", "2", "A", "R", "C" print as "1:2:A:R:C", with Result before Cadena. Null
        // fields print as "null".
        return BinInicio + ":" + BinFin + ":" + Adquiriente + ":" + Result + ":" + Cadena;
    }

    public TablaBines() {
        
    }

    /**
     * Result comes before Cadena in the argument list, which does not match the field declaration
     * order.
     */
    public TablaBines(String BinInicio, String BinFin, String Adquiriente, String Result, String Cadena) {
        this.BinInicio = BinInicio;
        this.BinFin = BinFin;
        this.Adquiriente = Adquiriente;
        this.Cadena = Cadena;
        this.Result = Result;
    }

    /**
     * Get the value of BinInicio
     *
     * @return the value of BinInicio
     */
    public String getBinInicio() {
        return BinInicio;
    }

    /**
     * Set the value of BinInicio
     *
     * @param BinInicio new value of BinInicio
     */
    public void setBinInicio(String BinInicio) {
        this.BinInicio = BinInicio;
    }

    /**
     * Get the value of BinFin
     *
     * @return the value of BinFin
     */
    public String getBinFin() {
        return BinFin;
    }

    /**
     * Set the value of BinFin
     *
     * @param BinFin new value of BinFin
     */
    public void setBinFin(String BinFin) {
        this.BinFin = BinFin;
    }

    /**
     * Get the value of Adquiriente
     *
     * @return the value of Adquiriente
     */
    public String getAdquiriente() {
        return Adquiriente;
    }

    /**
     * Set the value of Adquiriente
     *
     * @param Adquiriente new value of Adquiriente
     */
    public void setAdquiriente(String Adquiriente) {
        this.Adquiriente = Adquiriente;
    }

    /**
     * Get the value of Cadena
     *
     * @return the value of Cadena
     */
    public String getCadena() {
        return Cadena;
    }

    /**
     * Set the value of Cadena
     *
     * @param Cadena new value of Cadena
     */
    public void setCadena(String Cadena) {
        this.Cadena = Cadena;
    }

    /**
     * Get the value of Result
     *
     * @return the value of Result
     */
    public String getResult() {
        return Result;
    }

    /**
     * Set the value of Result
     *
     * @param Result new value of Result
     */
    public void setResult(String Result) {
        this.Result = Result;
    }

}
