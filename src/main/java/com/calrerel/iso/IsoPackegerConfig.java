/*
 * Builds the field packager table for an ISO message layout from a resource bundle rather than
 * from fixed code. The constructor runs init, which reads field 1's length to choose between 64
 * and 128 fields, then reads one bundle entry per field. Each entry's length, type code,
 * description and frame encoding go to addFieldIso, which stores a matching field packager at that
 * field's index. The filled array is then passed to setFieldPackager. A field whose type or frame
 * is not recognised keeps a null slot.
 */
package com.calrerel.iso;

import com.calrerel.exception.SomeException;
import com.calrerel.lib.Util;

import java.util.ResourceBundle;

public class IsoPackegerConfig extends ISOBasePackager {

	//Como se clasifican los valores de tipos de campos dentro de la clase.
	public static String _BITMAP	= "1"; // IFA_BITMAP 
	/**
	 * Type codes are compared as exact strings after trimming, so a bundle entry must hold one of
	 * these values, for example "10" for the three-digit length binary type.
	 */
	public static String _NUMERIC	= "2"; // IFA_NUMERIC
	public static String _LLNUM	= "3";	 // IFA_LLNUM
	public static String _AMOUNT	= "4";	 // IFA_AMOUNT
	public static String _LLCHAR	= "5"; // IFA_LLCHAR
	public static String _LLLCHAR	= "6";	 // IFA_LLLCHAR
	public static String _BINARY	= "7";	 // IFA_BINARY
	public static String _CHAR    = "8";	 // IF_CHAR
	public static String _LLBINARY= "9"; // IFA_LLBINARY
	public static String _LLLBINARY= "10"; // IFA_LLLBINARY
	
	/**
	 * Indexed by field number, with slot 0 included, so the array is one longer than the field
	 * count.
	 */
	protected ISOFieldPackager _isoFieldPackager[] = null;

	/**
	 * init must run first, because setFieldPackager receives whatever array init has built.
	 */
	public IsoPackegerConfig() throws SomeException {
		init();
		setFieldPackager(_isoFieldPackager);
	}

	private void init() throws SomeException {
		int iNumCampos=0, i=0, iCampo=0, iAuxiliar=0;
		iNumCampos = 64;
		InfCamposIso campo = null;
		
		// The bundle is found by the class's fully qualified name, and ResourceBundle.getBundle
		// throws MissingResourceException if no such bundle exists.
		ResourceBundle resourceBundle = ResourceBundle.getBundle(IsoPackegerConfig.class.getName());
		
		//para saber el numero de campos iso segun la norma a usar.
		campo = new InfCamposIso(resourceBundle.getString("field" + Util.zeropad(String.valueOf(1), 3)));
        // Field 1 is the bitmap. A length of 16 means a secondary bitmap is present, so the count
        // rises from 64 to 128.
        if (campo!=null) {
        	iAuxiliar = campo.getLongitud();
    		if (iAuxiliar==16)
    			iNumCampos=128;
        }
		
		//array con todos los campos posibles mas uno;		
		_isoFieldPackager = new ISOFieldPackager[iNumCampos+1];
		// The bound is inclusive. With 128 fields, for example, keys for fields 0 through 128 are
		// read into 129 slots.
		for(i=0;i<=iNumCampos;i++)
		{
			iCampo=i;
			// getString throws MissingResourceException for an absent key, so the bundle must
			// define every field up to the count.
			campo = new InfCamposIso(resourceBundle.getString("field" + Util.zeropad(String.valueOf(i), 3)));
			if (campo!=null)
				addFieldIso(iCampo, campo.getLongitud(), campo.getTipoCampo(), campo.getDescripcion(),campo.getTipoTrama());
			else {
				_isoFieldPackager=null;
				break;
			}
		}		
	}

	/**
	 * Datos que caracterizan cada tipo de campo.
	 * 
	 * @return false si el tipo de campo o de trama no es reconocido
	 */
	private boolean addFieldIso( int idField, int lenField, String tipo, String descripcion, String tipoTrama) {
		boolean result=true;
		
		// Trimming lets bundle values carry surrounding spaces. A null type or frame would throw
		// here.
		tipo=tipo.trim();
		tipoTrama=tipoTrama.trim();
		if (tipoTrama.compareTo("ASCII")==0) {
			if (tipo.compareTo(_BITMAP)==0)
				_isoFieldPackager[idField] = new IFA_BITMAP(lenField, descripcion);
			else if (tipo.compareTo(_NUMERIC)==0)
				_isoFieldPackager[idField] = new IFA_NUMERIC(lenField, descripcion);
			else if (tipo.compareTo(_LLNUM)==0)
				_isoFieldPackager[idField] = new IFA_LLNUM(lenField, descripcion);
			else if (tipo.compareTo(_AMOUNT)==0)
				_isoFieldPackager[idField] = new IFA_AMOUNT(lenField, descripcion);
			else if (tipo.compareTo(_LLCHAR)==0)
				_isoFieldPackager[idField] = new IFA_LLCHAR(lenField, descripcion);
			else if (tipo.compareTo(_LLLCHAR)==0)
				_isoFieldPackager[idField] = new IFA_LLLCHAR(lenField, descripcion);
			else if (tipo.compareTo(_BINARY)==0)
				_isoFieldPackager[idField] = new IFA_BINARY(lenField, descripcion);
			else if (tipo.compareTo(_CHAR)==0)
				_isoFieldPackager[idField] = new IF_CHAR(lenField, descripcion);
			else if (tipo.compareTo(_LLBINARY)==0)
				_isoFieldPackager[idField] = new IFA_LLBINARY(lenField, descripcion);
			else if (tipo.compareTo(_LLLBINARY)==0)
				_isoFieldPackager[idField] = new IFA_LLLBINARY(lenField, descripcion);
			else
				result=false;
		} else if (tipoTrama.compareTo("BINARY")==0) {
			// Most types use the IFB variants here. The plain character type uses IF_CHAR in both
			// frames.
			if (tipo.compareTo(_BITMAP)==0)
				_isoFieldPackager[idField] = new IFB_BITMAP(lenField, descripcion);
			else if (tipo.compareTo(_NUMERIC)==0)
				_isoFieldPackager[idField] = new IFB_NUMERIC(lenField, descripcion, true);
			else if (tipo.compareTo(_LLNUM)==0)
				_isoFieldPackager[idField] = new IFB_LLNUM(lenField, descripcion, false);
			else if (tipo.compareTo(_AMOUNT)==0)
				_isoFieldPackager[idField] = new IFB_AMOUNT(lenField, descripcion, true);
			else if (tipo.compareTo(_LLCHAR)==0)
				_isoFieldPackager[idField] = new IFB_LLCHAR(lenField, descripcion);
			else if (tipo.compareTo(_LLLCHAR)==0)
				_isoFieldPackager[idField] = new IFB_LLLCHAR(lenField, descripcion);
			else if (tipo.compareTo(_BINARY)==0)
				_isoFieldPackager[idField] = new IFB_BINARY(lenField, descripcion);
			else if (tipo.compareTo(_CHAR)==0)
				_isoFieldPackager[idField] = new IF_CHAR(lenField, descripcion);
			else if (tipo.compareTo(_LLBINARY)==0)
				_isoFieldPackager[idField] = new IFB_LLBINARY(lenField, descripcion);
			else if (tipo.compareTo(_LLLBINARY)==0)
				_isoFieldPackager[idField] = new IFB_LLLBINARY(lenField, descripcion);
			else
				result=false;
		} else 
			result=false;
		
		// A false result means no packager was stored, so that slot stays null.
		return result;
	}


}
