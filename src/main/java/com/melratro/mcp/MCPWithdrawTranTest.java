/*
 * Posts a signed withdrawal request to the MCPWithdrawTran.do endpoint and verifies the signed
 * reply. main only calls testFoo. testFoo takes its settings from PropertiesLoader, builds XML
 * with trace, card, currency, amount and channel fields, and signs it with
 * SecurityAgent.signPKCS1. It Base64-encodes the other fields with a Base64Coder and posts them
 * through HttpTransport.post. The reply is split at a comma into a Base64 message and a signature.
 * The decoded message text is then verified against that signature with verifyPKCS1.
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

public class MCPWithdrawTranTest {

    /**
     * The endpoint name is appended directly to MCP_URL, so the base value has to end where this
     * path can follow.
     */
    private final static String uri = "MCPWithdrawTran.do";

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
        // This request's fixed messageId, 215107, is Base64-encoded like the merchant and version
        // fields.
        String messageId = "215107";
        Coder coder = new Base64Coder();
        String MspID = "MSP_ID_PLACEHOLDER";
        // Built by concatenation: securityType "E" yields "EMSP_ID_PLACEHOLDER" before encoding.
        String security = securityType + MspID;

        // 请求报文部分
        String requestTime = "20140322154814";
        String traceNo = "1234556";
        String cardNo = "4563510100123456789";
        String currency = "156";
        String amount = "1";
        String channel = "01";

        // The body fields are inserted between tags exactly as given, and the signature covers
        // this exact string.
        StringBuilder request = new StringBuilder();
        request.append("<request>");
        request.append("<head>");
        request.append("<requestTime>" + requestTime + "</requestTime>");
        request.append("</head>");
        request.append("<body>");
        request.append("<traceNo>" + traceNo + "</traceNo>");
        request.append("<cardNo>" + cardNo + "</cardNo>");
        request.append("<currency>" + currency + "</currency>");
        request.append("<amount>" + amount + "</amount>");
        request.append("<channel>" + channel + "</channel>");
        request.append("</body>");
        request.append("</request>");
        String message = request.toString();

        // 签名部分
        String base64Signature = SecurityAgent.signPKCS1(message, caName, caPass);

        // 构造请求
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The signature is over the message text, and this field carries the same text's UTF-8
        // bytes in Base64.
        nvps.add(new BasicNameValuePair("message", coder.encode(message.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("merchantNo", coder.encode(merchantNo.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("version", coder.encode(version.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("security", coder.encode(security.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("messageId", coder.encode(messageId.getBytes("UTF-8"))));
        // The signature is the only field that skips coder.
        nvps.add(new BasicNameValuePair("signature", base64Signature));

        String strResponse = HttpTransport.post(url, nvps);

        // 对返回的报文进行base64解码
        System.out.println("返回的信息为：---------------------");
        System.out.println("{" + strResponse + "}");
        if (null != strResponse) {
            // A reply "m,s" gives two parts; with more commas, only the first two are read. A
            // trailing comma or an empty reply gives one element, because split drops trailing
            // empty strings.
            String[] res = strResponse.split(",");
            if (res.length < 2) {
                // No comma means no signature, so the reply fails verification.
                System.out.println("验签失败！");
                return;
            }

            // base64解码
            String base64message = res[0];
            // Only the first part is Base64-decoded, and the second is used as received.
            byte[] msg = coder.decode(base64message);
            System.out.println("base64解密后的明文：---------------------");
            System.out.println(new String(msg, "utf-8"));

            System.out.println("待验签的密文：---------------------");
            String resSecurity = res[1];
            System.out.println(resSecurity);

            // The decoded text is rebuilt here, so verification sees the plaintext and not the
            // Base64 form.
            String resStr = new String(msg, "utf-8");
            try {
                // An exception of any kind is treated as a failed check and returns early, so the
                // success line runs only after a normal return.
                SecurityAgent.verifyPKCS1(resSecurity, resStr);
            } catch (Exception e) {
                System.out.println("验签失败！");
                return;
            }
            System.out.println("验签成功！");

        }
    }
}
