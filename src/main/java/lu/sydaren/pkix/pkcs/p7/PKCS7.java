/*
 * Public entry point for building a CMS/PKCS7 signed-data envelope from an externally produced raw
 * signature and signer certificate, reading the raw signature back out, and checking attached
 * signatures. Creation validates the arguments, parses the certificate through the X.509
 * CertificateFactory and hands everything to Envelope. Extraction and verification parse the input
 * with Bouncy Castle's CMSSignedData. The Bouncy Castle provider is registered once, when the
 * class loads, before any method runs.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import lu.sydaren.pkix.pkcs.p7.exceptions.PKIX_PKCS7_Exception;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class is a public API to Create / Verify / Extract signatures in PKCS7
 * format. 
 * 
 * It doesn't implement PKCS7 specification.
 * It creates the minimal envelope to create a pkcs7/cms signature.
 * It does not allow to add CAdES optional attributes (CAdES-T, CAdES-longterm)
 * to a signature.
 * 
 */
public class PKCS7 
{
	private static final String VERSION = "1.2";

	/**
	 * Security.addProvider leaves the provider list unchanged when a provider with the same name
	 * is already installed, so loading the class does not add duplicates.
	 */
	static
	{
		// isAttachedVerified asks for the "BC" provider by name.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Get the version number of the available PKCS7 API
	 * TODO check if a call to this method is a robust test of availability.
	 * 
	 * @return the version x.x
	 */
	public String getVersion() 
	{
		return VERSION;
	}

	/**
	 * Create a PKCS7/CMS signature.
	 * The created CMS signature object is an envelope containing : 
	 * - attached signature
	 * - digest signature
	 * - encoded signer certificate
	 * 
	 * This is a simplified method which assumes SHA1 is used as hash algorithm
	 * 
	 * @param signature The raw signature
	 * @param encodedSignerCertificate The signer's certificate
	 * @param data The (candidate) data that were signed
	 * @return a PKCS7 signature
	 * @throws PKIX_PKCS7_Exception
	 */
	public byte[] createPKCS7(byte[] signature,
					byte[] encodedSignerCertificate,
					byte[] data)
		throws PKIX_PKCS7_Exception
	{
		// creates PKCS7 Signature from raw signature and signer cert
		return createPKCS7(signature,
				encodedSignerCertificate,
				HashAlgorithm.SHA1,
				data);
	}

	/**
	 * Create a PKCS7/CMS signature.
	 * The created CMS signature object is an envelope containing : 
	 * - attached signature
	 * - digest signature
	 * - encoded signer certificate
	 * 
	 * User can choose the hash algorithm used for data
	 * 
	 * @param signature The raw signature
	 * @param encodedSignerCertificate The signer's certificate
	 * @param hashAlgorithm the hash algoirithm
	 * @param data The (candidate) data that were signed
	 * @return a PKCS7 signature
	 * @throws PKIX_PKCS7_Exception
	 */
	public byte[] createPKCS7(byte[] signature,
							byte[] encodedSignerCertificate,
							HashAlgorithm hashAlgorithm,
							byte[] data)
		throws PKIX_PKCS7_Exception
	{
		// Each null argument is rejected with LTEC_PKCS7_ARGUMENTS_BAD before any parsing takes
		// place.
		CertificateFactory cf;
		if(signature == null)
		{
			throw new PKIX_PKCS7_Exception(PKIX_PKCS7_Exception.LTEC_PKCS7_ARGUMENTS_BAD,
					"The signature argument cannot be null.");
		}

		if(encodedSignerCertificate == null)
		{
			throw new PKIX_PKCS7_Exception(PKIX_PKCS7_Exception.LTEC_PKCS7_ARGUMENTS_BAD,
					"The encoded Signer Certificate cannot be null.");

		}
		if(hashAlgorithm == null)
		{
			throw new PKIX_PKCS7_Exception(PKIX_PKCS7_Exception.LTEC_PKCS7_ARGUMENTS_BAD,
					"The hash algorithm cannot be null.");

		}

		try 
		{
			// Obtaining the factory and parsing the bytes both report failures as
			// LTEC_PKCS7_GENERAL_ERROR with the cause attached.
			cf = CertificateFactory.getInstance("X.509");
		} 
		catch (CertificateException e) 
		{
			throw new PKIX_PKCS7_Exception(PKIX_PKCS7_Exception.LTEC_PKCS7_GENERAL_ERROR,
					"Certificate Exception occured.",e);
		}

		// conversion : byte[] to X509certificate
		ByteArrayInputStream input = new ByteArrayInputStream(encodedSignerCertificate);
		X509Certificate certificate = null;
		try 
		{
			// generateCertificate reads the first certificate in the stream; the cast relies on
			// the X.509 factory producing X509Certificate objects.
			certificate =(X509Certificate) cf.generateCertificate(input);
		} 
		catch (CertificateException e) 
		{
			throw new PKIX_PKCS7_Exception(PKIX_PKCS7_Exception.LTEC_PKCS7_GENERAL_ERROR,
					"Certificate Exception occured.",e);
		}

		// we construct the list of certificates we give in the envelope
		// in this case it is not a chain of all the certificates we know,
		// we just give the one corresponding to the certificate signing the
		// document
		X509Certificate[] listcert = new X509Certificate[1];
		listcert[0] = certificate;

		Envelope envelope = new Envelope(
				signature,
				hashAlgorithm,
				certificate,
				listcert,
				data);

		// Envelope receives the signer certificate twice: once as the signer and once inside the
		// one-element list.
		return envelope.toPkcs7();
	}

	/**
	 * Retrieve raw signature from a PKCS7 signature
	 *  
	 * @param pkcs7Signature a PKCS7/CMS envelope
	 * @return The data corresponding to the raw signature
	 * @throws PKIX_PKCS7_Exception 
	 */
	public byte[] retrieveSignatureFromPKCS7(byte[] pkcs7Signature) throws PKIX_PKCS7_Exception 
	{
		if (pkcs7Signature == null)
		{
			throw new PKIX_PKCS7_Exception(PKIX_PKCS7_Exception.LTEC_PKCS7_ARGUMENTS_BAD,
					"The signature argument cannot be null.");
		}
		byte[] signerSignature = null; 
		CMSSignedData s = null;
		SignerInformationStore signers = null;

		try 
		{
			s = new CMSSignedData(pkcs7Signature);
	        
			// Exactly one signer is required, and zero or several signers both fail with the same
			// error; if getSignerInfos returned null, the method returns null.
			signers = s.getSignerInfos();    // signers
			if (signers!=null) {
				if (signers.getSigners().size()!=1) {
					throw new PKIX_PKCS7_Exception(
						PKIX_PKCS7_Exception.LTEC_PKCS7_GENERAL_ERROR,
						"Wrong PKCS7 format: More than one signer information available.");
				}
				// The single signer's signature bytes are returned as stored, with no
				// verification.
				SignerInformation signer = (SignerInformation) signers.getSigners().toArray()[0];
				signerSignature = signer.getSignature() ;
			}
		} 
		
		catch (CMSException e) 
		{
			// Parse failures from CMSSignedData arrive as CMSException and are wrapped with
			// LTEC_PKCS7_GENERAL_ERROR.
			throw new PKIX_PKCS7_Exception(PKIX_PKCS7_Exception.LTEC_PKCS7_GENERAL_ERROR,
					"Error extracting signature from PKCS7 envelope.", e);

		} 
		finally
				{ 
					s=null;
					signers=null;
				}
		return (signerSignature);
	}

	/**
	 * Returns true only when at least one signer is present and every signer's signature verifies
	 * against a certificate carried inside the envelope. Because result starts false, an envelope
	 * with no signers yields false.
	 */
	public boolean isAttachedVerified(byte[] sig) {
		boolean result = false;
		try {
			CMSSignedData sp = new CMSSignedData(sig);
			// Certificates are read into a Collection store from the SUN provider, while
			// verification uses the BC provider registered in the static block.
			CertStore certs = sp.getCertificatesAndCRLs("Collection", "SUN");
			SignerInformationStore signers = sp.getSignerInfos();
			Collection c = signers.getSigners();
			Iterator it = c.iterator();
			// every attached signature must verify
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				// Only the first certificate matching the signer identifier is used; if none
				// matches, next throws and the catch turns that into false.
				X509Certificate cert = (X509Certificate) certIt.next();
				result = signer.verify(cert, "BC");
				if (result == false) {
					return (result);
				}
			}
		} catch (Exception ex) {
			// Any failure, including malformed input or a provider error, is reported as false
			// rather than thrown, so callers cannot tell an unreadable envelope from a signature
			// that did not verify.
			result = false;
		}
		return (result);
	}

}
