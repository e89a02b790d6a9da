/*
 * Stores Java-serialized objects as app-private files named by the key: writeObject saves one,
 * readObject deserializes it back (the caller casts the result), and deleteObject removes the
 * file.
 */
package com.qualario.jetblackpro.utils.memory;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DiskCache
{
	private DiskCache(){		
	}
	
	public static void writeObject(Context context,String key,Object obj)throws IOException
	{
		// MODE_PRIVATE without append truncates any earlier file for this key, so each write
		// replaces the old object.
		FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
		ObjectOutputStream out = new ObjectOutputStream(fos);
		out.writeObject(obj);
		out.close();
		fos.close();
	}
	
	public static void isExist(String path){
		
	}
	
	public static Object readObject(Context context,String key)throws IOException, ClassNotFoundException
	{
	    FileInputStream fis = context.openFileInput(key);
	    ObjectInputStream ois = new ObjectInputStream(fis);
	    return ois.readObject();
	}
	
	public static void deleteObject(Context context,String key)
	{
		context.deleteFile(key);
	}
}
