/*
 * Runs as a command-line bridge, or as a configuration window when it gets no arguments. With four
 * or five arguments it reads settings from ini/UC-CAJA.ini under the working directory and sends
 * the first argument through Envio to the host and port given in the second and third. It logs
 * input and output as the flags allow, and writes the reply on a separate thread to a file named
 * by the fourth argument. A fifth argument switches to the pinpad request and is passed on to it;
 * any other count only logs an error.
 */
package com.calrerel.main;

import com.calrerel.cnx.Envio;
import com.calrerel.config.FrmConfigBin;
import com.calrerel.exception.SomeException;
import com.calrerel.lib.GrabaArchivo;
import com.calrerel.lib.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Main {
	
	
	/**
	 * Clase principal de procesamiento 
	 */
	public Main() 
	{
		
	}
	
	/**
	 * Main Method 
	 */
	public static void main(String[] param)
	{
		String Response="";
		
		String Trama="";
		String Ruta="";
		// These starting values apply until the ini file is read: if opening it fails, iGrabaMsg
		// is still 1, so the error is logged. Once the file loads, each flag takes the file's
		// value, or 0 when its key is absent.
		int iGrabaMsg=1;
		int iGrabaLog=1;
		int iTimeOut=30;
		int iTimeOut2=50;

		String TipoTrx ="";
		// Sin parametros (o nulos) se muestra la ventana de configuracion
		switch (param == null ? 0 : param.length) {
			case 0:
		        //Schedule a job for the event dispatch thread:
		        //creating and showing this application's GUI
				java.awt.EventQueue.invokeLater(new Runnable() 
				{
		        	public void run() 
		        	{
		        		new FrmConfigBin().setVisible(true);
		        	}
				});          
				
				break;
			case 4:    // Transmite IPADDRESS PUERTO
			case 5:
				try 
				{
					
					String link ="LogTramas";
					// For a program started from /app this is /app/ini/UC-CAJA.ini.
					String Param=System.getProperties().getProperty("user.dir")+   File.separator+ 
				                 "ini"+File.separator+"UC-CAJA.ini";
					String parametro="";
					
						Properties p = new Properties();
					      try 
					      {
					    	  FileInputStream myInput = new FileInputStream(Param);
					    	  p.load(myInput);
					    	  myInput.close();
					         
					          parametro=p.getProperty("GrabaLog","0");
					          // A non-numeric value throws NumberFormatException, which the last
					          // catch logs; if GrabaLog or GrabaMsg is the bad value, iGrabaMsg is
					          // still 1, so the error is logged.
					          iGrabaLog   =  Integer.parseInt(parametro); 

					          parametro=p.getProperty("GrabaMsg","0");
					          iGrabaMsg   = Integer.parseInt(parametro); 
						      
					          parametro=p.getProperty("TimeOut","30");
					          iTimeOut   = Integer.parseInt(parametro);
						      
					          parametro=p.getProperty("TimeOut2","50");
					          iTimeOut2   = Integer.parseInt(parametro);
						      
					          // Ruta is later joined to the file name with no separator added, so
					          // a configured RutaArchivo needs a trailing one, as the default has.
					          parametro=p.getProperty("RutaArchivo",System.getProperties().getProperty("user.dir")+File.separator+ "Response"+File.separator);
					          Ruta  = parametro; 
					          
					          System.out.println("Ruta:"+Ruta);
					          System.out.println("TimeOut:"+iTimeOut);
					          System.out.println("TimeOut2:"+iTimeOut2);
					          System.out.println("iGrabaMsg:"+iGrabaMsg);
					          System.out.println("iGrabaLog:"+iGrabaLog); 
					          
					          if (iGrabaMsg == 1) {Util.mensaje("INPUT :"+param[0],  link, "log");}
					          if (iGrabaLog == 1) {Util.mensaje("Transmite a IP:"+param[1]+ " Puerto:"+param[2],  "LogEventos", "log");}
					          
							if (param.length==4) {	
								Trama=param[0];
								Response = Envio.Envio_requerimiento(param[1], Integer.parseInt(param[2]), iTimeOut, Trama,iGrabaLog,iGrabaMsg);
							}
							
							if (param.length==5) {	
								Trama=param[0];
								
			                    //////////////////////////////////////////////////////////////////////////////////
			                    try
			                    {
			                        // A frame shorter than two characters throws here; the error
			                        // is logged and TipoTrx stays empty, which selects the
			                        // iTimeOut call below. A frame starting with IN uses
			                        // iTimeOut2, 50 by default.
			                        TipoTrx= param[0].substring(0,2);        
			                    }
			                    catch( Exception Error1 )
			                    { 
									  System.out.println("Main error al obtener el tipo de transaccion "+Error1.getMessage());
									  if (iGrabaLog == 1) {Util.mensaje("DEBUG : Main error al obtener el tipo de transaccion "+Error1.getMessage(),  link, "log");}
			                    }	 

			                    //////////////////////////////////////////////////////////////////////////////////
			                    
			                    if ( TipoTrx.equals("IN") || TipoTrx.equals("ID") || TipoTrx.equals("FD") )
			                    {
			                    	Response = Envio.Envio_requerimientoPinpad(param[1],Integer.parseInt(param[2]),iTimeOut2, Trama, "", param[4],iGrabaMsg);
			                    }
			                    else
			                    {
			                    	Response = Envio.Envio_requerimientoPinpad(param[1],Integer.parseInt(param[2]),iTimeOut, Trama, "", param[4],iGrabaMsg);
			                    }
							}
				          if (iGrabaLog == 1) {Util.mensaje("OUTPUT:"+Response,  link, "log");}
					    
						  System.out.println(Response);
						  
					      File fFile = new File(Ruta);
					      // Creates any missing folders of Ruta before the file is written.
					      fFile.mkdirs();
						  GrabaArchivo ArchivoT = new GrabaArchivo(Ruta+param[3],Response,false);
						  // Writes on its own thread with append off, so an existing file of that
						  // name is replaced; main returns right away, and the JVM waits for this
						  // non-daemon thread to finish.
						  ArchivoT.start(); 
						  if (iGrabaMsg == 1) {Util.mensaje("Genera Archivo de respuesta :"+param[3],  "LogEventos", "log");}
						} 
					      catch (IOException e1)
					      {
					    	  if (iGrabaMsg == 1) {Util.mensaje(e1.getMessage(), "LogEventos", "log");}
					      }					  
				}
				catch (SomeException e1) 
				{
					if (iGrabaMsg == 1) {Util.mensaje(e1.getMessage(), "LogEventos", "log");}
				} 
				catch (Exception Error) 
				{
					if (iGrabaMsg == 1) {Util.mensaje(Error.getMessage(), "LogEventos", "log");}
				}
				break;
			default:    // Mostrar mensaje de parametros incorrectos
				// No branch has changed iGrabaMsg from 1 at this point, so this message is always
				// logged.
				if (iGrabaMsg == 1) {Util.mensaje("Parametros incorectos", "LogEventos", "log");}
				break;
		}
	}
}
