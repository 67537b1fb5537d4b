/*
 * Builds PKCS#7 envelopes through PKCS7 and Envelope, as a caller would, and parses each result
 * with BouncyCastle to check content, certificates, digest OID and signature. Signatures come from
 * sign with a PKCS#8 test key, so the envelope code only embeds a ready signature. Resources are
 * read from the classpath root by resource. The same helpers serve StructureTest, which imports
 * DATA, sign and x509.
 */
package lu.sydaren.pkix.pkcs.p7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lu.sydaren.pkix.pkcs.p7.exceptions.PKIX_PKCS7_Exception;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.Test;

/**
 * The public calls, as a caller makes them, each result read back with BouncyCastle.
 */
public class PKCS7Test
{
	static final byte[] DATA = "hello world\n".getBytes();

	static byte[] resource(String name) throws IOException
	{
		// The leading slash makes the name relative to the classpath root; a missing resource
		// leaves in null and fails on the first read.
		InputStream in = PKCS7Test.class.getResourceAsStream("/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end, which stops the loop.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	static X509Certificate x509(String name) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(resource(name)));
	}

	/** A raw RSA signature over data with the signer's test key. */
	static byte[] sign(String algorithm, byte[] data) throws Exception
	{
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(resource("signer.key.der"))));
		signature.update(data);
		return signature.sign();
	}

	private static List<byte[]> embeddedCertificates(CMSSignedData cms) throws Exception
	{
		List<byte[]> list = new ArrayList<byte[]>();
		// A null selector makes the CertStore return every certificate it holds.
		for (Object cert : cms.getCertificatesAndCRLs("Collection", "SUN").getCertificates(null))
			list.add(((X509Certificate) cert).getEncoded());
		return list;
	}

	/** Checks content, the single embedded certificate, digest OID and raw signature. */
	private static void assertEnvelope(byte[] pkcs7, byte[] data, byte[] certificate, String digestOid,
			byte[] signature) throws Exception
	{
		CMSSignedData cms = new CMSSignedData(pkcs7);
		// The content must be attached, or getSignedContent would give nothing to compare.
		assertArrayEquals(data, (byte[]) cms.getSignedContent().getContent());
		List<byte[]> certs = embeddedCertificates(cms);
		assertEquals(1, certs.size());
		assertArrayEquals(certificate, certs.get(0));
		Collection<?> signers = cms.getSignerInfos().getSigners();
		assertEquals(1, signers.size());
		SignerInformation signer = (SignerInformation) signers.iterator().next();
		assertEquals(digestOid, signer.getDigestAlgOID());
		assertArrayEquals(signature, signer.getSignature());
	}

	@Test
	public void createPKCS7UsesSha1ByDefault() throws Exception
	{
		byte[] signature = sign("SHA1withRSA", DATA);
		byte[] cert = resource("signer.der");
		// With no hash given, BouncyCastle must report the digest OID that goes with SHA1withRSA.
		assertEnvelope(new PKCS7().createPKCS7(signature, cert, DATA), DATA, cert, "1.3.14.3.2.26", signature);
	}

	@Test
	public void createPKCS7WithChosenHash() throws Exception
	{
		byte[] signature = sign("SHA256withRSA", DATA);
		byte[] cert = resource("signer.der");
		assertEnvelope(new PKCS7().createPKCS7(signature, cert, HashAlgorithm.SHA256, DATA), DATA, cert,
				"2.16.840.1.101.3.4.2.1", signature);
		try
		{
			// MD5SHA1 is refused with UnsupportedOperationException, because no OID exists for it.
			new PKCS7().createPKCS7(signature, cert, HashAlgorithm.MD5SHA1, DATA);
			fail("MD5SHA1 has no OID");
		}
		catch (UnsupportedOperationException expected)
		{
		}
	}

	@Test
	public void createPKCS7KeepsCertificateWithBmpStringNamesUnchanged() throws Exception
	{
		byte[] signature = sign("SHA1withRSA", DATA);
		byte[] cert = resource("bmp.der");
		byte[] pkcs7 = new PKCS7().createPKCS7(signature, cert, DATA);
		assertEnvelope(pkcs7, DATA, cert, "1.3.14.3.2.26", signature);
		// The certificate is embedded byte for byte, and the envelope still verifies.
		assertTrue(new PKCS7().isAttachedVerified(pkcs7));
	}

	@Test
	public void envelopeEmbedsCertificateChain() throws Exception
	{
		X509Certificate signer = x509("signer.der");
		X509Certificate issuer = x509("ca.der");
		byte[] signature = sign("SHA256withRSA", DATA);
		// The signer certificate is also in the chain, yet it must be embedded only once, giving
		// two certificates.
		byte[] pkcs7 = new Envelope(signature, HashAlgorithm.SHA256, signer,
				new X509Certificate[] {signer, issuer}, DATA).toPkcs7();
		List<byte[]> certs = embeddedCertificates(new CMSSignedData(pkcs7));
		assertEquals(2, certs.size());
		// The order of embedded certificates is not fixed, so either order is accepted.
		boolean signerFirst = Arrays.equals(signer.getEncoded(), certs.get(0));
		assertArrayEquals(signer.getEncoded(), certs.get(signerFirst ? 0 : 1));
		assertArrayEquals(issuer.getEncoded(), certs.get(signerFirst ? 1 : 0));
		assertTrue(new PKCS7().isAttachedVerified(pkcs7));
	}

	@Test
	public void retrieveSignatureFromPKCS7() throws Exception
	{
		PKCS7 pkcs7 = new PKCS7();
		byte[] signature = sign("SHA1withRSA", DATA);
		assertArrayEquals(signature,
				pkcs7.retrieveSignatureFromPKCS7(pkcs7.createPKCS7(signature, resource("signer.der"), DATA)));
		try
		{
			pkcs7.retrieveSignatureFromPKCS7(null);
			fail("null is refused");
		}
		catch (PKIX_PKCS7_Exception e)
		{
			// A null argument gives a different code and name than unreadable bytes below.
			assertEquals(196609, e.getCode());
			assertEquals("ARGUMENTS_BAD", e.getName());
		}
		try
		{
			pkcs7.retrieveSignatureFromPKCS7(new byte[] {1, 2, 3});
			fail("no PKCS7");
		}
		catch (PKIX_PKCS7_Exception e)
		{
			assertEquals(196608, e.getCode());
			assertEquals("GENERAL_ERROR", e.getName());
		}
		// A message that carries no code gives 0 and a null name, even when it has several colons.
		PKIX_PKCS7_Exception plain = new PKIX_PKCS7_Exception("no code here");
		assertEquals(0, plain.getCode());
		assertNull(plain.getName());
		PKIX_PKCS7_Exception colons = new PKIX_PKCS7_Exception("see: here: there");
		assertEquals(0, colons.getCode());
		assertNull(colons.getName());
	}

	@Test
	public void isAttachedVerified() throws Exception
	{
		PKCS7 pkcs7 = new PKCS7();
		byte[] signature = sign("SHA1withRSA", DATA);
		byte[] cert = resource("signer.der");
		assertTrue(pkcs7.isAttachedVerified(pkcs7.createPKCS7(signature, cert, DATA)));
		// A signature over DATA wrapped with other data makes verification return false rather
		// than throw.
		assertFalse(pkcs7.isAttachedVerified(pkcs7.createPKCS7(signature, cert, "other data".getBytes())));
	}
}
