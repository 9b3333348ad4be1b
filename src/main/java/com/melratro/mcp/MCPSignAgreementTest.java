/*
 * Sends a signed card-agreement request to the MCPSignAgreement.do endpoint and verifies the
 * reply's signature. main only calls testFoo. testFoo reads settings from PropertiesLoader and
 * assembles an XML body with card, mobile, customer identity and SMS-code fields, then signs it
 * through SecurityAgent. It posts the Base64-encoded fields with HttpTransport.post. A reply of
 * the form message,signature is split at the comma, the message part is decoded from Base64, and
 * the resulting text is checked with verifyPKCS1. A missing signature part or any verification
 * exception prints the failure text and returns.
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

public class MCPSignAgreementTest {
    /**
     * Concatenated with MCP_URL without a separator, so the property must already end where this
     * path starts.
     */
    private final static String uri      = "MCPSignAgreement.do";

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
        // Fixed messageId for this request kind, 215102; each test class in the package sends a
        // different one.
        String messageId = "215102";
        Coder coder = new Base64Coder();

        String MspID = "MSP_ID_PLACEHOLDER";
        // String concatenation only: securityType "D" gives "DMSP_ID_PLACEHOLDER".
        String security = securityType + MspID;

        // 请求报文部分
        String requestTime = "20140322154814";
        String cardType = "D";
        String cardNo = "4563510100123456789";
        String channel = "01";
        String mobileNo = "13800001234";
        String uniqueCode = "1543544";
        // This value contains non-ASCII characters, so it matters that the message is converted
        // with getBytes("UTF-8") below rather than with the platform default charset.
        String custName = "测试客户";
        String identityType = "01";
        String identityNo = "3432432432423432";
        String smsCode = "125333";
        StringBuilder request = new StringBuilder();
        request.append("<request>");
        request.append("<head>");
        request.append("<requestTime>" + requestTime + "</requestTime>");
        request.append("</head>");
        request.append("<body>");
        request.append("<cardType>" + cardType + "</cardType>");
        request.append("<cardNo>" + cardNo + "</cardNo>");
        // The XML tag is tranChannel even though the variable is named channel; the refund and
        // withdraw tests send the same idea under a channel tag.
        request.append("<tranChannel>" + channel + "</tranChannel>");
        request.append("<mobileNo>" + mobileNo + "</mobileNo>");
        request.append("<uniqueCode>" + uniqueCode + "</uniqueCode>");
        request.append("<custName>" + custName + "</custName>");
        request.append("<identityType>" + identityType + "</identityType>");
        request.append("<identityNo>" + identityNo + "</identityNo>");
        request.append("<smsCode>" + smsCode + "</smsCode>");
        request.append("</body>");
        request.append("</request>");
        String message = request.toString();

        // 签名部分
        String base64Signature = SecurityAgent.signPKCS1(message, caName, caPass);

        // 构造请求
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Signing uses the message string and this field uses that string's UTF-8 bytes in Base64,
        // so both come from one source.
        nvps.add(new BasicNameValuePair("message", coder.encode(message.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("merchantNo", coder.encode(merchantNo.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("version", coder.encode(version.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("security", coder.encode(security.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("messageId", coder.encode(messageId.getBytes("UTF-8"))));
        // The signature string is added directly and is not passed through coder.
        nvps.add(new BasicNameValuePair("signature", base64Signature));

        String strResponse = HttpTransport.post(url, nvps);

        // 对返回的报文进行base64解码
        System.out.println("返回的信息为：---------------------");
        System.out.println("{" + strResponse + "}");
        if (null != strResponse) {
            // A reply "m,s" yields "m" and "s"; extra commas create more pieces that are ignored.
            // A trailing comma yields one element, because split drops trailing empty strings.
            String[] res = strResponse.split(",");
            if (res.length < 2) {
                // No comma means no signature, so the reply fails verification.
                System.out.println("验签失败！");
                return;
            }
            // base64解码
            String base64message = res[0];
            // Only the text before the first comma is decoded from Base64.
            byte[] msg = coder.decode(base64message);
            System.out.println("base64解密后的明文：---------------------");
            System.out.println(new String(msg, "utf-8"));
            System.out.println("待验签的密文：---------------------");
            String resSecurity = res[1];
            System.out.println(resSecurity);
            String resStr = new String(msg, "utf-8");
            try {
                // The check takes the signature part and the decoded UTF-8 text; any exception it
                // throws is reported as a verification failure.
                SecurityAgent.verifyPKCS1(resSecurity, resStr);
            } catch (Exception e) {
                System.out.println("验签失败！");
                return;
            }
            // Reached only when verifyPKCS1 returned without throwing.
            System.out.println("验签成功！");

        }
    }
}
