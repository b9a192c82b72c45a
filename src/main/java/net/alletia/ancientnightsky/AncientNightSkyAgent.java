/*
 * Agent entry point whose premain, run before main, logs and registers the class transformer.
 */
package net.alletia.ancientnightsky;

import java.lang.instrument.Instrumentation;

public class AncientNightSkyAgent {

	public static final String ID = "ancientnightsky";

	public static void premain(String args, Instrumentation inst) {
		System.out.println(ID + ": agent injected");
		inst.addTransformer(new RubyDungTransformer());
	}

}
