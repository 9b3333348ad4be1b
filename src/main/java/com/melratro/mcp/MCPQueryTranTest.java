/*
 * Sends one signed single-transaction query to the MCPQueryTran.do endpoint and prints what comes
 * back. main only delegates to testFoo. testFoo gathers settings from PropertiesLoader, builds an
 * XML request whose body holds a trace number, card number, transaction code and receive time, and
 * signs it with SecurityAgent. It then posts the fields, Base64-encoded with a shared Base64Coder,
 * through HttpTransport.post. The reply, if not null, is decoded and printed without any signature
 * verification.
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

public class MCPQueryTranTest {
    /**
     * Joined to the MCP_URL property with no separator, so the base URL has to supply any trailing
     * slash.
     */
    private final static String uri      = "MCPQueryTran.do";

    public static void main(String[] args) throws Exception {
        testFoo();
    }

    public static void testFoo() throws Exception {

        String url = PropertiesLoader.getProperty("MCP_URL") + uri;
        String version = PropertiesLoader.getProperty("version"); // 此为mcp版本号
        String merchantNo = PropertiesLoader.getProperty("MchtNo");     // 商户编号
        String securityType = PropertiesLoader.getProperty("securityType");      // 安全类型
        String caName = PropertiesLoader.getProperty("caName");
        String caPass = PropertiesLoader.getProperty("KeyStoreMcpPassword");
        // Fixed message identifier for this request type, 215108, sent Base64-encoded like the
        // other header fields.
        String messageId = "215108";
        Coder coder = new Base64Coder();

        String MspID = "MSP_ID_PLACEHOLDER";
        // Concatenated before encoding: securityType "B" yields "BMSP_ID_PLACEHOLDER".
        String security = securityType + MspID;

        // 请求报文部分
        String requestTime = "20140322154814";
        String traceNo = "sdfwe324";
        String tranCode = "01";
        String recvTime = "20130502124523";
        String cardNo = "1232323";
        // The element order here is the order sent; the signature is taken over this exact text,
        // so any change to it changes the signature.
        StringBuilder request = new StringBuilder();
        request.append("<request>");
        request.append("<head>");
        request.append("<requestTime>" + requestTime + "</requestTime>");
        request.append("</head>");
        request.append("<body>");
        request.append("<traceNo>" + traceNo + "</traceNo>");
        request.append("<cardNo>" + cardNo + "</cardNo>");
        request.append("<tranCode>" + tranCode + "</tranCode>");
        request.append("<recvTime>" + recvTime + "</recvTime>");
        request.append("</body>");
        request.append("</request>");
        String message = request.toString();

        // 签名部分
        String base64Signature = SecurityAgent.signPKCS1(message, caName, caPass);

        // 构造请求
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The message is signed as a Java string but sent as its UTF-8 bytes in Base64, so signer
        // and encoder both work from the same message.
        nvps.add(new BasicNameValuePair("message", coder.encode(message.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("merchantNo", coder.encode(merchantNo.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("version", coder.encode(version.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("security", coder.encode(security.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("messageId", coder.encode(messageId.getBytes("UTF-8"))));
        // Unlike the other fields, the signature is not run through coder.
        nvps.add(new BasicNameValuePair("signature", base64Signature));

        String strResponse = HttpTransport.post(url, nvps);

        // 对返回的报文进行base64解码
        System.out.println("---------------------");
        // Printing with braces shows an empty reply as {} and a null one as {null}.
        System.out.println("{" + strResponse + "}");

        if (null != strResponse) {
            // base64解码
            byte[] msg = coder.decode(strResponse);
            System.out.println(new String(msg, "utf-8"));
        }
    }
}
