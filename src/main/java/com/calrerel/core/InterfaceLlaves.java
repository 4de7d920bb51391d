package com.calrerel.core;

public interface InterfaceLlaves {
	
	/***************************************************************************
	 * Permite Obtener la sección Derecha de la llave.
	 * @return bLlaveDerecha
	 *************************************************************************** 
	 */
	public byte[] getbLlaveDerecha();
	
	/***************************************************************************
	 * Permite Obtener la sección Izquierda de la llave.
	 * @return bLlaveIzquierda
	 *************************************************************************** 
	 */
	public byte[] getbLlaveIzquierda();
	
	/***************************************************************************
	 * Permite establecer la sección Derecha de la llave.
	 * @param bLlaveDerecha
	 *************************************************************************** 
	 */
	public void setbLlaveDerecha(byte[] bLlaveDerecha);
	
	/***************************************************************************
	 * Permite establecer la sección Izquierda de la llave.
	 * @param bLlaveIzquierda
	 *************************************************************************** 
	 */
	public void setbLlaveIzquierda(byte[] bLlaveIzquierda);
}
