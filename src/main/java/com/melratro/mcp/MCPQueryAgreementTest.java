/*
 * Sends a query-agreement request for a fixed card number and prints the reply. The request is
 * built, signed and posted the same way as in the other request programs. The reply is handled
 * differently: it is treated as one Base64 string and decoded whole, with no split and no
 * signature check.
 */
package com.melratro.mcp;

import com.melratro.util.Base64Coder;
import com.melratro.util.Coder;
import com.melratro.util.HttpTransport;
import com.melratro.util.PropertiesLoader;
import com.melratro.util.SecurityAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MCPQueryAgreementTest {
	/**
	 * Joined to MCP_URL without a separator.
	 */
	private static final String uri ="MCPQueryAgreement.do";
	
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
		String msgId = "215103";
		Coder coder  = new Base64Coder();
		String securityId = "95566SW900000545";
		// The configured security type followed directly by the fixed id.
		String security = SecurityType+securityId;
		
		String requestTime = "20140322154814";
		String cardNo = "4563510100123456789";
		
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<request><head>");
		requestBuilder.append("<requestTime>").append(requestTime).append("</requestTime>");
		requestBuilder.append("</head><body>");
		requestBuilder.append("<cardNo>").append(cardNo).append("</cardNo>");
		requestBuilder.append("</body></request>");
		
		String requestXml = requestBuilder.toString();
		
		// Signs the plain XML; the message field carries its Base64 form.
		String signature = SecurityAgent.signPKCS1(requestXml,certName,certPass);
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("message", coder.encode(requestXml.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("merchantNo", coder.encode(MchtNo.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("version", coder.encode(version.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("security", coder.encode(security.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("messageId", coder.encode(msgId.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("signature", signature));
				
		//调用HttpTransport的Post方法 Post方式发送
		String strResponse = HttpTransport.post(url,nvps);
		System.out.println("---------------------");
		System.out.println("{" + strResponse + "}");
		if(strResponse!=null){
			// The whole reply string is passed to decode and printed as UTF-8 text. A null reply
			// skips this, and the line above prints {null}.
			System.out.println(new String(coder.decode(strResponse),"utf-8"));
		}
	
	}

}
