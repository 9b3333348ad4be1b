/*
 * Starts the gateway trusting a different certificate file, src/main/resources/mcp.cer, instead of
 * its default merchant certificate, so the program's signed download request fails the gateway's
 * check. The test expects the program to print an error code and to save no zip.
 */
package com.melratro.mcp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in started with another merchant certificate refuses the program's signature.
 */
public class McpRefusedSignatureTest {
	private static Process gateway;

	@BeforeClass
	public static void startGatewayWithOtherCertificate() throws Exception {
		gateway = StandIn.start("src/main/resources/mcp.cer");
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		StandIn.stop(gateway);
	}

	@Test
	public void fileDownloadPrintsErrorCode() throws Exception {
		String out = StandIn.run(MCPFileDownloadTest.class);
		assertTrue(out, out.contains("errorcode:"));
		assertFalse(new File("D:\\tmp\\download\\123.zip").exists());
	}
}
