/*
 * Checks that ArrayParser accepts one braced list of quoted strings, numbers and booleans, keeps
 * each item as written (escaped quotes included) and ignores text after the closing brace; it also
 * checks that the parser rejects trailing or missing commas, nesting, unclosed strings or braces,
 * and bare words.
 */
package com.fenvetra.wsm.simcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ArrayParserTest {
	@Test
	public void parsesStringsNumbersAndBooleans() {
		ArrayParser parser = new ArrayParser();
		assertTrue(parser.parse(" {\"a \\\"q\\\" b\", -1.5e-3, 2E+4, true, false} x"));
		assertEquals(Arrays.asList("a \\\"q\\\" b", "-1.5e-3", "2E+4", "true", "false"), parser.document());
		assertTrue(parser.parse("{}"));
		assertEquals(Collections.emptyList(), parser.document());
	}

	@Test
	public void rejectsMalformedInput() {
		ArrayParser parser = new ArrayParser();
		for (String s : new String[] {"{1,}", "{1 2}", "{{1}}", "{\"abc}", "{1", "1", "", "{x}"}) {
			assertFalse(s, parser.parse(s));
		}
	}
}
