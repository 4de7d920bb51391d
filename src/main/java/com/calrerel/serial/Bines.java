package com.calrerel.serial;

/**
 * Bin range entry whose natural order is BinInicio only. The other fields take no part in
 * ordering, so two entries with the same start compare as equal.
 */
public class Bines implements Comparable {

    private String BinInicio;
    private String BinFin;
    private String Adquiriente;
    private String Cadena;
    private int Result;

    @Override
    public String toString() {
        // Result is printed before Cadena, unlike the field order. For example, fields "400000",
        // "499999", "X", 5, "C" give "400000:499999:X:5:C". Null fields print as "null".
        return BinInicio + ":" + BinFin + ":" + Adquiriente + ":" + Result + ":" + Cadena;
    }

    public Bines() {
        
    }

    /**
     * Result comes before Cadena in the argument list.
     */
    public Bines(String BinInicio, String BinFin, String Adquiriente, int Result, String Cadena) {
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
    public int getResult() {
        return Result;
    }

    /**
     * Set the value of Result
     *
     * @param Result new value of Result
     */
    public void setResult(int Result) {
        this.Result = Result;
    }

    @Override
    public int compareTo(Object o) {
        // The argument must be a Bines, or a ClassCastException is thrown. BinInicio must be
        // non-null on this object.
        Bines obin = (Bines) o;
        // The comparison is lexicographic and ignores case, so "45" sorts after "400000".
        return BinInicio.compareToIgnoreCase(obin.BinInicio);
    }

    //The compare method returns a negative integer, zero, or a positive integer as the first argument is
    //less than, equal to, or greater than the second. 
    public int compareTo(Object o1, Object o2) {
        // Same ordering as compareTo(Object). This overload belongs to neither Comparable nor
        // Comparator, so sorting never calls it by itself.
        Bines bines1 = (Bines) o1;
        Bines bines2 = (Bines) o2;
        return bines1.getBinInicio().compareToIgnoreCase(bines2.getBinInicio());
    }
}
