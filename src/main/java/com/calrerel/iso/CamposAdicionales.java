/*
 * Parses and builds the additional-fields text carried in several message variants, each selected
 * by a number from 1 to 6 passed to the constructor. Every variant starts with one ASCII digit
 * giving how many entries follow. Each entry is a one-digit code, in some variants a length byte,
 * then the value bytes. The setISO methods walk that layout with a running offset and store each
 * value in the matching field, and the toISO methods write the non-null fields back in ascending
 * code order with the count in front. The variants differ in which code maps to which field and in
 * whether entries carry a length byte.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;

public final class CamposAdicionales
{
	/**
	 * Value slots shared by every variant. Null means the entry is absent, which each toISO method
	 * checks before writing it, and the parsers only overwrite the slots whose code appears in the
	 * input.
	 */
	private String _IVA;
	private String _Servicios;
	private String _Propina;
	private String _Intereses;
	private String _MontoFijo;
	private String _CargoAdicional;

	private String _NumeroAutorizacion;
	private String _CampoLibre2;
	private String _CampoLibre3;
	private String _CampoLibre4;
	private String _CashOver;
        
        /**
         * Length bytes written by toISODF and toISOCC. '\022' is octal for 18, which is 0x12, so
         * the parsers read it back as 12 through the hex-as-decimal step; '\006' reads back as 6.
         * Both match the widths given to Util.zeropad.
         */
        private final byte[] _LongitudLarga = { (byte) '\022' };
        private final byte[] _LongitudCorta = { (byte) '\006' };

	public String getCashOver() { return _CashOver; }

	public void setCashOver(String _CashOver) { this._CashOver = _CashOver; }


	public String getCampoLibre2() { return _CampoLibre2; }

	public void setCampoLibre2(String _CampoLibre2) { this._CampoLibre2 = _CampoLibre2; }

	public String getCampoLibre3() { return _CampoLibre3; }

	public void setCampoLibre3(String _CampoLibre3) { this._CampoLibre3 = _CampoLibre3; }

	public String getCampoLibre4() { return _CampoLibre4; }

	public void setCampoLibre4(String _CampoLibre4) { this._CampoLibre4 = _CampoLibre4; }


	public String getCargoAdicional() { return _CargoAdicional; }

	public void setCargoAdicional(String _CargoAdicional) { this._CargoAdicional = _CargoAdicional; }

	public String getIVA() { return _IVA; }

	public void setIVA(String _IVA) { this._IVA = _IVA; }

	public String getIntereses() { return _Intereses; }

	public void setIntereses(String _Intereses) { this._Intereses = _Intereses; }

	public String getMontoFijo() { return _MontoFijo; }

	public void setMontoFijo(String _MontoFijo) { this._MontoFijo = _MontoFijo; }

	public String getNumeroAutorizacion() { return _NumeroAutorizacion; }

	public void setNumeroAutorizacion(String _NumeroAutorizacion) { this._NumeroAutorizacion = _NumeroAutorizacion; }

	public String getPropina() { return _Propina; }

	public void setPropina(String _Propina) { this._Propina = _Propina; }

	public String getServicios() { return _Servicios; }

	public void setServicios(String _Servicios) { this._Servicios = _Servicios; }


	/**
	 * Parses the variant whose entries carry their own length byte. For example, digit '1', code
	 * '5', length byte 0x06, then six bytes stores those six bytes as _NumeroAutorizacion. Codes 1
	 * to 6 are recognised, and code 6 is the last case, so it needs no break.
	 */
	protected void setISOCC(String Campo)
		throws Exception
	{
		int i = 0;
		int j = 0;
		int numCampos = 0;
		int lenCampos = 0;

		// getBytes uses the platform default charset. A null Campo fails here, before the try, so
		// it is not wrapped into the parse error.
		byte[] camposAdi = Campo.getBytes();
		try {
			// The count is one ASCII digit, so there are at most 9 entries; subtracting 48 turns
			// '0'..'9' into 0..9.
			numCampos = (camposAdi[lenCampos] - 48);
			lenCampos++;
			for (i = 0; i < numCampos; i++) {
				int numCampo = (camposAdi[lenCampos] - 48);
				lenCampos++;
				// la longitud viene en un byte cuyo valor hexadecimal se lee como decimal
				int lenInfo = Integer.parseInt(Integer.toHexString(camposAdi[lenCampos]));
				lenCampos++;

				// A length byte of 0x12 gives "12" from toHexString and so 12 bytes. A byte whose
				// hex form contains a letter makes parseInt throw, and the catch below reports it.
				byte[] infoAdi = new byte[lenInfo];
				for (j = 0; j < lenInfo; j++)
				{
					infoAdi[j] = camposAdi[(lenCampos++)];
				}
				// An unknown code falls through the switch and is ignored, but its value bytes
				// have already been consumed, so the offset stays aligned for the next entry.
				switch (numCampo) {
				case 1:
					this._IVA = new String(infoAdi);
					break;
				case 2:
					this._Servicios = new String(infoAdi);
					break;
				case 3:
					this._Propina = new String(infoAdi);
					break;
				case 4:
					this._Intereses = new String(infoAdi);
					break;
				case 5:
					this._NumeroAutorizacion = new String(infoAdi);
					break;
				case 6:
					this._MontoFijo = new String(infoAdi);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as input shorter than the count and lengths imply, surfaces as
			// this one message.
			throw new Exception("Error al desempaquetar los campos adicionales de ISO-CC");
		}
	}

	/**
	 * Parses the fixed-width variant: there is no length byte and every value is exactly 12 bytes.
	 * Here code 2 is _Propina and code 3 is _Servicios, the reverse of the other variants,
	 * matching toISOAST. Codes 1 to 5 are recognised.
	 */
	protected void setISOAST(String Campo)
		throws Exception
	{
		int i = 0;
		int j = 0;
		int numCampos = 0;
		int lenCampos = 0;
		// Every entry is one code digit plus 12 value bytes, so N entries need 1 + 13N bytes; two
		// entries need 27.
		int lenInfo = 12;

		byte[] camposAdi = Campo.getBytes();
		try {
			numCampos = (camposAdi[lenCampos] - 48);
			lenCampos++;
			for (i = 0; i < numCampos; i++) {
				int numCampo = (camposAdi[lenCampos] - 48);
				lenCampos++;
				byte[] infoAdi = new byte[lenInfo];
				for (j = 0; j < lenInfo; j++)
				{
					infoAdi[j] = camposAdi[(lenCampos++)];
				}
				switch (numCampo) {
				case 1:
					this._IVA = new String(infoAdi);
					break;
				case 2:
					this._Propina = new String(infoAdi);
					break;
				case 3:
					this._Servicios = new String(infoAdi);
					break;
				case 4:
					this._Intereses = new String(infoAdi);
					break;
				case 5:
					this._MontoFijo = new String(infoAdi);
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception("Error al desempaquetar los campos adicionales de ISO-AST");
		}
	}

	/**
	 * Fixed 12-byte entries with codes 1 to 9. Code 7 fills _CampoLibre2, whereas the HiCC and DF
	 * variants use 7 for _CashOver.
	 */
	protected void setISOMN(String Campo)
		throws Exception
	{
		int i = 0;
		int j = 0;
		int numCampos = 0;
		int lenCampos = 0;
		int lenInfo = 12;

		byte[] camposAdi = Campo.getBytes();
		try {
			numCampos = (camposAdi[lenCampos] - 48);
			lenCampos++;
			for (i = 0; i < numCampos; i++) {
				int numCampo = (camposAdi[lenCampos] - 48);
				lenCampos++;
				byte[] infoAdi = new byte[lenInfo];

				for (j = 0; j < lenInfo; j++)
				{
					infoAdi[j] = camposAdi[(lenCampos++)];
				}
				switch (numCampo) {
				case 1:
					this._IVA = new String(infoAdi);
					break;
				case 2:
					this._Servicios = new String(infoAdi);
					break;
				case 3:
					this._Propina = new String(infoAdi);
					break;
				case 4:
					this._Intereses = new String(infoAdi);
					break;
				case 5:
					this._MontoFijo = new String(infoAdi);
					break;
				case 6:
					this._CargoAdicional = new String(infoAdi);
					break;
				case 7:
					this._CampoLibre2 = new String(infoAdi);
					break;
				case 8:
					this._CampoLibre3 = new String(infoAdi);
					break;
				case 9:
					this._CampoLibre4 = new String(infoAdi);
				}
			}
		}
		catch (Exception e) {
			throw new Exception("Error al desempaquetar los campos adicionales de ISO-MN");
		}
	}

	/**
	 * Same fixed 12-byte layout as setISOMN, except that code 7 fills _CashOver.
	 */
	protected void setISOHiCC(String Campo)
			throws Exception
		{
			int i = 0;
			int j = 0;
			int numCampos = 0;
			int lenCampos = 0;
			int lenInfo = 12;

			byte[] camposAdi = Campo.getBytes();
			try {
				numCampos = (camposAdi[lenCampos] - 48);
				lenCampos++;
				for (i = 0; i < numCampos; i++) {
					int numCampo = (camposAdi[lenCampos] - 48);
					lenCampos++;
					byte[] infoAdi = new byte[lenInfo];
					for (j = 0; j < lenInfo; j++)
					{
						infoAdi[j] = camposAdi[(lenCampos++)];
					}
					switch (numCampo) {
					case 1:
						this._IVA = new String(infoAdi);
						break;
					case 2:
						this._Servicios = new String(infoAdi);
						break;
					case 3:
						this._Propina = new String(infoAdi);
						break;
					case 4:
						this._Intereses = new String(infoAdi);
						break;
					case 5:
						this._MontoFijo = new String(infoAdi);
						break;
					case 6:
						this._CargoAdicional = new String(infoAdi);
						break;
					case 7:
						this._CashOver = new String(infoAdi);
						break;
					case 8:
						this._CampoLibre3 = new String(infoAdi);
						break;
					case 9:
						this._CampoLibre4 = new String(infoAdi);
					}
				}
			}
			catch (Exception e)
			{
				throw new Exception("Error al desempaquetar los campos adicionales de ISO-HiCC");
			}
		}

	/**
	 * Length-prefixed layout like setISOCC, extended to codes 7 to 9: code 7 is _CashOver, and
	 * codes 8 and 9 are the free fields.
	 */
	protected void setISODF(String Campo)
		throws Exception
	{
		int i = 0;
		int j = 0;
		int numCampos = 0;
		int lenCampos = 0;

		byte[] camposAdi = Campo.getBytes();
		try {
			numCampos = (camposAdi[lenCampos] - 48);
			lenCampos++;
			for (i = 0; i < numCampos; i++) {
				int numCampo = (camposAdi[lenCampos] - 48);
				lenCampos++;
				// la longitud viene en un byte cuyo valor hexadecimal se lee como decimal
				int lenInfo = Integer.parseInt(Integer.toHexString(camposAdi[lenCampos]));
				lenCampos++;

				byte[] infoAdi = new byte[lenInfo];
				for (j = 0; j < lenInfo; j++)
				{
					infoAdi[j] = camposAdi[(lenCampos++)];
				}
				switch (numCampo) {
				case 1:
					this._IVA = new String(infoAdi);
					break;
				case 2:
					this._Servicios = new String(infoAdi);
					break;
				case 3:
					this._Propina = new String(infoAdi);
					break;
				case 4:
					this._Intereses = new String(infoAdi);
					break;
				case 5:
					this._NumeroAutorizacion = new String(infoAdi);
					break;
				case 6:
					this._MontoFijo = new String(infoAdi);
					break;
				case 7:
					this._CashOver = new String(infoAdi);
					break;
				case 8:
					this._CampoLibre3 = new String(infoAdi);
					break;
				case 9:
					this._CampoLibre4 = new String(infoAdi);
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception("Error al desempaquetar los campos adicionales de ISO-DF");
		}
	}

	/**
	 * Fixed 12-byte layout with the same code-to-field map as setISOMN.
	 */
	protected void setISOUB(String Campo)
		throws Exception
	{
		int i = 0;
		int j = 0;
		int numCampos = 0;
		int lenCampos = 0;
		int lenInfo = 12;

		byte[] camposAdi = Campo.getBytes();
		try {
			numCampos = (camposAdi[lenCampos] - 48);
			lenCampos++;
			for (i = 0; i < numCampos; i++) {
				int numCampo = (camposAdi[lenCampos] - 48);
				lenCampos++;
				byte[] infoAdi = new byte[lenInfo];
				for (j = 0; j < lenInfo; j++)
				{
					infoAdi[j] = camposAdi[(lenCampos++)];
				}
				switch (numCampo) {
				case 1:
					this._IVA = new String(infoAdi);
					break;
				case 2:
					this._Servicios = new String(infoAdi);
					break;
				case 3:
					this._Propina = new String(infoAdi);
					break;
				case 4:
					this._Intereses = new String(infoAdi);
					break;
				case 5:
					this._MontoFijo = new String(infoAdi);
					break;
				case 6:
					this._CargoAdicional = new String(infoAdi);
					break;
				case 7:
					this._CampoLibre2 = new String(infoAdi);
					break;
				case 8:
					this._CampoLibre3 = new String(infoAdi);
					break;
				case 9:
					this._CampoLibre4 = new String(infoAdi);
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception("Error al desempaquetar los campos adicionales de ISO-UB");
		}
	}

	/**
	 * Picks the parser from the variant number: 1 HiCC, 2 MN, 3 AST, 4 DF, 5 UB, 6 CC. Any other
	 * value, including 7 to 9, throws before any field is set.
	 */
	public CamposAdicionales(int trama, String Campo) throws Exception {
		
		switch(trama){
		case 1:
			this.setISOHiCC(Campo);
			break;
		case 2:
			this.setISOMN(Campo);
			break;
		case 3:
			this.setISOAST(Campo);
			break;
		case 4:
			this.setISODF(Campo);
			break;
		case 5:
			this.setISOUB(Campo);
			break;
		case 6:
			this.setISOCC(Campo);
			break;
		case 7:
			throw new Exception("Campos adicionales de trama 7 no soportados");
		case 8:
			throw new Exception("Campos adicionales de trama 8 no soportados");
		case 9:
			throw new Exception("Campos adicionales de trama 9 no soportados");
		default:
			throw new Exception("Campos adicionales de trama " + trama + " no soportados");
		}

	}

	/**
	 * Leaves every field null, so a caller can fill the setters and then call one of the toISO
	 * methods.
	 */
	public CamposAdicionales()
	{
	}

	/**
	 * Writes each non-null field as its code digit followed by the value passed through
	 * Util.zeropad with width 12, the fixed width setISOHiCC reads back. Fields are visited in
	 * code order 1 to 9, with code 7 as _CashOver, so the output parses back into the same fields.
	 */
	public String toISOHiCC() throws SomeException {
		String Campo = "";

		int cantidad = 0;

		if (this._IVA != null)
		{
			Campo = Campo + 1 + Util.zeropad(this._IVA, 12);
			cantidad++;
		}
		if (this._Servicios != null)
		{
			Campo = Campo + 2 + Util.zeropad(this._Servicios, 12);
			cantidad++;
		}
		if (this._Propina != null)
		{
			Campo = Campo + 3 + Util.zeropad(this._Propina, 12);
			cantidad++;
		}
		if (this._Intereses != null)
		{
			Campo = Campo + 4 + Util.zeropad(this._Intereses, 12);
			cantidad++;
		}
		if (this._MontoFijo != null)
		{
			Campo = Campo + 5 + Util.zeropad(this._MontoFijo, 12);
			cantidad++;
		}
		if (this._CargoAdicional != null)
		{
			Campo = Campo + 6 + Util.zeropad(this._CargoAdicional, 12);
			cantidad++;
		}
		if (this._CashOver != null)
		{
			Campo = Campo + 7 + Util.zeropad(this._CashOver, 12);
			cantidad++;
		}
		if (this._CampoLibre3 != null)
		{
			Campo = Campo + 8 + Util.zeropad(this._CampoLibre3, 12);
			cantidad++;
		}
		if (this._CampoLibre4 != null)
		{
			Campo = Campo + 9 + Util.zeropad(this._CampoLibre4, 12);
			cantidad++;
		}
		// The count is prepended last because it is only known after every field has been checked.
		// With at most 9 fields it stays one digit, as the parsers expect.
		Campo = Integer.toString(cantidad) + Campo;

		return Campo;
	}

	/**
	 * Same layout as toISOHiCC, but code 7 carries _CampoLibre2, mirroring setISOMN. With only
	 * _IVA set, the result is "1", then "1", then the padded value.
	 */
	public String toISOMN() throws SomeException {
		String Campo = "";

		int cantidad = 0;

		if (this._IVA != null)
		{
			Campo = Campo + 1 + Util.zeropad(this._IVA, 12);
			cantidad++;
		}
		if (this._Servicios != null)
		{
			Campo = Campo + 2 + Util.zeropad(this._Servicios, 12);
			cantidad++;
		}
		if (this._Propina != null)
		{
			Campo = Campo + 3 + Util.zeropad(this._Propina, 12);
			cantidad++;
		}
		if (this._Intereses != null)
		{
			Campo = Campo + 4 + Util.zeropad(this._Intereses, 12);
			cantidad++;
		}
		if (this._MontoFijo != null)
		{
			Campo = Campo + 5 + Util.zeropad(this._MontoFijo, 12);
			cantidad++;
		}
		if (this._CargoAdicional != null)
		{
			Campo = Campo + 6 + Util.zeropad(this._CargoAdicional, 12);
			cantidad++;
		}
		if (this._CampoLibre2 != null)
		{
			Campo = Campo + 7 + Util.zeropad(this._CampoLibre2, 12);
			cantidad++;
		}
		if (this._CampoLibre3 != null)
		{
			Campo = Campo + 8 + Util.zeropad(this._CampoLibre3, 12);
			cantidad++;
		}
		if (this._CampoLibre4 != null)
		{
			Campo = Campo + 9 + Util.zeropad(this._CampoLibre4, 12);
			cantidad++;
		}
		Campo = Integer.toString(cantidad) + Campo;

		return Campo;
	}

	/**
	 * Only five fields are written, with code 2 as _Propina and code 3 as _Servicios, matching
	 * setISOAST. Other fields are left out even if set.
	 */
	public String toISOAST() throws SomeException {
		String Campo = "";

		int cantidad = 0;

		if (this._IVA != null)
		{
			Campo = Campo + 1 + Util.zeropad(this._IVA, 12);
			cantidad++;
		}
		if (this._Propina != null)
		{
			Campo = Campo + 2 + Util.zeropad(this._Propina, 12);
			cantidad++;
		}
		if (this._Servicios != null)
		{
			Campo = Campo + 3 + Util.zeropad(this._Servicios, 12);
			cantidad++;
		}
		if (this._Intereses != null)
		{
			Campo = Campo + 4 + Util.zeropad(this._Intereses, 12);
			cantidad++;
		}
		if (this._MontoFijo != null)
		{
			Campo = Campo + 5 + Util.zeropad(this._MontoFijo, 12);
			cantidad++;
		}
		Campo = Integer.toString(cantidad) + Campo;

		return Campo;
	}

	/**
	 * Each entry is a code digit, a length byte, then the padded value. _NumeroAutorizacion uses
	 * the short length byte and width 6, and all other fields use the long byte and width 12. new
	 * String on a one-byte array decodes with the default charset.
	 */
	public String toISODF() throws SomeException {
		String Campo = "";

		int cantidad = 0;

		if (this._IVA != null)
		{
			Campo = Campo + 1 + new String(this._LongitudLarga) + Util.zeropad(this._IVA, 12);
			cantidad++;
		}
		if (this._Servicios != null)
		{
			Campo = Campo + 2 + new String(this._LongitudLarga) + Util.zeropad(this._Servicios, 12);
			cantidad++;
		}
		if (this._Propina != null)
		{
			Campo = Campo + 3 + new String(this._LongitudLarga) + Util.zeropad(this._Propina, 12);
			cantidad++;
		}
		if (this._Intereses != null)
		{
			Campo = Campo + 4 + new String(this._LongitudLarga) + Util.zeropad(this._Intereses, 12);
			cantidad++;
		}
		if (this._NumeroAutorizacion != null)
		{
			// Width 6 here must agree with the length byte, since setISODF reads exactly as many
			// bytes as that byte states.
			Campo = Campo + 5 + new String(this._LongitudCorta) + Util.zeropad(this._NumeroAutorizacion, 6);
			cantidad++;
		}
		if (this._MontoFijo != null)
		{
			Campo = Campo + 6 + new String(this._LongitudLarga) + Util.zeropad(this._MontoFijo, 12);
			cantidad++;
		}
		if (this._CashOver != null)
		{
			Campo = Campo + 7 + new String(this._LongitudLarga) + Util.zeropad(this._CashOver, 12);
			cantidad++;
		}
		if (this._CampoLibre3 != null)
		{
			Campo = Campo + 8 + new String(this._LongitudLarga) + Util.zeropad(this._CampoLibre3, 12);
			cantidad++;
		}
		if (this._CampoLibre4 != null)
		{
			Campo = Campo + 9 + new String(this._LongitudLarga) + Util.zeropad(this._CampoLibre4, 12);
			cantidad++;
		}
		Campo = Integer.toString(cantidad) + Campo;

		return Campo;
	}

	/**
	 * Same layout and code map as toISOMN, matching setISOUB.
	 */
	public String toISOUB() throws SomeException {
		String Campo = "";

		int cantidad = 0;

		if (this._IVA != null)
		{
			Campo = Campo + 1 + Util.zeropad(this._IVA, 12);
			cantidad++;
		}
		if (this._Servicios != null)
		{
			Campo = Campo + 2 + Util.zeropad(this._Servicios, 12);
			cantidad++;
		}
		if (this._Propina != null)
		{
			Campo = Campo + 3 + Util.zeropad(this._Propina, 12);
			cantidad++;
		}
		if (this._Intereses != null)
		{
			Campo = Campo + 4 + Util.zeropad(this._Intereses, 12);
			cantidad++;
		}
		if (this._MontoFijo != null)
		{
			Campo = Campo + 5 + Util.zeropad(this._MontoFijo, 12);
			cantidad++;
		}
		if (this._CargoAdicional != null)
		{
			Campo = Campo + 6 + Util.zeropad(this._CargoAdicional, 12);
			cantidad++;
		}
		if (this._CampoLibre2 != null)
		{
			Campo = Campo + 7 + Util.zeropad(this._CampoLibre2, 12);
			cantidad++;
		}
		if (this._CampoLibre3 != null)
		{
			Campo = Campo + 8 + Util.zeropad(this._CampoLibre3, 12);
			cantidad++;
		}
		if (this._CampoLibre4 != null)
		{
			Campo = Campo + 9 + Util.zeropad(this._CampoLibre4, 12);
			cantidad++;
		}
		Campo = Integer.toString(cantidad) + Campo;

		return Campo;
	}

	/**
	 * Length-prefixed like toISODF but limited to codes 1 to 6, the ones setISOCC recognises.
	 */
	public String toISOCC() throws SomeException {
		String Campo = "";
		int cantidad = 0;

		if (this._IVA != null)
		{
			Campo = Campo + 1 + new String(this._LongitudLarga) + Util.zeropad(this._IVA, 12);
			cantidad++;
		}
		if (this._Servicios != null)
		{
			Campo = Campo + 2 + new String(this._LongitudLarga) + Util.zeropad(this._Servicios, 12);
			cantidad++;
		}
		if (this._Propina != null)
		{
			Campo = Campo + 3 + new String(this._LongitudLarga) + Util.zeropad(this._Propina, 12);
			cantidad++;
		}
		if (this._Intereses != null)
		{
			Campo = Campo + 4 + new String(this._LongitudLarga) + Util.zeropad(this._Intereses, 12);
			cantidad++;
		}
		if (this._NumeroAutorizacion != null)
		{
			Campo = Campo + 5 + new String(this._LongitudCorta) + Util.zeropad(this._NumeroAutorizacion, 6);
			cantidad++;
		}
		if (this._MontoFijo != null)
		{
			Campo = Campo + 6 + new String(this._LongitudLarga) + Util.zeropad(this._MontoFijo, 12);
			cantidad++;
		}
		// For example, with only _Propina set the result is "1", then "3", then the long length
		// byte, then the padded value.
		Campo = Integer.toString(cantidad) + Campo;

		return Campo;
	}
}
