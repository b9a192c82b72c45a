/*
 * Checks that the transformer returns null, leaving the class as loaded, for input it cannot
 * rewrite, and reads what it printed. transform swaps System.out and System.err for one buffer
 * during the call and restores them in finally. bytesOf reads a compiled class from the class path
 * through ASM to supply real class bytes.
 */
package net.alletia.ancientnightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class RubyDungTransformerTest {

	private static final String TARGET_CLASS = "com/mojang/rubydung/RubyDung";

	/**
	 * A game version whose init() sets another sky colour.
	 */
	public static class OtherVersion {
		public void init() {
			float r = 0.5F;
			float g = 0.8F;
			float b = 0.9F;
		}
	}

	@Test
	public void classesItCannotRewriteLoadUnchanged() throws Exception {
		// A class name other than the target gives no output at all.
		assertEquals("", transform("com/mojang/rubydung/Level", bytesOf(OtherVersion.class)));
		// This test class has no init method, so the lookup fails before any pattern search.
		assertTrue(transform(TARGET_CLASS, bytesOf(RubyDungTransformerTest.class))
				.contains(AncientNightSkyAgent.ID + ": failed to find init method"));
		assertTrue(transform(TARGET_CLASS, bytesOf(OtherVersion.class))
				.contains(AncientNightSkyAgent.ID + ": failed to find pattern"));
		// Three bytes are not a class file, so parsing itself fails.
		assertTrue(transform(TARGET_CLASS, new byte[] { 1, 2, 3 })
				.contains(AncientNightSkyAgent.ID + ": transforming " + TARGET_CLASS + " failed"));
	}

	/**
	 * Asserts that the transformer leaves the class unchanged, and returns what it printed.
	 */
	private static String transform(String className, byte[] classfileBuffer) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// err points at the new out, so both streams land in the one buffer.
		System.setErr(System.out);
		try {
			assertNull(new RubyDungTransformer().transform(null, className, null, null, classfileBuffer));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	private static byte[] bytesOf(Class<?> type) throws Exception {
		ClassWriter writer = new ClassWriter(0);
		new ClassReader(type.getName()).accept(writer, 0);
		return writer.toByteArray();
	}

}
