/*
 * Models a CMS SignerInfo: a signer identified either by issuer and serial number or by subject
 * key identifier, with digest and signature algorithms, the signature octets and optional signed
 * and unsigned attribute sets. The constructor checks those rules, asDER encodes the fields into a
 * SEQUENCE on first use and caches it, and cast parses a SEQUENCE of five to seven elements,
 * optionally checking that the declared version matches the identifier choice. The version is not
 * stored: it is 1 for issuer and serial number and 3 for a subject key identifier, and SignedData
 * reads it through getCMSVersion.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

class SignerInfo extends AbstractAny implements Serializable {
	public static final Any.Factory<SignerInfo> FACTORY = new Any.Factory<SignerInfo>() {
		public SignerInfo cast(DER der) {
			return SignerInfo.cast(der);
		}
	};
	
	private final IssuerAndSerialNumber  issuerAndSerialNumber;
	private final DER                    subjectKeyIdentifier;
	private final AlgorithmIdentifier    digestAlgorithm;
	private final AnySet<Attribute>      signedAttrs;
	private final AlgorithmIdentifier    signatureAlgorithm;
	private final DER                    signature;
	private final AnySet<Attribute>      unsignedAttrs;
	
	/**
	 * Null until asDER builds it; cast sets it to the decoded input so asDER returns that same
	 * DER.
	 */
	private DER der;
	
	/**
	 * Exactly one of issuerAndSerialNumber and subjectKeyIdentifier must be given.
	 * subjectKeyIdentifier and signature must be OCTET_STRINGs. Both attribute sets are optional.
	 */
	public SignerInfo(
			IssuerAndSerialNumber      issuerAndSerialNumber,
			DER                        subjectKeyIdentifier,
			AlgorithmIdentifier        digestAlgorithm,
			AnySet<Attribute>          signedAttributes,
			AlgorithmIdentifier        signatureAlgorithm,
			DER                        signature,
			AnySet<Attribute>          unsignedAttributes) {
		// CMS Version 1, 3   
		if(digestAlgorithm == null) throw new NullPointerException("digestAlgorithm");
		if(signatureAlgorithm == null) throw new NullPointerException("signatureAlgorithm");
		if(signature == null) throw new NullPointerException("signature");
		// Both identifiers set gives IllegalArgumentException; neither set gives
		// NullPointerException.
		if(issuerAndSerialNumber != null && subjectKeyIdentifier != null) {
			throw new IllegalArgumentException("Only one of issuerAndSerialNumber or subjecKeyIdentifier can be non-null");
		}
		if(issuerAndSerialNumber == null && subjectKeyIdentifier == null) {
			throw new NullPointerException("One of issuerAndSerialNumber or subjecKeyIdentifier must be non-null");
		}
		if(subjectKeyIdentifier     != null && subjectKeyIdentifier.getType() != DER.OCTET_STRING) {
			throw new IllegalArgumentException("subjectKeyIdentifier");
		}
		if(signature.getType() != DER.OCTET_STRING) {
			throw new IllegalArgumentException("signature");
		}
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.subjectKeyIdentifier  = subjectKeyIdentifier;
		this.digestAlgorithm       = digestAlgorithm;
		this.signedAttrs           = signedAttributes;
		this.signatureAlgorithm    = signatureAlgorithm;
		this.signature             = signature;
		this.unsignedAttrs         = unsignedAttributes;
	}
	
	private DER createDER() throws DERException {
		List<DER> list = new ArrayList<>();
		// The version follows the identifier choice alone, matching getCMSVersion.
		int version = issuerAndSerialNumber != null ? 1 : 3;
		list.add(new DER(version));
		if(issuerAndSerialNumber != null) {
			list.add(issuerAndSerialNumber.asDER());
		}
		if(subjectKeyIdentifier != null) {
			// The subject key identifier is written under context tag [0], the form cast unpacks.
			list.add(new DER(0, false, subjectKeyIdentifier));
		}
		list.add(digestAlgorithm.asDER());
		if(signedAttrs != null) {
			// Signed attributes also use tag [0], but they sit after the digest algorithm rather
			// than in the identifier position, so cast can tell them apart.
			list.add(new DER(0, false, signedAttrs.asDER()));
		}
		list.add(signatureAlgorithm.asDER());
		list.add(signature);
		if(unsignedAttrs != null) {
			// Unsigned attributes come last under tag [1], which is how cast recognises them.
			list.add(new DER(1, false, unsignedAttrs.asDER()));
		}
		return new DER(list);
	}
	
	public BigInteger getCMSVersion() {
		return issuerAndSerialNumber != null ? BigInteger.valueOf(1L) : BigInteger.valueOf(3L);
	}
	
	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}
	
	public byte[] getSubjectKeyIdentifier() {
		// Returns null when the signer is identified by issuer and serial number.
		return subjectKeyIdentifier != null ? (byte[]) subjectKeyIdentifier.getContent() : null;
	}
	
	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}
	
	public AnySet<Attribute> getSignedAttributes() {
		return signedAttrs;
	}
	
	public AlgorithmIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}
	
	public byte[] getSignature() {
		return (byte[]) signature.getContent();
	}
	
	public AnySet<Attribute> getUnsignedAttributes() {
		return unsignedAttrs;
	}
	
	@Override
	public DER asDER() {
		if(der == null) {
			try {
				der = createDER();
			} catch(DERException e) {
				throw new RuntimeException(e);
			}
		}
		return der;
	}
	
	public static SignerInfo cast(DER der) {
		return cast(der, false);
	}
	
	public static SignerInfo cast(DER der, boolean strict) {
		// Elements in order: version, sid, digestAlgorithm, optional [0] signedAttrs,
		// signatureAlgorithm, signature, optional [1] unsignedAttrs.
		Sequence seq  = Sequence.cast(der, 5, 7);
		DER derVersion = seq.get(0);
		DERUtil.checkType(derVersion, DER.INTEGER);
		DER derSid = seq.get(1);
		// sid is either a SEQUENCE (issuer and serial) or tag [0] holding the subject
		// key identifier.
		DERUtil.checkType(derSid, DER.SEQUENCE, 0);
		IssuerAndSerialNumber issuerAndSer = derSid.getType() == DER.SEQUENCE ? IssuerAndSerialNumber.cast(derSid) : null;        
		// Tag [0] is unpacked to its OCTET_STRING, and exactly one of these two variables ends up
		// non-null.
		DER                derSubjectKeyId = derSid.getType() == 0 ? DERUtil.unpackImplicit(DER.OCTET_STRING, derSid) : null;
		if(derSubjectKeyId != null) {
			DERUtil.checkType(derSubjectKeyId, DER.OCTET_STRING);
		}
		AlgorithmIdentifier digestAlg     = AlgorithmIdentifier.cast(seq.get(2));
		int idx = 3;
		DER                d = seq.get(idx) ;                                                                                                                                            
		// Element 3 is either the [0] signed attributes or already the signature algorithm.
		AnySet<Attribute>  signedAttrs     = d.getType() == 0
		                                      ? AnySet.cast(DERUtil.unpackImplicit(DER.SET, d), Attribute.FACTORY, 0, -1) : null;
		if(signedAttrs != null) {
			idx++;
		}
		// Example: with signed attributes idx is 4, so the signature algorithm is element 4 and
		// the signature element 5; without them they are elements 3 and 4.
		d = seq.get(idx++);
		AlgorithmIdentifier sigAlg        = AlgorithmIdentifier.cast(d);
		d = seq.get(idx++);
		DERUtil.checkType(d, DER.OCTET_STRING);
		DER                derSignature = d;
		// Anything after the signature must be [1] unsigned attributes; without signed attributes
		// a six-element SEQUENCE holds them at index 5.
		d = idx < seq.size() ? seq.get(idx) : null;
		if(d != null) {
			DERUtil.checkType(d, 1);
			d = DERUtil.unpackImplicit(DER.SET, d);
		}
		AnySet<Attribute>  unsignedAttrs   = d != null ? AnySet.cast(d, Attribute.FACTORY, 0, -1) : null;
		// Without strict the declared version is ignored and getCMSVersion derives it from the
		// sid; with strict, version 1 requires issuer and serial number, 3 requires a subject key
		// identifier, and any other value is rejected.
		if(strict) {
			int v = ((BigInteger) derVersion.getContent()).intValue();
			if(v == 1) { // strict
				if(derSubjectKeyId != null) {
					throw new TypeMismatchException("DER " + der + " is not a valid SignerInfo v1, sid is a SubjectKeyIdentifier");
				}
			} else if(v == 3) { // strict
				if(issuerAndSer != null) {
					throw new TypeMismatchException("DER " + der + " is not a valid SignerInfo v3, sid is an IssuerAndSerialNumber");
				}
			} else {
				throw new TypeMismatchException("DER " + der + " is not a valid SignerInfo, only v1 and v3 are supported");
			}
		}
		// The constructor then applies its remaining checks to the decoded parts.
		SignerInfo s = new SignerInfo(issuerAndSer, derSubjectKeyId, digestAlg, signedAttrs, sigAlg, derSignature, unsignedAttrs);
		s.der = der;
		return s;
	}
	
}
