/*
 * Stores objects as JSON files through Gson: loadBaseData reads a whole file and deserializes it
 * into the given type, and writeBaseData serializes an object and overwrites the file, creating
 * parent directories as needed. loadBaseData logs every exception and returns null; writeBaseData
 * returns false for an empty path, a null object, empty JSON or an IOException.
 */
package com.calreren.InsDown.util;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

public class NModelLoadAndSave {
	
		   public static Object loadBaseData(Type t,  String path){
				
				Object ret = null;
				
				File f = new File(path);
				
				if(f.canRead())
				    Log.d("file read true");
				else 
					Log.d("file read false");
				

				Gson gson = new Gson();
	
			    try {

					FileInputStream fis = new FileInputStream( f );
			        // The buffer is sized to the file's length, so an empty file gives an empty
			        // string, which Gson turns into null.
			        int readcount = (int) ( f.length() );
			        byte[] buffer = new byte[readcount];
			        fis.read(buffer);
			        fis.close();
	
			        // Bytes are decoded with the platform default charset, the same one
			        // writeBaseData's getBytes uses.
			        String data = new String(buffer, 0, readcount);
			        Log.d("buffer.toString() : " + data);
	
			        ret = gson.fromJson( data, t );	
			
				} catch (JsonIOException e) {

		            Log.e("Json Error!!! Path : " + path);
				} catch (JsonSyntaxException e) {

		            Log.e("Json Error!!! Path : " + path);
				} catch( FileNotFoundException e1  ) {
		            Log.e("File not found : " + path);

				} catch (Exception e) {
		            Log.exception(e);
				}
			  
			    Log.d("ret : " + ret);
			    return ret;
		   }
		   
		   public static boolean writeBaseData(Object obj, String path) {

				Log.d("writeBaseData Path : " + path);
				
				// Only an empty path is rejected here; path must not be null.
				if( path.equals("")) {
		            Log.e("File not found : " + path);
					return false;
				}
				

				if( obj == null ) {
		            Log.e("data is null : ");
					return false;
				}

	        	Gson gson = new Gson();

	        	String json = gson.toJson( obj );
	        
		        Log.d("writeBaseData save json : " + json);

				if( json == null || json.length() <= 0)
					return false;
				

		        File f =  new File(path);
		        // Parent directories are made first so createNewFile below does not fail on a
		        // missing folder.
		        File dir = new File(f.getParent());
		        if(!dir.exists()){
		        		dir.mkdirs();
		        }
		        boolean ret;
		        
		        try {
		           if(  !f.exists() ) {
		        	   Log.d("writeBaseData : 파일 생성하는거임");
		               f.createNewFile(); 
		           }
		           if(  f.canWrite() ){
		              // FileOutputStream truncates the file, so afterwards it holds only the new
		              // JSON.
		              FileOutputStream fo = new FileOutputStream( f );
		              fo.write(json.getBytes(), 0, json.getBytes().length);
		              fo.flush();
		              fo.close();
		           } else {
		        	   Log.e("파일에 적을수 없음");
		           }
		           
		           ret = true;
		        } catch (IOException e) {
		           ret = false;
		           e.printStackTrace();
		        }

		        return ret;
		   }
	
}
