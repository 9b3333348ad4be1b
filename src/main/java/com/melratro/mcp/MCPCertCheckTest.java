/*
 * Sends a certificate-check request with an empty body and checks the signed reply. The flow
 * matches the other request programs: settings come from PropertiesLoader, SecurityAgent signs the
 * XML in plain form, six form fields are posted through HttpTransport, and the reply is split into
 * a Base64 message and a signature for verification. This version also prints the request XML and
 * the field list before sending. It prints the exception when verification fails.
 */
package com.melratro.mcp;

import com.melratro.util.Base64Coder;
import com.melratro.util.Coder;
import com.melratro.util.HttpTransport;
import com.melratro.util.PropertiesLoader;
import com.melratro.util.SecurityAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MCPCertCheckTest {

	private static final String uri ="MCPCertCheck.do";
	private static Log logger = LogFactory.getLog(MCPCancelAgreementTest.class);
	
	public static void main(String[] args) throws Exception {
		testFoo();
	}
	
	public static void testFoo() throws Exception {
		
		String url = PropertiesLoader.getProperty("MCP_URL")+uri;
		
		String version = PropertiesLoader.getProperty("version");
		String MchtNo = PropertiesLoader.getProperty("MchtNo");
		String SecurityType = PropertiesLoader.getProperty("securityType");
		String certName = PropertiesLoader.getProperty("caName");
		String certPass = PropertiesLoader.getProperty("KeyStoreMcpPassword");
		String msgId = "215111";
		Coder coder  = new Base64Coder();
		String securityId = "95566SW900000545";
		// Concatenates the configured security type and the fixed id with nothing between them.
		String SecurityText = SecurityType+securityId;
		
		String requestTime = "20140226152202";
		// Replaces the MchtNo property value read above, so the merchantNo field carries this
		// literal instead.
		MchtNo = "80000410004203";
		
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<request><head>");
		requestBuilder.append("<requestTime>").append(requestTime).append("</requestTime>");
		// The body is the self-closing <body/>, so the signed XML is
		// <request><head><requestTime>…</requestTime></head><body/></request>.
		requestBuilder.append("</head><body/></request>");
		
		String requestXml = requestBuilder.toString();
		
		System.out.println(requestXml);
		
		// Signs the same string printed above, before any Base64 encoding.
		String signature = SecurityAgent.signPKCS1(requestXml, certName, certPass);
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("message", coder.encode(requestXml.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("merchantNo", coder.encode(MchtNo.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("version", coder.encode(version.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("security", coder.encode(SecurityText.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("messageId", coder.encode(msgId.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("signature", signature));
		// Prints the list through its toString, which shows each name with its already encoded
		// value.
		System.out.println(nvps);
				
		//调用HttpTransport的Post方法 Post方式发送
		String strResponse = HttpTransport.post(url,nvps);
		System.out.println("返回的信息为：---------------------");
		System.out.println("{" + strResponse + "}");
		if(strResponse!=null){
			// The reply is expected as "base64Message,signature".
			String[] res = strResponse.split(",");
			if(res.length<2){
				// No comma means no signature, so the reply fails verification.
				System.out.println("验签失败！");
				return;
			}
			// Splitting on commas keeps the message part whole because Base64 output contains
			// none; pieces after the second are ignored.
			String base64message = res[0];
			byte[] msg = coder.decode(base64message);
			
			System.out.println("base64解密后的明文：---------------------");
			System.out.println(new String(msg,"utf-8"));
			
			System.out.println("待验签的密文：---------------------");
			String resSecurity = res[1];
			System.out.println(resSecurity);
			
			String resStr = new String(msg,"utf-8");
			try {
				// Verification is given the decoded UTF-8 text. An exception of any kind is
				// reported as failure and printed to standard error.
				SecurityAgent.verifyPKCS1(resSecurity, resStr);
			} catch (Exception e) {
				System.out.println("验签失败！");
				System.err.println(e);
				return;
			}
			System.out.println("验签成功！");
			
		}
	
	}
}
