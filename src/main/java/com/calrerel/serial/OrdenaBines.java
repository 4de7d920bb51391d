package com.calrerel.serial;

/**
 * Like Bines, but Result is a String and the natural order follows Result, not BinInicio.
 */
public class OrdenaBines implements Comparable {

    private String BinInicio;
    private String BinFin;
    private String Adquiriente;
    private String Cadena;
    private String Result;

    @Override
    public String toString() {
        // Same layout as Bines, with Result before Cadena. Null fields print as "null".
        return BinInicio + ":" + BinFin + ":" + Adquiriente + ":" + Result + ":" + Cadena;
    }

    public OrdenaBines() {
        
    }

    /**
     * Result comes before Cadena in the argument list.
     */
    public OrdenaBines(String BinInicio, String BinFin, String Adquiriente, String Result, String Cadena) {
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

    @Override
    public int compareTo(Object o) {
        // The argument must be an OrdenaBines, and both Result values must be non-null.
        OrdenaBines obin = (OrdenaBines) o;
        // The comparison is textual and ignores case, so "10" sorts before "9" and "abc" equals
        // "ABC".
        return Result.compareToIgnoreCase(obin.Result);
    }

    //The compare method returns a negative integer, zero, or a positive integer as the first argument is
    //less than, equal to, or greater than the second. 
    public int compareTo(Object o1, Object o2) {
        // Same ordering as compareTo(Object). Sorting never calls this overload by itself.
        OrdenaBines bines1 = (OrdenaBines) o1;
        OrdenaBines bines2 = (OrdenaBines) o2;
        return bines1.getResult().compareToIgnoreCase(bines2.getResult());
    }
}
