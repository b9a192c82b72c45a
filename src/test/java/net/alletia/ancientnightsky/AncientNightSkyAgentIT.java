package net.alletia.ancientnightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AncientNightSkyAgentIT {

	/**
	 * Starts the stand-in game with the packaged agent in front of it, as its users do.
	 */
	@Test
	public void agentTurnsTheGamesSkyToNight() throws Exception {
		File log = new File("target/game.log");
		Process game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-javaagent:target/ancientnightsky.jar", "-cp", "target/test-classes", "com.mojang.rubydung.RubyDung")
						.redirectErrorStream(true).redirectOutput(log).start();
		// Waiting for exit first means the log is complete before it is read, and a non-zero exit
		// fails the test before the output checks run.
		assertEquals(0, game.waitFor());
		String output = new String(Files.readAllBytes(log.toPath()));
		assertTrue(output, output.contains(AncientNightSkyAgent.ID + ": agent injected"));
		assertTrue(output, output.contains(AncientNightSkyAgent.ID + ": modifications successfully made!"));
		assertTrue(output, output.contains("sky colour: 0.02 0.02 0.07"));
	}

}
