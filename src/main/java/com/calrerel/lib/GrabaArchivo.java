package com.calrerel.lib;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * Writes one message to a file on its own thread. The message is also printed to standard output
 * as soon as the object is built.
 */
public class GrabaArchivo extends Thread
{
	
	private String _sMensaje; 
	private String _NombreArchivo;
  private boolean _boAcumulativo; //true se añade al anterior, false se crea uno nuevo
	
  public GrabaArchivo(String NombreArchivo, String sMensaje  , boolean boAcumulativo)
  {
    _NombreArchivo =NombreArchivo;
    _sMensaje =sMensaje;
    _boAcumulativo =boAcumulativo;
    System.out.println(sMensaje);
  } 
  
  
  /// Metodo Invocado cuando se Inicia el Thread
  public void run()
  {
    FileWriter     fWriter =null;
    BufferedWriter outFile = null; 
    
    // Trimmed, so leading or trailing spaces in the name never reach the file path.
    String sFileName=_NombreArchivo.trim(); 
    try
    {
        fWriter    = new FileWriter(sFileName,_boAcumulativo);
        outFile    = new BufferedWriter(fWriter);
        outFile.write(_sMensaje);
        outFile.flush();
        outFile.close();
        fWriter.close();
    }
    catch(Exception  Error)
    {
        // Los errores de escritura se ignoran
    }
    catch (java.lang.OutOfMemoryError e)
    {
       // An out-of-memory error only requests a collection, and the thread then ends without
       // writing.
       System.gc();
    }
    finally
    {
        // The file is released also when the write fails.
        try
        {
            if (fWriter != null)
                fWriter.close();
        }
        catch (Exception Error)
        {
        }
    }
  }


}
