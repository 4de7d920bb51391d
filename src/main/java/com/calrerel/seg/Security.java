package com.calrerel.seg;

import com.calrerel.exception.JCEHandlerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.NoSuchPaddingException;

/**
 * Implementación de seguridad para el almacenamiento de llaves cifradas con las llaves KEK.
 */
public class Security {
	
	private File _file = new File("Security.properties");
	private Properties _properties = new Properties();
	private String _sLlaveIzquierda, _sLlaveDerecha,
						_sLlaveDerivacionIzquierda, _sLlaveDerivacionDerecha,
						_workingKey;	
	private static final String _sLlaveKEKIzquierda = "KEK_IZQUIERDA_PLACEHOLDER",
									_sLlaveKEKDerecha = "KEK_DERECHA_PLACEHOLDER";
	
	/**
	 * Obtiene llave KEK derecha.
	 * @return La llave.
	 */
	public static String getsLlaveKEKDerecha() {
		return _sLlaveKEKDerecha;
	}

	/**
	 * Obtiene llave KEK izquierda.
	 * @return La llave.
	 */
	public static String getsLlaveKEKIzquierda() {
		return _sLlaveKEKIzquierda;
	}

	/**
	 * Establece los valores en el archivo de propiedades.
	 * @param sIdentificador El identificador.
	 * @param sContenido El contenido del identificador.
	 * @param sComentario El comentario.
	 * @throws IOException Error al establecer los valores.
	 */
	private void setProperties(String sIdentificador, String sContenido, String sComentario) throws IOException {
		_properties.setProperty(sIdentificador, sContenido);
		try (FileOutputStream output = new FileOutputStream(_file)) {
			_properties.store(output, sComentario);
		}
	}	
	
	/**
	 * Obtiene llave derecha.
	 * @return La llave.
	 */
	public String getsLlaveDerecha() 
		throws IOException, JCEHandlerException, NoSuchAlgorithmException, NoSuchPaddingException {	
		try (FileInputStream input = new FileInputStream(_file)) {
			_properties.load(input);
		}
		_sLlaveDerecha = _properties.getProperty("LlaveDerecha");
		return Encryption.desencriptar3DES(_sLlaveDerecha, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
	}

	/**
	 * Establece llave derecha.
	 * @param sLlaveDerecha La llave.
	 * @throws IOException Error al establecer.
	 * @throws NoSuchAlgorithmException Error al crear el algoritmo.
	 * @throws NoSuchPaddingException Error al hacer el padding.
	 * @throws JCEHandlerException Error al transformar.
	 */
	public void setsLlaveDerecha(String sLlaveDerecha) 
		throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {		
		_sLlaveDerecha = Encryption.encriptar3DES(sLlaveDerecha, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
		setProperties("LlaveDerecha", _sLlaveDerecha, null);
	}

	/**
	 * Obtiene la llave de derivación derecha.
	 * @return La llave.
	 */
	public String getsLlaveDerivacionDerecha() 
		throws IOException, JCEHandlerException, NoSuchAlgorithmException, NoSuchPaddingException {		
		try (FileInputStream input = new FileInputStream(_file)) {
			_properties.load(input);
		}
		_sLlaveDerivacionDerecha = _properties.getProperty("LlaveDerivacionDerecha");
		return Encryption.desencriptar3DES(_sLlaveDerivacionDerecha, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
	}

	/**
	 * Establece la llave de derivación derecha.
	 * @param sLlaveDerivacionDerecha La llave.
	 * @throws IOException Error al establecer.
	 * @throws NoSuchAlgorithmException Error al crear el algoritmo.
	 * @throws NoSuchPaddingException Error al hacer el padding.
	 * @throws JCEHandlerException Error al transformar.
	 */
	public void setsLlaveDerivacionDerecha(String sLlaveDerivacionDerecha) 
		throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {		
		_sLlaveDerivacionDerecha = Encryption.encriptar3DES(sLlaveDerivacionDerecha, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
		setProperties("LlaveDerivacionDerecha", _sLlaveDerivacionDerecha, null);
	}

	/**
	 * Obtiene la llave de derivación izquierda.
	 * @return La llave.
	 */
	public String getsLlaveDerivacionIzquierda() 
		throws IOException, JCEHandlerException, NoSuchAlgorithmException, NoSuchPaddingException {		
		try (FileInputStream input = new FileInputStream(_file)) {
			_properties.load(input);
		}
		_sLlaveDerivacionIzquierda = _properties.getProperty("LlaveDerivacionIzquierda");
		return Encryption.desencriptar3DES(_sLlaveDerivacionIzquierda, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
	}

	/**
	 * Establece la llave de derivación izquierda.
	 * @param sLlaveDerivacionIzquierda La llave.
	 * @throws IOException Error al establecer.
	 * @throws NoSuchAlgorithmException Error al crear el algoritmo.
	 * @throws NoSuchPaddingException Error al hacer el padding.
	 * @throws JCEHandlerException Error al transformar.
	 */
	public void setsLlaveDerivacionIzquierda(String sLlaveDerivacionIzquierda) 
		throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {		
		_sLlaveDerivacionIzquierda = Encryption.encriptar3DES(sLlaveDerivacionIzquierda, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
		setProperties("LlaveDerivacionIzquierda", _sLlaveDerivacionIzquierda, null);
	}

	/**
	 * Obtiene llave izquierda.
	 * @return La llave.
	 */
	public String getsLlaveIzquierda() 
		throws IOException, JCEHandlerException, NoSuchAlgorithmException, NoSuchPaddingException {		
		try (FileInputStream input = new FileInputStream(_file)) {
			_properties.load(input);
		}
		_sLlaveIzquierda = _properties.getProperty("LlaveIzquierda");
		return Encryption.desencriptar3DES(_sLlaveIzquierda, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
	}

	/**
	 * Establece llave izquierda.
	 * @param sLlaveIzquierda La llave.
	 * @throws IOException Error al establecer.
	 * @throws NoSuchAlgorithmException Error al crear el algoritmo.
	 * @throws NoSuchPaddingException Error al hacer el padding.
	 * @throws JCEHandlerException Error al transformar.
	 */
	public void setsLlaveIzquierda(String sLlaveIzquierda) 
		throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {	
		_sLlaveIzquierda = Encryption.encriptar3DES(sLlaveIzquierda, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
		setProperties("LlaveIzquierda", _sLlaveIzquierda, null);
	}
	
	/**
	 * Obtiene la llave de trabajo.
	 * @return La llave.
	 */
	public String getWorkingKey() 
		throws IOException, JCEHandlerException, NoSuchAlgorithmException, NoSuchPaddingException {		
		try (FileInputStream input = new FileInputStream(_file)) {
			_properties.load(input);
		}
		_workingKey = _properties.getProperty("workingKey");
		return Encryption.desencriptar3DES(_workingKey, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
	}

	/**
	 * Establece la llave de trabajo.
	 * @param workingKey La llave.
	 * @throws IOException Error al establecer.
	 * @throws NoSuchAlgorithmException Error al crear el algoritmo.
	 * @throws NoSuchPaddingException Error al hacer el padding.
	 * @throws JCEHandlerException Error al transformar.
	 */
	public void setWorkingKey(String workingKey) 
		throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, JCEHandlerException {
		_workingKey = Encryption.encriptar3DES(workingKey, _sLlaveKEKIzquierda, _sLlaveKEKDerecha);
		setProperties("workingKey", _workingKey, null);
	}	
}
