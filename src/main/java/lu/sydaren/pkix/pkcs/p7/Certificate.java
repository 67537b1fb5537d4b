/*
 * Models an X.509 certificate as a three-part sequence: the to-be-signed part, the signature
 * algorithm and the signature BIT_STRING. A certificate is either built from parts, taking the
 * algorithm from the to-be-signed part, or decoded by cast, which requires the outer and inner
 * algorithms to be equal. asDER builds the sequence once and keeps it. Conversion to and from the
 * platform X509Certificate goes through the encoded bytes, and every failure there is rethrown as
 * UnsupportedOperationException with its cause. cast declares no checked exceptions, so
 * TypeMismatchException is unchecked and reaches callers of FACTORY directly.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

class Certificate extends AbstractAny implements Serializable
{
	/**
	 * Lets AnyCollection present stored certificates as platform X509Certificate objects.
	 */
	private static class CertificateConverter implements AnyCollection.Converter<Certificate, X509Certificate>, Serializable
	{
		@Override
		public X509Certificate convert(Certificate any)
		{
			return any.toX509Certificate();
		}
	}
	
	public static final AnyCollection.Converter<Certificate, X509Certificate> CONVERTER = new CertificateConverter();
	
	public static final Any.Factory<Certificate> FACTORY = new Any.Factory<Certificate>()
	{
		@Override
		public Certificate cast(DER der)
		{
			return Certificate.cast(der);
		}
	};

	private final TBSCertificate tbsCertificate;
	private final AlgorithmIdentifier signatureAlgorithm;
	private final DER signature;

	/**
	 * Set by cast to the decoded sequence; otherwise built from the parts on the first asDER call.
	 */
	private Sequence sequence;

	private Certificate(TBSCertificate tbsCertificate, DER signatureValue)
	{
		if (null == tbsCertificate)
			throw new NullPointerException("The tbs certificate must not be null.");

		if (null == signatureValue)
			throw new NullPointerException("signatureValue");

		this.tbsCertificate = tbsCertificate;
		// The outer algorithm is always copied from the to-be-signed part, which keeps the two
		// equal as cast demands.
		this.signatureAlgorithm = tbsCertificate.getSignature();
		this.signature = signatureValue;
	}

	public DER asDER()
	{
		if (null == sequence)
			sequence = new Sequence(tbsCertificate.asDER(), signatureAlgorithm.asDER(), signature);
		return sequence.asDER();
	}

	@Override
	public String toString()
	{
		return getTBSCertificate().getSubject().toString();
	}

	public Certificate(TBSCertificate tbsCertificate, byte[] signatureValue) throws DERException
	{
		// signatureValue.length << 3 is eight times the octet count, e.g. 256 octets give 2048.
		this(tbsCertificate, new DER(DER.binaryToBitString(signatureValue), signatureValue.length << 3));
	}

	public TBSCertificate getTBSCertificate()
	{
		return tbsCertificate;
	}

	public AlgorithmIdentifier getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	public DER getSignatureValue()
	{
		return signature;
	}

	/**
	 * Encodes via asDER and lets the platform X.509 factory parse the bytes; a missing factory, a
	 * cast mismatch and an encoding error each become UnsupportedOperationException.
	 */
	public X509Certificate toX509Certificate()
	{
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream stream = new ByteArrayInputStream(asDER().encode());
			return (X509Certificate)cf.generateCertificate(stream);
		}
		catch (CertificateException ex)
		{
			UnsupportedOperationException sub = new UnsupportedOperationException(
					"No factory support for the X.509 cerificates available.");
			sub.initCause(ex);
			throw sub;
		}
		catch (TypeMismatchException ex)
		{
			UnsupportedOperationException sub = new UnsupportedOperationException(
					"No suitable factory support for the X.509 cerificates available.");
			sub.initCause(ex);
			throw sub;
		}
		catch (IOException ex)
		{
			UnsupportedOperationException sub = new UnsupportedOperationException(
					"Problem during encoding the " + this + " Certificate.");
			sub.initCause(ex);
			throw sub;
		}
	}

	/**
	 * Returns null for null input; otherwise decodes the certificate's own encoding and passes it
	 * through cast.
	 */
	public static final Certificate fromX509Certificate(X509Certificate certificate)
	{
		if (null != certificate)
		{
			try
			{
				byte[] encoded = certificate.getEncoded();
				return Certificate.cast(DER.decode(encoded));
			}
			catch (CertificateEncodingException ex)
			{
				UnsupportedOperationException sub = new UnsupportedOperationException(
						"No encoding support for the " + certificate + " x509 certificate available.");
				sub.initCause(ex);
				throw sub;
			}
			catch (IOException ex)
			{
				UnsupportedOperationException sub = new UnsupportedOperationException(
						"No encoding support for the " + certificate + " x509 certificate available.");
				sub.initCause(ex);
				throw sub;
			}
			catch (TypeMismatchException ex)
			{
				UnsupportedOperationException sub = new UnsupportedOperationException(
						"No encoding support for the " + certificate + " x509 certificate available.");
				sub.initCause(ex);
				throw sub;
			}
		}

		return null;
	}

	public static final Certificate cast(DER der)
	{
		// Requires exactly three elements, and the third must be a BIT_STRING.
		Sequence seq = Sequence.cast(der, 3, 3);
		if (DER.BIT_STRING == seq.get(2).getType())
		{
			TBSCertificate tbsCertificate = TBSCertificate.cast(seq.get(0));
			AlgorithmIdentifier signature = AlgorithmIdentifier.cast(seq.get(1));
			// The outer signature algorithm must equal the one inside the to-be-signed part, or
			// the certificate is refused.
			if (signature.asDER().equals(tbsCertificate.getSignature().asDER()))
			{
				Certificate cert = new Certificate(tbsCertificate, seq.get(2));
				// asDER then works from the decoded sequence instead of building a new one from
				// the parts.
				cert.sequence = seq;
				return cert;
			}
			else
				throw new TypeMismatchException("The " + der + " der Certificate siganture algorithm does si not equal the signature of its TBSCertificate.");
		}
		else
			throw new TypeMismatchException("The " + der + " der is not a suppported Certificate.");
	}
}
