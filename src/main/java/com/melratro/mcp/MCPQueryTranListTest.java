/*
 * Sends one signed query to the MCPQueryTranList.do endpoint and prints the reply. main only calls
 * testFoo. testFoo reads the endpoint, merchant and key-store settings from PropertiesLoader and
 * builds a small XML message. It signs that message with SecurityAgent, Base64-encodes every form
 * field except the signature through one Base64Coder, and posts the fields with
 * HttpTransport.post. A non-null reply is Base64-decoded as a whole and printed as UTF-8 text, and
 * nothing in it is verified.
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

public class MCPQueryTranListTest {
    /**
     * Relative path appended directly to the MCP_URL property, so that property has to end exactly
     * where this name can follow.
     */
    private final static String uri      = "MCPQueryTranList.do";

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
        // Sent as the messageId field; each test class in this package uses its own fixed value,
        // and this one uses 215109.
        String messageId = "215109";
        Coder coder = new Base64Coder();

        String MspID = "MSP_ID_PLACEHOLDER";
        // Plain concatenation: a securityType of "A" gives "AMSP_ID_PLACEHOLDER", which is then
        // Base64-encoded like the other fields.
        String security = securityType + MspID;

        // 请求报文部分
        String requestTime = "20140322154814";
        String tranCode = "20";
        String recvTimeBegin = "20140723090222";
        String recvTimeEnd = "20140723110222";
        String currentPage = "1";

        // Values go between the tags unchanged, so the message is exactly this concatenation, and
        // the signature below is computed over this exact string.
        StringBuilder request = new StringBuilder();
        request.append("<request>");
        request.append("<head>");
        request.append("<requestTime>" + requestTime + "</requestTime>");
        request.append("</head>");
        request.append("<body>");
        request.append("<tranCode>" + tranCode + "</tranCode>");
        request.append("<recvTimeBegin>" + recvTimeBegin + "</recvTimeBegin>");
        request.append("<recvTimeEnd>" + recvTimeEnd + "</recvTimeEnd>");
        request.append("<currentPage>" + currentPage + "</currentPage>");
        request.append("</body>");
        request.append("</request>");
        String message = request.toString();

        // 签名部分
        String base64Signature = SecurityAgent.signPKCS1(message, caName, caPass);
        // The signature goes to standard error, which keeps it apart from the reply printed on
        // standard output.
        System.err.println(base64Signature);
        // 构造请求
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The signature covers the XML text, while this field carries the UTF-8 bytes of the same
        // text in Base64, so both must come from the one message string.
        nvps.add(new BasicNameValuePair("message", coder.encode(message.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("merchantNo", coder.encode(merchantNo.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("version", coder.encode(version.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("security", coder.encode(security.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("messageId", coder.encode(messageId.getBytes("UTF-8"))));
        // The signature is added as signPKCS1 returned it and does not pass through coder.
        nvps.add(new BasicNameValuePair("signature", base64Signature));

        String strResponse = HttpTransport.post(url, nvps);

        // 对返回的报文进行base64解码
        System.out.println("---------------------");
        // The braces make an empty reply show as {} and a null reply as {null}.
        System.out.println("{" + strResponse + "}");
        if (null != strResponse) {
            // base64解码

            byte[] msg = coder.decode(strResponse);
            System.out.println(new String(msg, "utf-8"));
        }
    }
}
