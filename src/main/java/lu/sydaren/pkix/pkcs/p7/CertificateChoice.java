/*
 * Wraps a certificate as a CHOICE value. The public constructor names the alternative itself;
 * decoding leaves the choice to TypedChoice and the one-entry registry.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;

/**
 * Choice with a single registered alternative: a certificate under SEQUENCE, decoded through
 * Certificate.FACTORY.
 */
class CertificateChoice extends TypedChoice<CertificateChoice> implements Serializable
{
	/**
	 * The realType is null, so the SEQUENCE type code alone identifies this alternative.
	 */
	public static final Choice.Type<CertificateChoice, Certificate> TYPE_CERTIFICATE =
			new Choice.Type<CertificateChoice, Certificate>(DER.SEQUENCE, null, "certificate");
			
	public static final Any.Factory<CertificateChoice> FACTORY = 
			new Any.Factory<CertificateChoice>()
			{
				@Override
				public CertificateChoice cast(DER der)
				{
					return CertificateChoice.cast(der);
				}
			};
					
	@SuppressWarnings("unchecked")
	private static final TypedChoice.TypeRegistry<CertificateChoice> TYPES =
			new TypedChoice.TypeRegistryBuilder<CertificateChoice>()
					.registerType(TYPE_CERTIFICATE, Certificate.FACTORY)
					.build(); 
	
	public CertificateChoice(Certificate cert)
	{
		super(TYPES, TYPE_CERTIFICATE, cert);
	}
	
	private CertificateChoice(DER der)
	{
		super(TYPES, der);
	}
	
	/**
	 * Each call builds a new instance from the DER.
	 */
	public static CertificateChoice cast(DER der)
	{
		return new CertificateChoice(der);
	}
}
