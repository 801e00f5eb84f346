/*
 * Finds the directory that holds the database access properties file, then configures log4j from a
 * properties file in that same directory. The first getInstance call runs the private constructor,
 * which stores the resolved directory in a static field and passes it to the log4j setup. Later
 * calls return the same object.
 */
package com.ixsato.utils;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

	private static final Logger mLogger = LoggerFactory.getLogger(Config.class);

	// singleton object
	private static Config theSingletonInstanceOfConfig = null;

	// the path of config files
	private static String dbConfigFilePath = null;
	
	// the name of properties file
	private static final String fileNameDbAccessProp = "dbaccess.properties";
	private static final String  progName = "WebSunRadiationFetch";
	private static String fileNameLog4jProp = "log4j" + progName + ".properties";

	private Config() {
		super();
		
		// locate config file
		dbConfigFilePath = locateDbConfigFile(dbConfigFilePath);
		configureLog4j(dbConfigFilePath);
	}

	
	/**
	 * @return the singleton instance 
	 */
	public static Config getInstance()
	{
		if(Config.theSingletonInstanceOfConfig == null)
		{
			Config.theSingletonInstanceOfConfig = new Config();
		}
		
		return Config.theSingletonInstanceOfConfig;
	}
	
	/**
	 * Looks for the db access properties file next to the jar (or the working
	 * directory), then under "resources/" of the code source location.
	 */
	private String locateDbConfigFile(String cfp){

		String confFileFullPathName = null;
		
		if(cfp == null)
		{
			String jarFilePath = System.getProperty("sun.java.command");
			
			// sun.java.command holds what the JVM was launched with, so for a value such as
			// lib/app.jar the directory prefix lib/ is kept.
			if(jarFilePath.contains("/"))
			{
				cfp = jarFilePath.substring(0, jarFilePath.lastIndexOf("/") + 1);
			}else
			{
				// With no slash, the working directory is used instead, normalised to forward
				// slashes with a trailing slash.
				cfp = new File("").getAbsolutePath();
				cfp = cfp.replace("\\", "/");
				cfp = cfp + "/";
			}
			
			confFileFullPathName = cfp + fileNameDbAccessProp;
			File cfile = new File(confFileFullPathName);
			boolean isConfigFileInPath = cfile.exists();
			cfile = null;
			if(isConfigFileInPath)
			{
				System.out.println("Config file path: " + cfp);
			}else
			{
				// The fallback is resources/ under the code source location, and this path is
				// returned even when the file is missing there, so the log4j lookup also uses it.
				String clsFilePath = Config.class.getProtectionDomain().getCodeSource().getLocation().getPath();
				cfp = clsFilePath + "resources/";
				confFileFullPathName = cfp + fileNameDbAccessProp;
				cfile = new File(confFileFullPathName);
				isConfigFileInPath = cfile.exists();
				cfile = null;
				if(isConfigFileInPath)
				{
					System.out.println("Config file path: " + cfp);
				}else
				{
					System.out.println("Config file path: not found!!");
				}
			}
		}

		return cfp;
	}

	
	private void configureLog4j(String cfp)
	{
		File cfile = new File(cfp + fileNameLog4jProp);
		boolean isConfigFileInPath = cfile.exists();
		cfile = null;
		if(isConfigFileInPath)
		{
			System.out.println("Log4j properties file: " + cfp + fileNameLog4jProp);
			PropertyConfigurator.configure(cfp + fileNameLog4jProp);
		}else
		{
			// Removing the program name turns log4jWebSunRadiationFetch.properties into
			// log4j.properties, and if neither file exists log4j is left unconfigured here.
			String backupConfigFilePath = cfp + fileNameLog4jProp.replace(progName, "");
			cfile = new File(backupConfigFilePath);
			isConfigFileInPath = cfile.exists();
			cfile = null;
			if(isConfigFileInPath)
			{
				System.out.println("Log4j properties file: " + backupConfigFilePath);
				PropertyConfigurator.configure(backupConfigFilePath);
			}
		}
		
	}
	
}
