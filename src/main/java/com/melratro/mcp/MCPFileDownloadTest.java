/*
 * Requests a file from the download endpoint and writes the raw reply bytes to a local zip file.
 * The request is built and signed like the other programs here, with fileType and fileDate in the
 * body. The reply is read through HttpTransport.post2 as bytes rather than a string. No reply
 * signature is checked: a reply starting with the six bytes ERROR: is printed as an error code,
 * and any other reply is saved unchanged.
 */
package com.melratro.mcp;

import com.melratro.util.Base64Coder;
import com.melratro.util.Coder;
import com.melratro.util.HttpTransport;
import com.melratro.util.PropertiesLoader;
import com.melratro.util.SecurityAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MCPFileDownloadTest {
/**
 * Joined to MCP_URL with no separator added.
 */
private static final String uri ="MCPFileDownload.do";
	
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
		String msgId = "215110";
		Coder coder  = new Base64Coder();
		String securityId = "95566SW900000545";
		String security = SecurityType+securityId;
		
		String requestTime = "20140322154814";
		String fileType = "MCPCC";
		String fileDate = "20140510";
		
		StringBuilder requestBuilder = new StringBuilder();
		requestBuilder.append("<request><head>");
		requestBuilder.append("<requestTime>").append(requestTime).append("</requestTime>");
		requestBuilder.append("</head>");
		requestBuilder.append("<body>");
		// The body lists fileType then fileDate, both inserted unescaped.
		requestBuilder.append("<fileType>").append(fileType).append("</fileType>");
		requestBuilder.append("<fileDate>").append(fileDate).append("</fileDate>");
		requestBuilder.append("</body>");
		requestBuilder.append("</request>");
		
		String requestXml = requestBuilder.toString();
		
		// The signature covers the plain XML, before Base64 encoding, and is posted as returned.
		String signature = SecurityAgent.signPKCS1(requestXml,certName,certPass);
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("message", coder.encode(requestXml.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("merchantNo", coder.encode(MchtNo.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("version", coder.encode(version.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("security", coder.encode(security.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("messageId", coder.encode(msgId.getBytes("UTF-8"))));
		nvps.add(new BasicNameValuePair("signature", signature));
				
		//调用HttpTransport的Post方法 Post方式发送
		byte[] strResponse = HttpTransport.post2(url,nvps);
		System.out.println("---------------------");
		
		if(strResponse!=null){
			// Decodes only the first six bytes, matching the length of the ERROR: prefix. For
			// example, a reply ERROR:E01 prints errorcode:E01.
			String error = new String(strResponse,0,6,"UTF-8");
			if(error.equals("ERROR:")){
				System.out.println("errorcode:" + new String(strResponse,"UTF-8").substring(6));
			}else{
				//保存文件
				//把这个strResponse按照文件内容保存即可
				File file = new File("D:\\tmp\\download\\123.zip");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					fos.write(strResponse);
					fos.flush();
					file = null;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closing in finally releases the stream even when the write fails; a failure
					// in close itself propagates out of testFoo.
					if (fos != null) {
						fos.close();
					}
				}	
			}
		}
	}

}
