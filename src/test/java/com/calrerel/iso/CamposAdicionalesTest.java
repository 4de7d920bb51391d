/*
 * Checks that each ISO serializer of CamposAdicionales (HiCC, MN, AST, DF, UB, CC) reads back
 * through the constructor with the matching frame type 1 to 6. Each format keeps its own subset of
 * values, 12-digit zero-padded. It also checks that an unsupported type or truncated data throws.
 */
package com.calrerel.iso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Cada formato de campos adicionales se lee de vuelta con su tipo de trama.
 */
public class CamposAdicionalesTest {

    /**
     * Sets every field to a distinct value, so any field dropped or moved by a format shows up in
     * the summary.
     */
    private static CamposAdicionales todos() {
        CamposAdicionales campos = new CamposAdicionales();
        campos.setIVA("100");
        campos.setServicios("200");
        campos.setPropina("300");
        campos.setIntereses("400");
        campos.setMontoFijo("500");
        campos.setNumeroAutorizacion("123456");
        campos.setCargoAdicional("600");
        campos.setCashOver("700");
        campos.setCampoLibre2("720");
        campos.setCampoLibre3("800");
        campos.setCampoLibre4("900");
        return campos;
    }

    /**
     * Joins all getters with "|", so a field a format does not carry prints as "null".
     */
    private static String resumen(CamposAdicionales c) {
        return c.getIVA() + "|" + c.getServicios() + "|" + c.getPropina() + "|" + c.getIntereses() + "|" + c.getMontoFijo()
                + "|" + c.getNumeroAutorizacion() + "|" + c.getCargoAdicional() + "|" + c.getCashOver() + "|"
                + c.getCampoLibre2() + "|" + c.getCampoLibre3() + "|" + c.getCampoLibre4();
    }

    @Test
    public void cadaFormatoSeLeeConSuTrama() throws Exception {
        CamposAdicionales campos = todos();
        String hiCC = campos.toISOHiCC();
        // The first 27 characters are "9", then "1" with IVA padded to 12 digits, then "2" with
        // services: "100" becomes "000000000100".
        assertEquals("9" + "1000000000100" + "2000000000200", hiCC.substring(0, 27));
        assertEquals("000000000100|000000000200|000000000300|000000000400|000000000500|null|000000000600|000000000700|null|000000000800|000000000900",
                resumen(new CamposAdicionales(1, hiCC)));
        // Formats 2 and 5 carry CampoLibre2 but not CashOver or the authorization.
        assertEquals("000000000100|000000000200|000000000300|000000000400|000000000500|null|000000000600|null|000000000720|000000000800|000000000900",
                resumen(new CamposAdicionales(2, campos.toISOMN())));
        // Format 3 keeps only the first five amounts.
        assertEquals("000000000100|000000000200|000000000300|000000000400|000000000500|null|null|null|null|null|null",
                resumen(new CamposAdicionales(3, campos.toISOAST())));
        // Format 4 keeps the authorization and CashOver but drops the extra charge and
        // CampoLibre2.
        assertEquals("000000000100|000000000200|000000000300|000000000400|000000000500|123456|null|000000000700|null|000000000800|000000000900",
                resumen(new CamposAdicionales(4, campos.toISODF())));
        assertEquals("000000000100|000000000200|000000000300|000000000400|000000000500|null|000000000600|null|000000000720|000000000800|000000000900",
                resumen(new CamposAdicionales(5, campos.toISOUB())));
        assertEquals("000000000100|000000000200|000000000300|000000000400|000000000500|123456|null|null|null|null|null",
                resumen(new CamposAdicionales(6, campos.toISOCC())));
        // An empty object serializes to "0", and reading "0" leaves every value null.
        assertEquals("0", new CamposAdicionales().toISOHiCC());
        assertNull(new CamposAdicionales(1, "0").getIVA());
    }

    @Test
    public void tramasNoSoportadasYDatosTruncadosSonErrores() {
        // Type 7 is unsupported. "11000" is too short for format 1's 12-digit value, and "1" is
        // too short for format 6. Any exception type passes.
        for (Object[] caso : new Object[][] { { 7, "0" }, { 1, "11000" }, { 6, "1" } }) {
            try {
                new CamposAdicionales((Integer) caso[0], (String) caso[1]);
                fail("sin error para la trama " + caso[0]);
            } catch (Exception e) {
                // esperado
            }
        }
    }
}
