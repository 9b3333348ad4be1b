/*
 * Starts the gateway as a separate java process running the single-file program
 * stubs/McpGatewayStub.java with any extra arguments, stops it, and runs a program's main with
 * System.out captured as UTF-8. start returns only after a line containing listening appears, so
 * requests are sent only once the server is up.
 */
package com.melratro.mcp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: starts the gateway stand-in as the README does, and runs a program capturing what it prints.
 */
class StandIn {

	static Process start(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "stubs/McpGatewayStub.java"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Earlier output goes to stderr; if the process ends first, line is null.
		while ((line = out.readLine()) != null && !line.contains("listening")) {
			System.err.println(line);
		}
		if (line == null) {
			throw new IllegalStateException("the stand-in did not start");
		}
		return process;
	}

	static void stop(Process process) throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	static String run(Class<?> program) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			// The finally restores the console even if main throws.
			program.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(console);
		}
		return captured.toString("UTF-8");
	}
}
