package com.calrerel.lib;

/**
 * Key-value settings. Getters with a second argument return it when the key is missing; the
 * one-argument forms leave that case to the implementation.
 */
public interface Configuration   
{
   // Retorna el valor de una variable .
   String get(String psPropiedad); 

   // retorna el valor de una variable separado en un arreglo. ",".
   String[] getAll(String psPropiedad); 

   int[] getInts(String psPropiedad);
   long[] getLongs(String psPropiedad);
   double[] getDoubles(String psPropiedad);
   boolean[] getBooleans(String psPropiedad);

   //Retornara un valor por defecto en caso no exista la key
   String get(String psPropiedad, String psDefVal); 

   int getInt(String psPropidad);
   int getInt(String psPropidad, int pnDefault);
   long getLong(String psPropiedad);
   long getLong(String psPropiedad, long pnDefault);
   double getDouble(String psPropiedad);
   double getDouble(String psPropiedad, double pnDefault);
   boolean getBoolean(String psPropiedad);
   boolean getBoolean(String psPropiedad, boolean pbDefault);

   // Establece un valor a la variable
   void put(String psPropiedad, Object psValor); 
} // fin de la interfaz Configuration
