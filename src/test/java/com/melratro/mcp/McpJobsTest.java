/*
 * Runs each merchant program's main against a gateway process that StandIn starts once for the
 * whole class, and checks the printed reply for the echoed messageId, response code 0000 and the
 * verified marker. The gateway process keeps accepted pay, refund and withdraw requests for its
 * lifetime, so the download test makes those runs itself before downloading. Another test takes a
 * verified reply from the output, alters it and expects verification to fail.
 */
package com.melratro.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melratro.util.HttpTransport;
import com.melratro.util.PropertiesLoader;
import com.melratro.util.SecurityAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.NameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each program run through the gateway stand-in, then the error paths they rest on.
 */
public class McpJobsTest {
	private static final String VERIFIED = "验签成功！";
	private static Process gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = StandIn.start();
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		StandIn.stop(gateway);
	}

	/** The decoded reply answers the program's messageId with 0000; verified programs also print 验签成功！. */
	private static String assertReply(Class<?> program, String messageId, boolean verified) throws Exception {
		String out = StandIn.run(program);
		assertTrue(out, out.contains("<messageId>" + messageId + "</messageId>"));
		assertTrue(out, out.contains("<responseCode>0000</responseCode>"));
		// Comparing booleans makes the marker required for signed replies and forbidden for the
		// three query programs.
		assertEquals(out, verified, out.contains(VERIFIED));
		return out;
	}

	@Test
	public void preSignAgreement() throws Exception {
		assertReply(MCPPreSignAgreementTest.class, "215101", true);
	}

	@Test
	public void signAgreement() throws Exception {
		assertReply(MCPSignAgreementTest.class, "215102", true);
	}

	@Test
	public void queryAgreement() throws Exception {
		assertReply(MCPQueryAgreementTest.class, "215103", false);
	}

	@Test
	public void cancelAgreement() throws Exception {
		assertReply(MCPCancelAgreementTest.class, "215104", true);
	}

	@Test
	public void payTran() throws Exception {
		assertReply(MCPPayTranTest.class, "215105", true);
	}

	@Test
	public void refundTran() throws Exception {
		assertReply(MCPRefundTranTest.class, "215106", true);
	}

	@Test
	public void withdrawTran() throws Exception {
		assertReply(MCPWithdrawTranTest.class, "215107", true);
	}

	@Test
	public void queryTran() throws Exception {
		assertReply(MCPQueryTranTest.class, "215108", false);
	}

	@Test
	public void queryTranList() throws Exception {
		assertReply(MCPQueryTranListTest.class, "215109", false);
	}

	@Test
	public void certCheck() throws Exception {
		assertReply(MCPCertCheckTest.class, "215111", true);
	}

	@Test
	public void fileDownloadListsPayRefundAndWithdraw() throws Exception {
		// These runs put all three kinds into the gateway's accepted list, so the listing has them
		// whatever order the tests run in.
		StandIn.run(MCPPayTranTest.class);
		StandIn.run(MCPRefundTranTest.class);
		StandIn.run(MCPWithdrawTranTest.class);
		StandIn.run(MCPFileDownloadTest.class);
		// The download program saves its zip at this fixed path; deleting it in finally keeps
		// McpRefusedSignatureTest from finding a stale archive.
		File saved = new File("D:\\tmp\\download\\123.zip");
		try (ZipFile zip = new ZipFile(saved)) {
			// The gateway names the entry from the request's fileType and fileDate joined by an
			// underscore.
			ZipEntry entry = zip.getEntry("MCPCC_20140510.txt");
			String listing = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(listing, listing.contains("MCPPayTran.do|") && listing.contains("MCPRefundTran.do|")
					&& listing.contains("MCPWithdrawTran.do|"));
		} finally {
			saved.delete();
		}
	}

	@Test
	public void replyAlteredAfterSigningFailsVerification() throws Exception {
		String[] lines = assertReply(MCPCancelAgreementTest.class, "215104", true).split("\n");
		String text = null;
		String signature = null;
		// Stops one line short because each label's value is taken from the line after it.
		for (int i = 0; i < lines.length - 1; i++) {
			if (lines[i].startsWith("base64解密后的明文")) {
				text = lines[i + 1];
			} else if (lines[i].startsWith("待验签的密文")) {
				signature = lines[i + 1];
			}
		}
		try {
			// Turning 0000 into 0001 in the decoded text must make the signature check throw
			// SignatureException.
			SecurityAgent.verifyPKCS1(signature, text.replace("0000", "0001"));
			fail("an altered reply verified");
		} catch (SignatureException expected) {
		}
	}

	@Test
	public void replyOtherThanHttp200IsNull() throws Exception {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The gateway serves no Unknown.do endpoint and answers 404, so post returns null.
		assertNull(HttpTransport.post(PropertiesLoader.getProperty("MCP_URL") + "Unknown.do", nvps));
	}
}
