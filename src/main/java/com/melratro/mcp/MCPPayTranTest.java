/*
 * Sends a payment request and verifies the signed reply. testFoo collects the endpoint, merchant,
 * version, security type and key settings from PropertiesLoader. It builds an XML request with
 * trace number, currency, card, amount, channel, sub-merchant and purchase fields, and signs the
 * plain XML through SecurityAgent. Six form fields are posted through HttpTransport, all but the
 * signature Base64-encoded from UTF-8. The reply is split at its comma, the message part is
 * decoded and printed, and the signature is checked against the decoded text.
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

public class MCPPayTranTest {
	private static final String uri ="MCPPayTran.do";
	
	public static void main(String[] args) throws Exception {
		testFoo();
	}
	
	public static void testFoo() throws Exception {
		
		String url = PropertiesLoader.getProperty("MCP_URL")+uri;
		
		String version = PropertiesLoader.getProperty("version");
	    String MchtNo  = PropertiesLoader.getProperty("MchtNo");
	    String SecurityType = PropertiesLoader.getProperty("securityType");
		String certName = PropertiesLoader.getProperty("caName");
		String certPass = PropertiesLoader.getProperty("KeyStoreMcpPassword");
		String msgId = "215105";
		String securityId = "95566SW900000545";
		// Security type and fixed id are joined with no separator.
		String SecurityText = SecurityType+securityId;
		
		String requestTime = "20140322154814";
		String traceNo = "4563510100123456770";
		String currency = "156";
		String cardNo = "4563510100123456789";
		String amount = "1";
		String channel = "1";
		String subMerchantCode = "0123";
		// The sub-merchant name and purchase note hold non-ASCII text, which reaches the server
		// intact because the message is converted with getBytes("UTF-8") before Base64 encoding.
		String subMerchantName = "示例商城";
		String purchaseCode = "323432";
		String purchaseNote = "书包";
		
		// The element order here is the order signed and sent; values go in unescaped, so none may
		// contain <, > or &.
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<request><head>");
		requestBuilder.append("<requestTime>").append(requestTime).append("</requestTime>");
		requestBuilder.append("</head><body>");
		requestBuilder.append("<traceNo>").append(traceNo).append("</traceNo>");
		requestBuilder.append("<currency>").append(currency).append("</currency>");
		requestBuilder.append("<cardNo>").append(cardNo).append("</cardNo>");
		requestBuilder.append("<amount>").append(amount).append("</amount>");
		requestBuilder.append("<channel>").append(channel).append("</channel>");
		requestBuilder.append("<subMerchantCode>").append(subMerchantCode).append("</subMerchantCode>");
		requestBuilder.append("<subMerchantName>").append(subMerchantName).append("</subMerchantName>");
		requestBuilder.append("<purchaseCode>").append(purchaseCode).append("</purchaseCode>");
		requestBuilder.append("<purchaseNote>").append(purchaseNote).append("</purchaseNote>");
		requestBuilder.append("</body></request>");
		
		String requestXml = requestBuilder.toString();
		
		Coder coder  = new Base64Coder();
		// Signs the XML string itself, not its encoded bytes, so any change to the builder above
		// changes what the server must verify.
		String signature = SecurityAgent.signPKCS1(requestXml,certName,certPass);
			
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The signature field is the only one not passed through coder.encode.
		nvps.add(new BasicNameValuePair("message", coder.encode(requestXml.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("merchantNo", coder.encode(MchtNo.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("version", coder.encode(version.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("security", coder.encode(SecurityText.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("messageId", coder.encode(msgId.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("signature", signature));
				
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
			String base64message = res[0];
			// The message part cannot hold a comma because Base64 output has none, so the first
			// split piece is the whole message.
			byte[] msg = coder.decode(base64message);
			
			System.out.println("base64解密后的明文：---------------------");
			System.out.println(new String(msg,"utf-8"));
			
			System.out.println("待验签的密文：---------------------");
			String resSecurity = res[1];
			System.out.println(resSecurity);
			
			String resStr = new String(msg,"utf-8");
			try {
				// Any exception from verifyPKCS1 counts as failure; a normal return counts as
				// success.
				SecurityAgent.verifyPKCS1(resSecurity, resStr);
			} catch (Exception e) {
				System.out.println("验签失败！");
				return;
			}
			System.out.println("验签成功！");
			
		}
	
	}
}
