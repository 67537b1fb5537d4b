/*
 * Represents the to-be-signed part of an X.509 certificate and converts it to and from DER. The
 * constructors check and store the fields, and asDER assembles them once into a Sequence and keeps
 * it for later calls. cast goes the other way: it walks a parsed Sequence by a running offset,
 * builds an instance, and then stores the parsed sequence and version on it, so encoding it again
 * gives back the input structure. The key usage getters scan the stored Extensions and decode the
 * first one whose OID matches.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Objects of this class represent the DER encoded ASN.1 data structure:
 * 
 * <pre>
 *
 * TBSCertificate  ::=  SEQUENCE  {
 *      version         [0]  EXPLICIT Version DEFAULT v1,
 *      serialNumber         CertificateSerialNumber,
 *      signature            AlgorithmIdentifier,
 *      issuer               Name,
 *      validity             Validity,
 *      subject              Name,
 *      subjectPublicKeyInfo SubjectPublicKeyInfo,
 *      extensions      [3]  EXPLICIT Extensions OPTIONAL
 *      }
 *
 * CertificateSerialNumber  ::=  INTEGER
 *
 * Version  ::=  INTEGER  {  v1(0), v2(1), v3(2)  }
 *
 * Extensions  ::=  SEQUENCE SIZE (1..MAX) OF Extension
 *
 * Extension  ::=  SEQUENCE  {
 *      extnID      OBJECT IDENTIFIER,
 *      critical    BOOLEAN DEFAULT FALSE,
 *      extnValue   OCTET STRING  -- contains the DER encoding of an ASN.1 value corresponding to the extension type identified by extnID
 *      }
 *
 * </pre>
 */
class TBSCertificate extends AbstractAny implements Serializable {

    /**
     * Lets generic decoding code, such as the factories a TypedChoice registry holds, turn a DER
     * into a TBSCertificate through cast.
     */
    public static final Any.Factory<TBSCertificate>	FACTORY				= new Any.Factory<TBSCertificate>() {

																				@Override
																				public TBSCertificate cast(DER der) {
																					return TBSCertificate.cast(der);
																				}
																			};

    /**
     * These are the INTEGER values that cast accepts inside the [0] version field: 2 for v3, 1 for
     * v2 and 0 for v1.
     */
    private static final DER			V3						= new DER(2);
    private static final DER			V2						= new DER(1);
    private static final DER			V1						= new DER(0);

    /**
     * Instances built by the constructors encode as v3. cast replaces this with the parsed value,
     * or with null when the input has no version field.
     */
    private DER							version					= V3;
    private final DER					serial;
    private final AlgorithmIdentifier	signature;
    private final DistinguishedName		issuer;
    private final DER					validity;
    private final DistinguishedName		subject;
    private final DER					subjectPublicKeyInfo;
    private final Extensions			extensions;					// extensions[3]

    /**
     * This is either the encoding asDER built lazily or the sequence cast parsed. Once set, asDER
     * returns it without rebuilding.
     */
    private Sequence					sequence;

    public TBSCertificate(BigInteger serialNumber,
                          AlgorithmIdentifier signature,
                          DistinguishedName issuer,
                          DER validity,
                          DistinguishedName subject,
                          DER subjectPublicKeyInfo,
                          Extensions extensions) {

        // The null checks run in field order, so the first null argument decides the message.
        // extensions is the only field allowed to be null.
        if (serialNumber == null) {
            throw new NullPointerException("serialNumber");
        }

        if (signature == null) {
            throw new NullPointerException("The certificate signature must not be null.");
        }

        if (issuer == null) {
            throw new NullPointerException("The certificate issuer must not be null.");
        }

        if (validity == null) {
            throw new NullPointerException("The certificate validity must not be null.");
        }

        if (subject == null) {
            throw new NullPointerException("The certificate subject must not be null.");
        }

        if (subjectPublicKeyInfo == null) {
            throw new NullPointerException("The certificate subject public key info must not be null.");
        }

        // A negative serial is rejected, for example -1, whose signum is -1. Zero is accepted.
        if (serialNumber.signum() < 0) {
            throw new IllegalArgumentException("The certificate serial number must not be negative.");
        }

        serial = new DER(serialNumber);
        this.signature = signature;
        this.issuer = issuer;
        this.validity = validity;
        this.subject = subject;
        this.subjectPublicKeyInfo = subjectPublicKeyInfo;
        this.extensions = extensions;
    }

    public TBSCertificate(BigInteger serialNumber,
                          DistinguishedName issuer,
                          DER validity,
                          DistinguishedName subject,
                          DER subjectPublicKeyInfo,
                          Extensions extensions) {

        // Callers that give no algorithm get AlgorithmIdentifier.SHA1withRSA as the signature
        // field.
        this(serialNumber, AlgorithmIdentifier.SHA1withRSA, issuer, validity, subject, subjectPublicKeyInfo, extensions);
    }

    @Override
    public DER asDER() {
        if (sequence == null) {
            try {
                // The sizing is 6 base fields, plus 1 for the version when present, plus 1 for a
                // non-empty extensions list. A v3 certificate with extensions therefore gives 8
                // elements.
                int listsize = version == null ? 6 : 7;
                int extra = extensions != null && extensions.size() > 0 ? 1 : 0;
                List<DER> list = new ArrayList<DER>(listsize + extra);
                if (version != null) {
                    // The version is wrapped under tag 0, which is the counterpart of the
                    // unpackExplicit in cast.
                    list.add(new DER(0, version));
                }
                list.add(this.serial);
                list.add(signature.asDER());
                list.add(issuer.asDER());
                list.add(validity);
                list.add(subject.asDER());
                list.add(subjectPublicKeyInfo);
                // A null or empty Extensions is left out entirely rather than encoded as an empty
                // [3] element.
                if (extra > 0) {
                    list.add(new DER(3, new Extensions(extensions).asDER()));
                }
                this.sequence = new Sequence(list);
            }
            catch (DERException e) {
                // This should never happen.
                throw new RuntimeException(e);
            }
        }
        return sequence.asDER();
    }

    public BigInteger getSerialNumber() {
        return (BigInteger) serial.getContent();
    }

    public AlgorithmIdentifier getSignature() {
        return signature;
    }

    public DistinguishedName getIssuer() {
        return issuer;
    }

    public DistinguishedName getSubject() {
        return subject;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    /**
     * The result is null when there are no extensions or none carries the ExtendedKeyUsage OID.
     * Only the first match is decoded.
     */
    public final Extension.ExtendedKeyUsage getExtendedKeyUsage() {
        Extensions exts= getExtensions();
        if (exts != null) {
            Iterator<Extension> iterator = exts.iterator();
            while (iterator.hasNext()) {
                Extension extension = iterator.next();
                if (Extension.ExtendedKeyUsage.OID.equals(extension.getextnID())) {
                    return Extension.ExtendedKeyUsage.fromExtension(extension.asDER());
                }
            }
        }
        return null;
    }

    /**
     * This works like getExtendedKeyUsage but matches the KeyUsage OID, again returning the first
     * match or null.
     */
    public final Extension.KeyUsage getKeyUsage() {
        Extensions exts= getExtensions();
        if (exts != null) {
            Iterator<Extension> iterator = exts.iterator();
            while (iterator.hasNext()) {
                Extension extension = iterator.next();
                if (Extension.KeyUsage.OID.equals(extension.getextnID())) {
                    return Extension.KeyUsage.fromExtension(extension.asDER());
                }
            }
        }
        return null;
    }
    public static TBSCertificate cast(DER der) {
        // The sequence must satisfy the bounds 6 and 8 passed to Sequence.cast.
        Sequence seq = Sequence.cast(der, 6, 8);

        int offset = 0;
        DER versionDerExplicit = seq.get(offset++);
        DER version = null;
        DER serial;
        // Type 0 marks the optional [0] version. When it is present, the serial is the next
        // element and offset ends at 2. When it is absent, the first element is the serial and
        // offset stays at 1.
        if (versionDerExplicit.getType() == 0) { // if this is a version explicit der.
            version = DERUtil.unpackExplicit(versionDerExplicit);
            // Any version value other than 0, 1 or 2 is rejected before the remaining fields are
            // read.
            if (version.equals(V1) || version.equals(V2) || version.equals(V3)) {
                // do nothing since this is a version we support.
            }
            else {
                throw new TypeMismatchException("The " + version + " der is not a suppported TBSCertificate version.");
            }

            serial = seq.get(offset++);
        }
        else {
            serial = versionDerExplicit;
        }

        // Only an INTEGER serial is accepted, and its content is read as a BigInteger.
        if (serial.getType() == DER.INTEGER) {
            BigInteger serialNumber = (BigInteger) serial.getContent();
            // The remaining fields are read in the order the structure defines, each advancing
            // offset. For an 8-element v3 input, offset reaches 7 after subjectPublicKeyInfo.
            AlgorithmIdentifier signature = AlgorithmIdentifier.cast(seq.get(offset++));
            DistinguishedName issuer = DistinguishedName.cast(seq.get(offset++));
            DER validity = seq.get(offset++);
            DistinguishedName subject = DistinguishedName.cast(seq.get(offset++));
            DER subjectPublicKeyInfo = seq.get(offset++);
            DER extra = seq.size() > 7 ? seq.get(offset) : null; // if there are more than 7 components, then the last one is the extensions.
            TBSCertificate c;
            // check if we have the "extensions" field.
            if (extra != null && extra.getType() == 3) { // extensions
                // The [3] wrapper is removed to reach the inner Extensions SEQUENCE before it is
                // cast.
                DER element = DERUtil.unpackExplicit(extra);
                Extensions extensions;
                if (seq.size() > 7) {
                    extensions = Extensions.cast(element);
                }
                else {
                    extensions = null;
                }
                c = new TBSCertificate(serialNumber, signature, issuer, validity, subject, subjectPublicKeyInfo, extensions);
            }
            else {
                c = new TBSCertificate(serialNumber, signature, issuer, validity, subject, subjectPublicKeyInfo, null);
            }
            // Storing the parsed sequence makes asDER return exactly the input structure instead
            // of re-encoding the fields.
            c.sequence = seq;
            c.version = version; // set the real version of the DER, otherwise c.asDER() will always set the version to V3.
            return c;
        }
        // Reached when the element in the serial position is not an INTEGER.
        throw new TypeMismatchException("The " + der + " der is not a suppported TBSCertificate.");
    }
}
