package com.quamenia.utils;

public class LogUtils {
		
		 /**
		  * Does nothing; message is ignored.
		  */
		 public static void logV(String message){
	    }
	    
}
