/*
 * Sends a URL-encoded UTF-8 form as one HTTP POST and returns the reply body; post2 gives the raw
 * bytes and post decodes them as UTF-8, so both share one request path. Each call builds its own
 * default client and closes the client and the response when the try block ends, so nothing is
 * kept between calls.
 */
package com.melratro.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form in UTF-8 and returns the reply body on HTTP 200, null otherwise.
 */
public class HttpTransport {
	private static Log logger = LogFactory.getLog(HttpTransport.class);

	public static String post(String url, List<NameValuePair> nvps) throws IOException {
		byte[] body = post2(url, nvps);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	public static byte[] post2(String url, List<NameValuePair> nvps) throws IOException {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(httpPost)) {
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 is logged and returns null; failures to connect or read
			// instead surface as IOException.
			if (status != HttpStatus.SC_OK) {
				logger.warn(url + " answered HTTP " + status);
				return null;
			}
			return EntityUtils.toByteArray(response.getEntity());
		}
	}
}
