/*
 * Stores string values as files under a relative "SF" directory, one file per key, resolved
 * against the process working directory. get_val answers the key "MYGW" by running a Windows
 * command that finds the default gateway instead of reading a file. getexternalbase finds the
 * app's external files directory and caches it statically for every later caller.
 */
package fennetia;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class SharedPreferenceUtils {

    private static File externalStorageState_glb = null;
    public static Context context = null;

    /**
     * Ignores both arguments and returns "NA" on every call.
     */
    public static String get_val_safe(String key, Context ctx) {
       return "NA";
    }
    
    // Read a value stored in the "SF" folder, one file per key
    public static String get_val(String key, Context ctx) {

        if(key.equalsIgnoreCase("MYGW")) {
        	return getGateway();
        }
        
        String filePath = "SF" + "/" + key;

        StringBuilder fileContent = new StringBuilder();
        File directory = new File(filePath);
	     // A key with no file reads as "NA".
	     if (!directory.exists()) {
	    	 System.out.println("Value==="+"NA");
	    	 return "NA";
	     }	   
	  try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
          String line;
           // readLine drops line breaks, so a stored "a\nb" reads back as "ab".
           while ((line = reader.readLine()) != null) {
                fileContent.append(line);
           }
         } catch (IOException e) {
           // After a read error, whatever was read so far is returned.
           e.printStackTrace();
         }   
     
        System.out.println("Value==="+fileContent.toString());
        
        return fileContent.toString();
    }


    // Save a value to a file named after the key in the "SF" folder
    public static void save_val_safe(String key, String value, Context ctx) {

        // Create the shared preference directory if it doesn't exist
        String directoryPath = "SF";
        String filePath = directoryPath + "/" + key;
        
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdir(); // create a new folder
        }
        
        // FileWriter truncates an existing file, so saving replaces the old value.
        try (FileWriter writer = new FileWriter(filePath)) {
            writer.write(value);
          } catch (IOException e) {
            e.printStackTrace();
          }
    }
    
    public static void save_val(String key, String value, Context ctx) {

        // Create the shared preference directory if it doesn't exist
        String directoryPath = "SF";
        String filePath = directoryPath + "/" + key;
        
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdir(); // create a new folder
        }
        
        try (FileWriter writer = new FileWriter(filePath)) {
            writer.write(value);
          } catch (IOException e) {
            e.printStackTrace();
          }
        
    }

    /**
     * Once a directory has been found, it is returned for every later call whatever ctx is passed.
     */
    public static File getexternalbase(Context ctx) {

    	if (externalStorageState_glb  != null) {
    		return externalStorageState_glb;
    	}
    	
		// The first call with a null context stores ctx even when ctx is null too.
		if(context == null) {
			context = ctx; 
		}
		
		// With a null ctx and nothing cached, this returns null; AdvCache treats null as failure.
		if(ctx == null) {
			return externalStorageState_glb;
		}

		File externalStorageState = null;
		if(ctx != null) {
			externalStorageState = ctx.getExternalFilesDir(null);
		}
		
	    // Only a non-null directory is cached, so a null result is retried on the next call.
	    if(externalStorageState != null ) {
	    	externalStorageState_glb = externalStorageState ;
	    } else if(externalStorageState == null && 
	    		externalStorageState_glb != null ) {
	    	return externalStorageState_glb ;
	    }
		
		return externalStorageState;
	}
    
    /**
     * Returns the first non-empty output line of the cmd.exe command, which is the third token of
     * the default-route row. Returns "" when the command fails or prints nothing.
     */
    public static String getGateway() {
        String gateway = "";
        try {
            // Extract the default gateway from the output of 'route print'
            String command = "for /f \"tokens=3\" %G in ('route print 0.0.0.0 ^| findstr /r /c:\"^ *0.0.0.0 *0.0.0.0\"') do @echo %G";
            
            // Execute the command
            Process process = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", command});

            // Read output from command
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.equals("")) {
                    gateway = line; // First non-empty line is the gateway
                    break; 
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gateway;
    }
    
    
}
