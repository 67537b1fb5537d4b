/*
 * Models a CMS SignedData: the constructor takes already-built parts, asDER encodes them into a
 * SEQUENCE on first use and caches it, and cast decodes a SEQUENCE of four to six elements into
 * those parts. cast keeps the input DER as the cached encoding. The version written is derived,
 * not stored: it is 1, or 3 when the encapsulated content type is not data or any signer reports a
 * version other than 1. Certificates are wrapped under context tag [0] on output, while revocation
 * information is passed through as the element given or read.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SignedData extends AbstractAny implements Serializable {
	public static final DER OID_CONTENT_TYPE = new DER(new int[] {1, 2, 840, 113549, 1, 9, 3});
	public static final DER OID_MESSAGE_DIGEST = new DER(new int[] {1, 2, 840, 113549, 1, 9, 4});
	
	public static final Any.Factory<SignedData> FACTORY = new Any.Factory<SignedData>() {
		public SignedData cast(DER der) {
			return SignedData.cast(der);
		}
	};
	
	public static final DER OID_SIGNED_DATA = new DER(new int[] {1, 2, 840, 113549, 1, 7, 2});
	
	/**
	 * CMSVersion values.
	 */
	public static final BigInteger CMS_VERSION_0 = BigInteger.valueOf(0L);
	public static final BigInteger CMS_VERSION_1 = BigInteger.valueOf(1L);
	public static final BigInteger CMS_VERSION_2 = BigInteger.valueOf(2L);
	public static final BigInteger CMS_VERSION_3 = BigInteger.valueOf(3L);
	public static final BigInteger CMS_VERSION_4 = BigInteger.valueOf(4L);
	public static final BigInteger CMS_VERSION_5 = BigInteger.valueOf(5L);
	
	private final AnySet<AlgorithmIdentifier>  digestAlgorithms;
	private final ContentInfo<byte[]>          encapsulatedContentInfo;
	private final AnySet<CertificateChoice>    certificates;
	/**
	 * Revocation information, kept as raw DER.
	 */
	private final DER                          revocationLists;
	private final AnySet<SignerInfo>           signerInfos;
	
	/**
	 * Null until asDER first builds it; cast sets it to the decoded input, so asDER then returns
	 * the very DER the object was decoded from.
	 */
	private DER der;
	
	public SignedData(
			AnySet<AlgorithmIdentifier>    digestAlgorithmIdentifiers,
			ContentInfo<byte[]>            encapsulatedContentInfo, 
			AnySet<CertificateChoice>      certificates, 
			DER                            crls,
			AnySet<SignerInfo>             signerInfos) {
		// Certificates and revocation information may be null and are then left out of the
		// encoding; the other three parts are required.
		if(digestAlgorithmIdentifiers == null) throw new NullPointerException();
		if(encapsulatedContentInfo == null) throw new NullPointerException();
		if(signerInfos == null) throw new NullPointerException();
		this.digestAlgorithms = digestAlgorithmIdentifiers;
		this.encapsulatedContentInfo = encapsulatedContentInfo;
		this.certificates = certificates;
		this.revocationLists = crls;
		this.signerInfos = signerInfos;
	}
	
	/**
	 * Builds the DER sequence representing this SignedData object
	 * 
	 * @return a DER sequence for this object
	 * @throws DERException
	 */
	private DER createDER() throws DERException {
		List<DER> list = new ArrayList<>();
		// Example: content type data, all signers at version 1 and no attribute certificates give
		// version 1, and one version-3 signer raises it to 3. getCMSVersion repeats this rule, so
		// both places must change together.
		int        version = 1;
		if(!ContentInfo.OID_DATA.equals(encapsulatedContentInfo.getContentType()) || containsVersion3(this.signerInfos)
				|| containsAttributeCertificate(this.certificates)) {
			version = 3;
		}
		list.add(new DER(version));
		list.add(this.digestAlgorithms.asDER());
		list.add(this.encapsulatedContentInfo.asDER());
		// SignedData ::= SEQUENCE {
		// version Version,
		// digestAlgorithms DigestAlgorithmIdentifiers,
		// encapContentInfo EncapsulatedContentInfo,
		// certificates [0] IMPLICIT CertificateSet OPTIONAL,
		// crls [1] IMPLICIT RevocationInfoChoices OPTIONAL,
		// signerInfos SignerInfos }
		if(this.certificates != null) {
			// The certificate set goes under context tag [0], the reverse of the unpackImplicit
			// step in cast.
			list.add(new DER(0, false, this.certificates.asDER()));
		}
		if(this.revocationLists != null) {
			// Added as given with no tag applied, so the element must already carry tag [1]; cast
			// supplies exactly such an element.
			list.add(this.revocationLists);
		}
		list.add(this.signerInfos.asDER());
		return new DER(list);
	}
	
	public BigInteger getCMSVersion() {
		int        version = 1;
		if(!ContentInfo.OID_DATA.equals(encapsulatedContentInfo.getContentType()) || containsVersion3(this.signerInfos)
				|| containsAttributeCertificate(this.certificates)) {
			version = 3;
		}
		return BigInteger.valueOf(version);
	}
	
	public AnySet<AlgorithmIdentifier> getDigestAlgorithms() {
		return this.digestAlgorithms;
	}
	
	public ContentInfo<byte[]> getEncapsulatedContentInfo() {
		return this.encapsulatedContentInfo;
	}
	
	public AnySet<CertificateChoice> getCertificates() {
		return this.certificates;
	}
	
	public AnySet<SignerInfo> getSignerInfos() {
		return this.signerInfos;
	}
	
	private static boolean containsAttributeCertificate(AnySet<CertificateChoice> certificates) {
		// Attribute certificates are not supported.
		return false;
	}
	
	/**
	 * Any signer whose version is not 1 forces version 3; an empty signer set yields false.
	 */
	private static boolean containsVersion3(AnySet<SignerInfo> signerInfos) {
		Iterator<SignerInfo> iterator = signerInfos.iterator();
		while(iterator.hasNext()) {
			SignerInfo info = iterator.next();
			if(!CMS_VERSION_1.equals(info.getCMSVersion())) return true;// version 3 required
		}
		return false;
	}
	
	public DER asDER() {
		if(der == null) {
			try {
				der = createDER();
			} catch(DERException e) {
				// The checked DERException is wrapped so callers of asDER need not handle it.
				throw new RuntimeException(e);
			}
		}
		return der;
	}
	
	public static SignedData cast(DER der) {
		// Elements in order: version, digestAlgorithms, encapContentInfo, optional [0]
		// certificates, optional [1] crls, signerInfos.
		Sequence seq = Sequence.cast(der, 4, 6);
		DER derCmsVersion = seq.get(0); // CMSVersion
		DERUtil.checkType(derCmsVersion, DER.INTEGER);
		// The version element is only type-checked; the object later derives its own version from
		// its parts.
		AnySet<AlgorithmIdentifier> digestAlgorithms = AnySet.cast(seq.get(1), AlgorithmIdentifier.FACTORY, 0, -1);
		ContentInfo<byte[]>          encContentInfo  = ContentInfo.Encapsulated.cast(seq.get(2));
		int idx = 3;
		DER d = seq.get(idx);// [0] CertificateSet OPTIONAL | [1] RevocationInfoChoices OPTIONAL | SignerInfos SET OF SignerInfo
		// Element 3 must be [0], [1] or the signerInfos SET.
		DERUtil.checkType(d, 0, 1, DER.SET);
		// Tag [0] holds certificates; tag [1] or a SET means certificates are absent and d is
		// examined again below.
		AnySet<CertificateChoice>   certs = d.getType() == 0
		               ? AnySet.cast(DERUtil.unpackImplicit(DER.SET, d), CertificateChoice.FACTORY, 0, -1)
		               : null; // certificates
		if(certs != null) {
			// Step to the next element, or set d to null when certificates were last, which later
			// fails as missing signerInfos.
			if(idx < seq.size() - 1) {
				idx++;
				d = seq.get(idx);
			} else {
				d = null;
			}
			if(d != null) {
				DERUtil.checkType(d, 1, DER.SET);
			}
		}
		// Example: for version, digests, content, [1], SET, crls is element 3 and signerInfos
		// element 4.
		DER crls = d == null || d.getType() != 1 ? null : d;
		if(crls != null) {
			if(idx < seq.size() - 1) {
				idx++;
				d = seq.get(idx);
			} else {
				d = null;
			}
		}
		// Null here means the sequence ended after optional elements, which is reported as a type
		// mismatch below.
		AnySet<SignerInfo>          signerInfos = d != null ? AnySet.cast(d, SignerInfo.FACTORY, 0, -1) : null;
		if(derCmsVersion == null || digestAlgorithms == null || encContentInfo == null || signerInfos == null) {
			throw new TypeMismatchException("DER " + der + " is not a SignerData");
		}
		SignedData s = new SignedData(digestAlgorithms, encContentInfo, certs, crls, signerInfos);
		s.der = der;
		return s;
	}
	
}
