package com.jalreren.fileapplet.outlook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * Loads the jacob native library.
 * <p>
 * The library name is taken from the jacob {@link com.jacob.com.LibraryLoader}.
 * It is first loaded from the library path. If that fails, the DLL is extracted
 * from the jar and loaded from the application data directory, if need be under
 * numbered file names.
 */
public class LibraryLoader {
	private static final int MAX_DLL_COPIES = 20;
	private static final String libPath = "com/jalreren/fileapplet/outlook/";
	private static boolean isLoaded = false;
	private static String libExtension = ".dll";
	private static DecimalFormat SUFFIX_FORMAT = new DecimalFormat("00");

	static public boolean load() {
		// Once any attempt has succeeded, later calls return at once without touching the file
		// system.
		if (isLoaded) return true;

		String libraryName = com.jacob.com.LibraryLoader.getPreferredDLLName();
		log("load() - libraryName: "+libraryName);

		if (loadLibraryStandard(libraryName)) {
			isLoaded = true;
			return true; //----- DLL found and loaded from library path
		}

		if (loadLibrary(libraryName, "")) {
			log("load() - successfully loaded "+libraryName);
			isLoaded = true;
			return true;
		}

		// try copies of the DLL under numbered file names
		for (int i = 1; i <= MAX_DLL_COPIES; i++) {
			// Two-digit suffix, so i=1 gives "_01" and i=20 gives "_20", e.g. libraryName_07.dll.
			String suffix = "_"+SUFFIX_FORMAT.format(i);
			if (loadLibrary(libraryName, suffix)) {
				log("load() - successfully loaded "+libraryName+suffix);
				isLoaded = true;
				return true;
			}
		}

		//----- All load attemps failed
		log("load() - unable to load dll!");
		return false;
	}

	/**
	 * System 'standard' loading from library path.
	 * <p>
	 * Loads libraryName library using the {@link System#loadLibrary(String)}
	 * method.
	 * @return true if library successfully loaded
	 */
	private static boolean loadLibraryStandard(String libraryName) {
		try {
			System.loadLibrary(libraryName);
			log("loadLibraryStandard() - successfully loaded "+libraryName);
			return true;
		}
		catch (Exception e) {
			log("loadLibraryStandard() - Exception: "+e.getMessage());
			return false;
		}
		catch (Error e) {
			log("loadLibraryStandard() - ERROR: "+e.getMessage());
			return false;
		}
	}

	/**
	 * Custom loading from jar.
	 * <p>
	 * Extract DLL from jar file to the application data directory (or the user home)
	 * and then load name "libraryName + suffix".
	 * <p>
	 * Library gets extracted only if it does not already exist.
	 * @return true if DLL was loaded successfully
	 */
	private static boolean loadLibrary(String libraryName, String suffix) {
		// Without a non-blank APPDATA the DLL goes straight into the user home, without the
		// libPath subdirectories.
		String appDataPath = System.getProperty("user.home")+"/";
		String appData = System.getenv("APPDATA");
		if (appData != null && appData.trim().length() > 0) {
			appDataPath = appData+"/ExampleVendor/ExampleApp/"+libPath;
			File appDataPathFile = new File(appDataPath);
			if (!appDataPathFile.exists()) appDataPathFile.mkdirs();
		}

		// The resource is always read under the unsuffixed name; only the target file carries the
		// suffix.
		String inputPath = libPath+libraryName+libExtension;
		InputStream inputStream = LibraryLoader.class.getClassLoader().getResourceAsStream(inputPath);

		File libraryFile = new File(appDataPath+libraryName+suffix+libExtension);

		libraryFile.deleteOnExit();

		// An existing file is reused as is and never overwritten; if it cannot be loaded, load()
		// moves on to the next numbered name.
		if (!libraryFile.exists()) {
			FileOutputStream fileOutputStream = null;
			try {
				log("loadLibrary() - copying DLL to "+libraryFile);
				log("loadLibrary() - source: "+inputPath);
				fileOutputStream = new FileOutputStream(libraryFile);
				int bytesRead;
				byte[] buffer = new byte[8192];
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, bytesRead);
				}
				fileOutputStream.close();
				inputStream.close();
			} catch (Exception e) {
				log("loadLibrary() - Exception while copying:");
				e.printStackTrace();
				// a truncated file would be reused as is on the next start
				try {
					if (fileOutputStream != null) fileOutputStream.close();
				} catch (IOException x) {
				}
				libraryFile.delete();
			}
		}
		try {
			if (inputStream != null) inputStream.close();
		} catch (IOException x) {
		}

		try {
			String path = libraryFile.getPath();
			log("loadLibrary() - trying to load "+path);
			// Records the extracted file's path in "jacob.dll.path", set before System.load, so
			// jacob can locate the same file.
			System.setProperty("jacob.dll.path", libraryFile.getPath());
			System.load(path);
		} catch (Exception e) {
			log("loadLibrary() - Exception: "+e.getMessage());
			return false;
		} catch (Error e) {
			log("loadLibrary() - Error: "+e.getMessage());
			return false;
		}
		log("loadLibrary() - success");
		return true;
	}

	/**
	 * Returns <code>true</code> if the 32 bit DLL should be loaded.
	 * <p>
	 * Uses "sun.arch.data.model" if it is "32" or "64"; otherwise returns
	 * <code>false</code> only if "java.vm.name" contains "64-bit".
	 *
	 * @return boolean
	 */
	protected static boolean shouldLoad32Bit() {
		// "?" when the property is absent, which falls through to the vm name check.
		String bits = System.getProperty("sun.arch.data.model","?");
		if (bits.equals("32"))
			return true; //----- 32 bit confirmed

		if (bits.equals("64"))
			return false; //----- 64 bit confirmed

		// possibly a non-Sun JVM so let's try to glean this from java.vm.name
		String arch = System.getProperty("java.vm.name","?");
		// Case-insensitive, so "64-Bit Server VM" counts as 64 bit; a missing name ("?") means 32
		// bit.
		if (arch.toLowerCase().indexOf("64-bit") < 0)
			return true; //----- 64 bit confirmed not present

		//----- 64 bit indicated by the vm name
		return false;
	}

	private static void log(String msg) {
		System.out.println(LibraryLoader.class.getName()+" "+msg);
	}
}
