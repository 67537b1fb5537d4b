/*
 * Builds and parses the ASN.1 structures behind an envelope directly, without BouncyCastle. Casts
 * are checked with size bounds, where -1 means no upper bound, and with member factories; refusals
 * go through Refused, which demands one exception type. Round trips cover certificates, whole
 * envelopes with and without content, extended key usage and signer infos with attributes.
 * Envelopes come from the same signer key and certificates as PKCS7Test.
 */
package lu.sydaren.pkix.pkcs.p7;

import static lu.sydaren.pkix.pkcs.p7.PKCS7Test.DATA;
import static lu.sydaren.pkix.pkcs.p7.PKCS7Test.sign;
import static lu.sydaren.pkix.pkcs.p7.PKCS7Test.x509;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The ASN.1 structures that an envelope is built from and parsed into.
 */
public class StructureTest
{
	private static final DER OID = new DER(new int[] {1, 2, 3});
	/**
	 * PAIR is a sequence of the two OIDs 1.2.3 and 1.2.4.
	 */
	private static final DER PAIR = new DER(Arrays.asList(OID, new DER(new int[] {1, 2, 4})));

	private static abstract class Refused
	{
		abstract void run() throws Exception;

		void assertRefused(Class<? extends Exception> expected)
		{
			try
			{
				run();
				// fail throws an AssertionError, which is not an Exception, so it passes the catch
				// below.
				fail("expected " + expected.getSimpleName());
			}
			catch (Exception e)
			{
				if (!expected.isInstance(e))
					throw new AssertionError(e);
			}
		}
	}

	private static DER set(DER... members)
	{
		return new DER(new TreeSet<DER>(Arrays.asList(members)));
	}

	@Test
	public void castsCheckSizeAndType()
	{
		// Bounds 1 and -1 accept the two members of PAIR, while 3 to 3 and 0 to 1 below refuse it.
		assertEquals(2, Sequence.cast(PAIR, 1, -1).size());
		assertEquals(2, AnySet.cast(set(OID, new DER(new int[] {1, 2, 4})), Any.Atomic.OID_FACTORY, 2, 2).size());
		assertEquals(2, AnySequence.cast(PAIR, Any.Atomic.OID_FACTORY, 0, -1).size());
		new Refused() { void run() { Sequence.cast(PAIR, 3, 3); } }.assertRefused(TypeMismatchException.class);
		new Refused() { void run() { Sequence.cast(PAIR, 0, 1); } }.assertRefused(TypeMismatchException.class);
		// A set is refused where a sequence is wanted, even with no size limit.
		new Refused() { void run() { Sequence.cast(set(OID), 0, -1); } }.assertRefused(TypeMismatchException.class);
		new Refused() { void run() { AnySet.cast(set(OID, new DER(2)), Any.Atomic.OID_FACTORY, 0, 1); } }
				.assertRefused(TypeMismatchException.class);
		// With no size limit the cast still fails, since the integer 2 is not an OID.
		new Refused() { void run() { AnySet.cast(set(OID, new DER(2)), Any.Atomic.OID_FACTORY, 0, -1); } }
				.assertRefused(TypeMismatchException.class);
		new Refused() { void run() { AnySet.cast(PAIR, Any.Atomic.OID_FACTORY, 0, -1); } }
				.assertRefused(TypeMismatchException.class);
		new Refused() { void run() { AnySequence.cast(PAIR, Any.Atomic.OID_FACTORY, 3, -1); } }
				.assertRefused(TypeMismatchException.class);
		// OIDs are refused where the factory wants UTF8 strings.
		new Refused() { void run() { AnySequence.cast(PAIR, Any.Atomic.UTF8STRING_FACTORY, 0, -1); } }
				.assertRefused(TypeMismatchException.class);
	}

	@Test
	public void choiceRegistryRefusesDuplicatesAndUnknownTypes()
	{
		new Refused()
		{
			void run()
			{
				new TypedChoice.TypeRegistryBuilder<CertificateChoice>()
						.registerType(CertificateChoice.TYPE_CERTIFICATE, Certificate.FACTORY)
						.registerType(CertificateChoice.TYPE_CERTIFICATE, Certificate.FACTORY).build();
			}
		}.assertRefused(IllegalStateException.class);
		// A bare OID matches no registered certificate type.
		new Refused() { void run() { CertificateChoice.cast(OID); } }.assertRefused(TypeMismatchException.class);
	}

	@Test
	public void certificateGoesThereAndBackUnchanged() throws Exception
	{
		final byte[] encoded = x509("signer.der").getEncoded();
		Certificate cert = Certificate.fromX509Certificate(x509("signer.der"));
		assertArrayEquals(encoded, cert.asDER().encode());
		assertArrayEquals(encoded, cert.toX509Certificate().getEncoded());
		// Wrapping a certificate in a choice and asking for the certificate type gives back an
		// equal certificate.
		assertEquals(cert, new CertificateChoice(cert).as(CertificateChoice.TYPE_CERTIFICATE));
		// A certificate is a sequence of exactly three elements.
		final Sequence parts = Sequence.cast(DER.decode(encoded), 3, 3);
		new Refused()
		{
			void run()
			{
				// Only the middle element is swapped for another algorithm identifier, and the
				// cast refuses the result.
				Certificate.cast(new DER(Arrays.asList(parts.get(0), AlgorithmIdentifier.SHA1withRSA.asDER(), parts.get(2))));
			}
		}.assertRefused(TypeMismatchException.class);
	}

	@Test
	public void envelopeParsesBack() throws Exception
	{
		byte[] signature = sign("SHA256withRSA", DATA);
		X509Certificate signerX509 = x509("signer.der");
		X509Certificate issuerX509 = x509("ca.der");
		Certificate signer = Certificate.fromX509Certificate(signerX509);
		Certificate issuer = Certificate.fromX509Certificate(issuerX509);
		byte[] pkcs7 = new Envelope(signature, HashAlgorithm.SHA256, signerX509,
				new X509Certificate[] {signerX509, issuerX509}, DATA).toPkcs7();
		SignedData data = ContentInfo.Signed.cast(DER.decode(pkcs7)).getContent();
		// The only digest algorithm listed is SHA256, as passed to Envelope.
		assertEquals(Collections.singletonList(AlgorithmIdentifier.SHA256), Arrays.asList(data.getDigestAlgorithms().toArray()));
		assertArrayEquals(DATA, data.getEncapsulatedContentInfo().getContent());
		assertEquals(new AnySet<CertificateChoice>(new CertificateChoice(signer), new CertificateChoice(issuer)),
				data.getCertificates());
		Iterator<SignerInfo> signers = data.getSignerInfos().iterator();
		SignerInfo info = signers.next();
		// The signer is identified by the issuer and serial number of its own certificate.
		assertEquals(signer.getTBSCertificate().getIssuer(), info.getIssuerAndSerialNumber().getIssuer());
		assertEquals(signer.getTBSCertificate().getSerialNumber(), info.getIssuerAndSerialNumber().getSerialNumber());
		assertEquals(AlgorithmIdentifier.SHA256, info.getDigestAlgorithm());
		assertArrayEquals(signature, info.getSignature());
		assertFalse(signers.hasNext());

		// With no chain and no data, the envelope is detached and holds no certificates.
		byte[] detached = new Envelope(signature, HashAlgorithm.SHA256, signerX509, null, null).toPkcs7();
		SignedData without = ContentInfo.Signed.cast(DER.decode(detached)).getContent();
		// The encapsulated content info keeps only its first element, so its size is 1.
		assertEquals(1, Sequence.cast(without.getEncapsulatedContentInfo().asDER(), 1, 2).size());
		assertNull(without.getEncapsulatedContentInfo().getContent());
		assertNull(without.getCertificates());
	}

	@Test
	public void extendedKeyUsageParsesBack()
	{
		Extension.ExtendedKeyUsage usage = new Extension.ExtendedKeyUsage(
				Collections.singletonList(Extension.ExtendedKeyUsage.codeSigning), true);
		Extension.ExtendedKeyUsage back = Extension.ExtendedKeyUsage.fromExtension(usage.asDER());
		assertTrue(back.isCritical());
		assertTrue(back.hasKeyUsage(Extension.ExtendedKeyUsage.codeSigning));
		assertEquals(usage.asDER(), back.asDER());
		// toOIDString gives the OID of the extension itself, not of the usage it holds.
		assertEquals("2.5.29.37", back.toOIDString());
	}

	@Test
	public void signerInfoAttributesParseBack() throws Exception
	{
		AnySet<Attribute> signed = new AnySet<Attribute>(new Attribute(SignedData.OID_CONTENT_TYPE,
				new TreeSet<DER>(Collections.singleton(ContentInfo.OID_DATA))));
		AnySet<Attribute> unsigned = new AnySet<Attribute>(new Attribute(SignedData.OID_MESSAGE_DIGEST,
				new TreeSet<DER>(Collections.singleton(new DER(new byte[] {1, 2})))));
		// A null first argument with key identifier {9} makes the signer be identified by subject
		// key identifier, which getSubjectKeyIdentifier reads back.
		SignerInfo info = new SignerInfo(null, new DER(new byte[] {9}), AlgorithmIdentifier.SHA1, signed,
				AlgorithmIdentifier.RSA, new DER(new byte[] {3}), unsigned);
		// The signer info goes through full encoding and decoding before the fields are compared.
		SignerInfo back = SignerInfo.cast(DER.decode(info.asDER().encode()), true);
		assertArrayEquals(new byte[] {9}, back.getSubjectKeyIdentifier());
		assertEquals(signed, back.getSignedAttributes());
		assertEquals(unsigned, back.getUnsignedAttributes());
	}
}
