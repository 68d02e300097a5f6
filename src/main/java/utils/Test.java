/*
 * Feeds a sample SQL-like query and two regular expressions to utils_2.INSTANCE.matchingStrings,
 * then logs the returned map at debug level.
 */
package utils;

import java.util.Map;

import org.apache.log4j.Logger;

public class Test {
 
 private static Logger theLogger = Logger.getLogger(utils_2.class.getName());
	
	public static void main (String[] args){

		
		String inputstr = "SELECT userid as userid_dot_SAMP_, age as age_dot_SAMP_, EventId as EventId_dot_SAMP_, channel as channel_dot_SAMP_, breuserid as breuserid_dot_SAMP_, brecontext as brecontext_dot_SAMP_ FROM GetNextBestContent";
		String searchexpr2 = " (.*?)_dot_";
		// The greedy leading .* means the group captures whatever follows the last space in any
		// text this pattern matches.
		String searchexpr3 = ".* \\s*(.*)";

		Map results2 = utils_2.INSTANCE.matchingStrings(inputstr, searchexpr2, searchexpr3);
		theLogger.debug("Results: "+results2);
	
	

	}

	
}
