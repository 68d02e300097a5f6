/*
 * Checks that matchingStrings maps each alias written before "_dot_" in a select list,
 * upper-cased, to its original spelling.
 */
package utils;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class utils_2Test
{
	@Test
	public void matchesTheAliasesOfTheSql()
	{
		final String inputstr = "SELECT userid as userid_dot_SAMP_, age as age_dot_SAMP_, EventId as EventId_dot_SAMP_, channel as channel_dot_SAMP_, breuserid as breuserid_dot_SAMP_, brecontext as brecontext_dot_SAMP_ FROM GetNextBestContent";

		// The first match is "userid as userid", and the alias pattern keeps the text after its
		// last space. EventId is therefore kept as written and keyed as EVENTID.
		assertEquals(Map.of("USERID", "userid", "AGE", "age", "EVENTID", "EventId", "CHANNEL", "channel", "BREUSERID", "breuserid", "BRECONTEXT", "brecontext"),
				utils_2.INSTANCE.matchingStrings(inputstr, " (.*?)_dot_", ".* \\s*(.*)"));
	}
}
