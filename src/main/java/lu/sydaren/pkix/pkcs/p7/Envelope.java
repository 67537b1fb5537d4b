/*
 * Turns a single signer's signature, digest algorithm, certificates and optional content into a
 * DER-encoded PKCS #7 signed-data structure. The constructor checks the required arguments and
 * keeps private copies of the arrays, and the getters hand out copies again. toPkcs7 calls
 * buildSignedData, which takes the signer's issuer and serial number from its certificate.
 * buildSignedData wraps everything in SignedData and ContentInfo.Signed, and toPkcs7 then encodes
 * the result.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

/**
 * Simplest usage example. This class assumes only one single signer.
 * Note that using this class is the same as just using
 * {@link ContentInfo.Signed} with a {@link SignedData} and
 * {@link SignerInfo} object.
 */
public final class Envelope {

    /**
     * Returned by getCertificates when no certificate array was given, so callers never receive
     * null from it.
     */
    private static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];

    /**
     * signature, hashAlgorithm and signerCertificate are required, while content and certificates
     * may be null. Arrays are cloned so that later changes by the caller do not alter the
     * envelope. The clone of the certificates array is shallow and shares the certificate objects.
     */
    public Envelope(byte[] signature,
            HashAlgorithm hashAlgorithm,
            X509Certificate signerCertificate,
            X509Certificate[] certificates,
            byte[] encapsulatedContent) {
        if (signature == null) {
            throw new NullPointerException("signature");
        }
        if (hashAlgorithm == null) {
            throw new NullPointerException("hashAlgorithm");
        }
        if (signerCertificate == null) {
            throw new NullPointerException("signerCertificate");
        }
        this.encapsulatedContent = encapsulatedContent != null ? encapsulatedContent.clone() : null;
        this.signature = signature.clone();
        this.certificates = certificates != null ? certificates.clone() : null;
        this.signerCertificate = signerCertificate;
        this.hashAlgorithm = hashAlgorithm;
    }
    private byte[] signature;
    private final byte[] encapsulatedContent;
    private final X509Certificate signerCertificate;
    private final X509Certificate[] certificates;
    private final HashAlgorithm hashAlgorithm;

    public byte[] getSignature() {
        return signature.clone();
    }

    public X509Certificate getSignerCertificate() {
        return signerCertificate;
    }

    public java.security.cert.Certificate[] getCertificates() {
        return certificates != null ? certificates.clone() : EMPTY_CERTIFICATES;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Content that was null at construction stays null here; otherwise a fresh copy is returned on
     * each call.
     */
    public byte[] getEncapsulatedContent() {
        return encapsulatedContent != null ? encapsulatedContent.clone() : null;
    }

    /**
     * The signature algorithm is always AlgorithmIdentifier.RSA here. Both checked failures become
     * UnsupportedOperationException, so callers see only unchecked exceptions. Each call rebuilds
     * and re-encodes the whole structure.
     */
    public byte[] toPkcs7() {
        try {
            return buildSignedData(signature,
                    hashAlgorithm,
                    AlgorithmIdentifier.RSA,
                    signerCertificate,
                    certificates,
                    encapsulatedContent).asDER().encode();
        } catch (NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException(e.getMessage(), e);
        } catch (IOException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    private static ContentInfo.Signed buildSignedData(byte[] signature,
            HashAlgorithm hashAlgorithm,
            AlgorithmIdentifier signatureAlgorithm,
            X509Certificate signerCertificate,
            X509Certificate[] certificates,
            byte[] encapsulatedContent) throws NoSuchAlgorithmException {
        // The signer is identified by the issuer name and serial number taken from its own
        // certificate.
        Certificate derCert = Certificate.fromX509Certificate(signerCertificate);
        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(derCert.getTBSCertificate().getIssuer(),
                derCert.getTBSCertificate().getSerialNumber());
        AlgorithmIdentifier digestAlgorithm = hashAlgorithm.toAlgorithmIdentifier();
        // A hash algorithm with no identifier stops the build before any SignerInfo is made.
        if (digestAlgorithm == null) {
            throw new NoSuchAlgorithmException("No OID available for digest algorithm " + hashAlgorithm);
        }
        SignerInfo signerInfo = new SignerInfo(issuerAndSerialNumber,
                null,
                digestAlgorithm,
                null,
                signatureAlgorithm,
                new DER(signature),
                null);
        // The content is tagged with ContentInfo.OID_DATA even when it is null.
        ContentInfo<byte[]> encapsulated = new ContentInfo.Encapsulated(ContentInfo.OID_DATA, encapsulatedContent);
        AnySet.Builder<CertificateChoice> certSetBuilder;
        // A null or empty array gives no certificate set, and null is passed to SignedData instead
        // of an empty set. The signer certificate is included only if it also appears in this
        // array.
        if (certificates != null && certificates.length > 0) {
            certSetBuilder = new AnySet.Builder<CertificateChoice>();
            for (X509Certificate certificate : certificates) {
                certSetBuilder.add(new CertificateChoice(Certificate.fromX509Certificate(certificate)));
            }
        } else {
            certSetBuilder = null;
        }
        // The digest-algorithm set and the signer-info set each hold exactly one entry, matching
        // the single signer.
        SignedData signedData = new SignedData(new AnySet<AlgorithmIdentifier>(new AlgorithmIdentifier[]{digestAlgorithm}),
                encapsulated,
                certSetBuilder != null ? certSetBuilder.build() : null,
                null,
                new AnySet<SignerInfo>(new SignerInfo[]{signerInfo}));
        return new ContentInfo.Signed(signedData);
    }
}
