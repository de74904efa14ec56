/*
 * Runs a test from the command line: the first argument names a JSON configuration file, read
 * whole into a string and parsed, and the second names the function file, passed by absolute path
 * to ConfigurationRunner. Test-runner providers are pointed at the sqlmr-tmp-directory folder
 * before the run starts. Whatever the outcome, the finally block then deletes every unzipped*.tmp
 * directory in the working directory and prints the elapsed time to standard error.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;
import com.eltetix.ncluster.util.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Main {
	public static final String TMP_DIR_NAME = "sqlmr-tmp-directory";
	public static final String DIR_SUFIX = ".tmp";
	public static final String DIR_PREFIX = "unzipped";
	public static final String COMMAND_LINE_COUNT_PARAMETERS_ERROR = "A FunctionFile and TestFile should be set";
	public static void main(String[] args) {
		final long startTime = System.nanoTime();
		try{
			// Fewer than two arguments fail here and land in the catch, so cleanup and timing
			// still run.
			if(args == null || args.length < 2) throw new RuntimeException(COMMAND_LINE_COUNT_PARAMETERS_ERROR);
			
			TestProviders.setTestRunnerProviders(new File(TMP_DIR_NAME));
			
			File file = new File(args[0]);
			String json = getJson(file);
			TestRunnerConfiguration config = TestRunnerConfiguration.fromJson(json);
			
			File functionFile = new File(args[1]).getAbsoluteFile();
			ConfigurationRunner.runConfiguration(config, ImmutableList.of(functionFile), null);
		}
		catch(Exception e){
			e.printStackTrace();
			return;
		}
		finally{
			cleanDirectory();
			// Nanoseconds over 1e9 gives seconds, so 2500000000 ns prints as 2.5.
			System.err.println("Total running time:" + ((System.nanoTime()-startTime)/(1000000000.00)));
		}
	}
	
	private static String getJson(File file) throws Exception{
		if(file == null)
			return "";
		    FileInputStream fis = new FileInputStream(file);
		    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		    StringBuilder builder = new StringBuilder();
		    String line = null;
		    // readLine strips line terminators, so lines are joined with nothing between them.
		    while ((line = br.readLine()) != null) {
		      builder.append(line);
		    }
		    br.close();
		    return builder.toString();
	}
	
	
	private static void cleanDirectory(){
		try{
			String currentDir = new File(".").getCanonicalPath();
			File dir = new File(currentDir);
	        File files[] = dir.listFiles();
	        for (File fileDir : files) {
	            if (fileDir != null && fileDir.isDirectory() ){
	            	String dirName = fileDir.getName().toLowerCase();
	            	// Names are lowercased first, so Unzipped42.TMP matches too.
	            	if(dirName.startsWith(DIR_PREFIX) && dirName.endsWith(DIR_SUFIX))
	            		removeDirectory(fileDir);
	            }
	        }
			
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	private static void removeDirectory(File dir) {
		File[] files = dir.listFiles();
	    if (files != null) {
	        for (File file : files) {
	            // Children go first because File.delete does not remove a non-empty directory.
	            if (file.isDirectory()) {
	                removeDirectory(file);
	            }
	            else {
	                file.delete();
	            }
	        }
	    }
	    dir.delete();
	}

}
