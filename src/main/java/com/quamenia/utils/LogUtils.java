package com.quamenia.utils;

public class LogUtils {
		
		 /**
		  * Does nothing; logname is ignored.
		  */
		 public static void logV(String logname){
	    }
	    
}
