/*
 * Produces and checks SHA-256 RSA signatures over the UTF-8 bytes of a text, carried as Base64
 * strings through Base64Coder. signPKCS1 takes a PKCS12 keystore name and password from the
 * caller, while verifyPKCS1 reads the X.509 certificate named by the mcpCertName setting through
 * PropertiesLoader; both find their files on the classpath through open. A failed check is
 * reported by an exception, not by a return value.
 */
package com.melratro.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * RSA PKCS#1 v1.5 signatures: signs with the merchant's keystore, verifies with the gateway's
 * certificate. Both are read from the classpath.
 */
public class SecurityAgent {
	private static final String ALGORITHM = "SHA256withRSA";

	public static String signPKCS1(String text, String certName, String certPass)
			throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = open(certName)) {
			keyStore.load(in, certPass.toCharArray());
		}
		// Only the first alias is used, so the signing key must be the keystore's first entry; the
		// same password opens both the store and the key.
		String alias = keyStore.aliases().nextElement();
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, certPass.toCharArray());
		Signature signer = Signature.getInstance(ALGORITHM);
		signer.initSign(key);
		signer.update(text.getBytes(StandardCharsets.UTF_8));
		return new Base64Coder().encode(signer.sign());
	}

	public static void verifyPKCS1(String base64Signature, String text)
			throws GeneralSecurityException, IOException {
		Certificate cert;
		try (InputStream in = open(PropertiesLoader.getProperty("mcpCertName"))) {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		Signature verifier = Signature.getInstance(ALGORITHM);
		verifier.initVerify(cert);
		verifier.update(text.getBytes(StandardCharsets.UTF_8));
		if (!verifier.verify(new Base64Coder().decode(base64Signature))) {
			throw new SignatureException("signature does not verify");
		}
	}

	private static InputStream open(String name) throws IOException {
		InputStream in = SecurityAgent.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name + " not found on the classpath");
		}
		return in;
	}
}
