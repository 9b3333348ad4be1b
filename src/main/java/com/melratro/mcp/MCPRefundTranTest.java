/*
 * Sends a signed refund request to the MCPRefundTran.do endpoint and checks the signed reply. main
 * only calls testFoo, which builds an XML body holding the trace, card, currency, amount, channel
 * and the original payment's trace and receive time. It signs the XML with
 * SecurityAgent.signPKCS1, Base64-encodes the other form fields and posts them with
 * HttpTransport.post. The reply is expected as a Base64 message and a signature separated by a
 * comma. The message is decoded to UTF-8 text, and that text is passed with the signature to
 * SecurityAgent.verifyPKCS1.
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

public class MCPRefundTranTest {
    /**
     * Appended straight onto MCP_URL, so the configured base must end where this path begins.
     */
    private final static String uri      = "MCPRefundTran.do";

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
        // This request type's fixed messageId, 215106, differs from the one used by each sibling
        // test.
        String messageId = "215106";
        Coder coder = new Base64Coder();

        String MspID = "MSP_ID_PLACEHOLDER";
        // For securityType "C" this gives "CMSP_ID_PLACEHOLDER" before Base64 encoding.
        String security = securityType + MspID;

        // 请求报文部分
        String requestTime = "20140322154814";
        String traceNo = "4563510100123456789";
        String currency = "156";
        String amount = "50";
        String channel = "1";
        String payTraceNo = "1234443322112";
        String payRecvTime = "20140322154814";
        String cardNo = "1232323";
        // Amount and currency are plain strings placed between tags as written, and the signature
        // below is computed over the exact text built here.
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
        request.append("<payTraceNo>" + payTraceNo + "</payTraceNo>");
        request.append("<payRecvTime>" + payRecvTime + "</payRecvTime>");
        request.append("</body>");
        request.append("</request>");
        String message = request.toString();

        // 签名部分
        String base64Signature = SecurityAgent.signPKCS1(message, caName, caPass);

        // 构造请求
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The signed text and the Base64-encoded field both derive from the same message string,
        // so the server receives what was signed.
        nvps.add(new BasicNameValuePair("message", coder.encode(message.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("merchantNo", coder.encode(merchantNo.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("version", coder.encode(version.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("security", coder.encode(security.getBytes("UTF-8"))));
        nvps.add(new BasicNameValuePair("messageId", coder.encode(messageId.getBytes("UTF-8"))));
        // The signature is posted as signPKCS1 returned it, without going through coder.
        nvps.add(new BasicNameValuePair("signature", base64Signature));

        String strResponse = HttpTransport.post(url, nvps);

        // 对返回的报文进行base64解码
        System.out.println("返回的信息为：---------------------");
        System.out.println("{" + strResponse + "}");
        if (null != strResponse) {
            // "abc,def" splits into "abc" and "def". For "a,b,c" only the first two pieces are
            // used. Java's split drops trailing empty pieces, so "abc," gives one element and
            // takes the failure branch below, and so does an empty reply.
            String[] res = strResponse.split(",");
            if (res.length < 2) {
                // No comma means no signature, so the reply fails verification.
                System.out.println("验签失败！");
                return;
            }
            // base64解码
            String base64message = res[0];
            // Only the part before the first comma is Base64-decoded; the signature part is used
            // as received.
            byte[] msg = coder.decode(base64message);
            System.out.println("base64解密后的明文：---------------------");
            System.out.println(new String(msg, "utf-8"));
            System.out.println("待验签的密文：---------------------");
            String resSecurity = res[1];
            System.out.println(resSecurity);
            // Verification runs on the decoded UTF-8 text rather than on the Base64 form.
            String resStr = new String(msg, "utf-8");
            try {
                // Any exception from verifyPKCS1 counts as a failed check and ends the method.
                // When it returns normally, the success line is printed.
                SecurityAgent.verifyPKCS1(resSecurity, resStr);
            } catch (Exception e) {
                System.out.println("验签失败！");
                return;
            }
            System.out.println("验签成功！");

        }
    }
}
