/*
 * Stand-in for the MCP payment gateway, a bank's server that can't be had here. It moves no money:
 * it checks the merchant's signature, echoes the request in a signed reply and keeps the pay,
 * refund and withdraw requests it accepted for the file download. JDK only.
 *
 * Run from the project's root: java stubs/McpGatewayStub.java [merchant certificate]
 * It listens on the port and path of MCP_URL in src/main/resources/mcp.properties.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class McpGatewayStub {
	private static final String SETTINGS = "src/main/resources/mcp.properties";
	private static final String GATEWAY_KEYSTORE = "stubs/mcp.p12";
	private static final String GATEWAY_PASSWORD = "mcpgateway";
	private static final String MERCHANT_CERT = "stubs/merchant.cer";
	private static final String ALGORITHM = "SHA256withRSA";
	private static final String SIGNATURE_FAILED = "9001";

	private static final Set<String> SIGNED_REPLIES = Set.of("MCPPreSignAgreement.do", "MCPSignAgreement.do",
			"MCPCancelAgreement.do", "MCPPayTran.do", "MCPRefundTran.do", "MCPWithdrawTran.do", "MCPCertCheck.do");
	private static final Set<String> PLAIN_REPLIES = Set.of("MCPQueryAgreement.do", "MCPQueryTran.do",
			"MCPQueryTranList.do");
	private static final String DOWNLOAD = "MCPFileDownload.do";
	private static final Set<String> LISTED = Set.of("MCPPayTran.do", "MCPRefundTran.do", "MCPWithdrawTran.do");

	private static Certificate merchantCert;
	private static PrivateKey gatewayKey;
	private static final List<String> accepted = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(SETTINGS)) {
			settings.load(in);
		}
		URI url = URI.create(settings.getProperty("MCP_URL"));
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : MERCHANT_CERT)) {
			merchantCert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(GATEWAY_KEYSTORE)) {
			keyStore.load(in, GATEWAY_PASSWORD.toCharArray());
		}
		gatewayKey = (PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), GATEWAY_PASSWORD.toCharArray());

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext("/", exchange -> handle(exchange, url.getPath()));
		server.start();
		System.out.println("MCP gateway stand-in listening at " + url);
	}

	private static void handle(HttpExchange exchange, String base) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String endpoint = path.startsWith(base) ? path.substring(base.length()) : "";
		boolean known = SIGNED_REPLIES.contains(endpoint) || PLAIN_REPLIES.contains(endpoint) || DOWNLOAD.equals(endpoint);
		if (!"POST".equals(exchange.getRequestMethod()) || !known) {
			send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String message = decode(form.get("message"));
		String messageId = decode(form.get("messageId"));
		boolean verified = verify(message, form.get("signature"));
		System.out.println(endpoint + " messageId " + messageId + (verified ? " accepted" : " signature refused"));
		if (verified && LISTED.contains(endpoint)) {
			synchronized (accepted) {
				accepted.add(endpoint + "|" + element(message, "body"));
			}
		}

		if (DOWNLOAD.equals(endpoint)) {
			send(exchange, 200, verified ? zip(element(message, "fileType") + "_" + element(message, "fileDate") + ".txt")
					: ("ERROR:" + SIGNATURE_FAILED).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String reply = "<response><head>"
				+ "<requestTime>" + element(message, "requestTime") + "</requestTime>"
				+ "<messageId>" + messageId + "</messageId>"
				+ "<responseTime>" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "</responseTime>"
				+ "<responseCode>" + (verified ? "0000" : SIGNATURE_FAILED) + "</responseCode>"
				+ "<responseMsg>" + (verified ? "成功" : "验签失败") + "</responseMsg>"
				+ "</head><body>" + element(message, "body") + "</body></response>";
		String framed = Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8));
		if (SIGNED_REPLIES.contains(endpoint)) {
			framed += "," + sign(reply);
		}
		send(exchange, 200, framed.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String decode(String base64) {
		return base64 == null ? "" : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	/** The text between <name> and </name>, empty when the element is absent or empty. */
	private static String element(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		return start < 0 || end < start ? "" : xml.substring(start + name.length() + 2, end);
	}

	private static boolean verify(String message, String base64Signature) {
		try {
			Signature verifier = Signature.getInstance(ALGORITHM);
			verifier.initVerify(merchantCert);
			verifier.update(message.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(base64Signature));
		} catch (Exception e) {
			return false;
		}
	}

	private static String sign(String text) {
		try {
			Signature signer = Signature.getInstance(ALGORITHM);
			signer.initSign(gatewayKey);
			signer.update(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signer.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] zip(String entryName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entryName));
			synchronized (accepted) {
				for (String line : accepted) {
					zip.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				}
			}
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
