/*
 * Represents a pair of an object-identifier DER and an optional parameters DER, encodes it as a
 * SEQUENCE, and parses it back through cast or FACTORY. The public constants are built once at
 * class load through of, which gives each one the no-argument DER as parameters, so their
 * encodings carry two elements. Encoding is lazy: asDER builds a Sequence on its first call and
 * keeps it. cast stores the parsed Sequence instead, so re-encoding a decoded value reuses the
 * input structure.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.Serializable;

class AlgorithmIdentifier
	extends AbstractAny
	implements Serializable
{
	/**
	 * Adapter that lets generic containers such as AnySequence.cast or AnySet.cast decode elements
	 * of this type; it delegates to the static cast and so throws TypeMismatchException on a bad
	 * shape.
	 */
	public static final Any.Factory<AlgorithmIdentifier> FACTORY = new Any.Factory<AlgorithmIdentifier>()
	{
		@Override
		public AlgorithmIdentifier cast(DER der)
		{
			return AlgorithmIdentifier.cast(der);
		}
	};
	
	public static final AlgorithmIdentifier AES_256_CBC = of(2,16,840,1,101,3,4,1,42);
	
	//
	// SIGNATURE ALGORITHMS
	//
	
	public static final AlgorithmIdentifier RSA = of(1,2,840,113549,1,1,1);
	
	public static final AlgorithmIdentifier MD5withRSA = of(1,2,840,113549,1,1,4);
	
	public static final AlgorithmIdentifier SHA1withRSA = of(1,2,840,113549,1,1,5);
	
	public static final AlgorithmIdentifier SHA256withRSA = of(1,2,840,113549,1,1,11);
	
	public static final AlgorithmIdentifier SHA384withRSA = of(1,2,840,113549,1,1,12);
	
	public static final AlgorithmIdentifier SHA512withRSA = of(1,2,840,113549,1,1,13);
	
	public static final AlgorithmIdentifier DSA = of(1,2,840,10040,4,1);
	
	public static final AlgorithmIdentifier SHA1withDSA = of(1,2,840,10040,4,3);
	
	//
	// DIGEST ALGORITHMS
	//
	
	public static final AlgorithmIdentifier MD5 = of(1,2,840,113549,2,5);
	
	public static final AlgorithmIdentifier SHA1 = of(1,3,14,3,2,26);
	
	public static final AlgorithmIdentifier SHA256 = of(2,16,840,1,101,3,4,2,1);
	
	public static final AlgorithmIdentifier SHA384 = of(2,16,840,1,101,3,4,2,2);
	
	public static final AlgorithmIdentifier SHA512 = of(2,16,840,1,101,3,4,2,3);
	
	//
	// HMAC ALGORITHMS
	//
	
	public static final AlgorithmIdentifier HMAC_SHA1 = of(1,2,840,113549,2,7);
	
	public static final AlgorithmIdentifier HMAC_SHA256 = of(1,2,840,113549,2,9);
	
	public static final AlgorithmIdentifier HMAC_SHA384 = of(1,2,840,113549,2,10);
	
	public static final AlgorithmIdentifier HMAC_SHA512 = of(1,2,840,113549,2,11);
	
	private final DER algorithm;
	
	private final DER parameters;
	
	//
	// Cache objects
	//
	
	private Sequence sequence;
	
	/**
	 * algorithm must be non-null and an OBJECT_IDENTIFIER. parameters may be null, and then it is left out
	 * of the encoding.
	 */
	public AlgorithmIdentifier(DER algorithm, DER parameters)
	{
		if(algorithm == null)
			throw new NullPointerException();
		
		if(algorithm.getType() != DER.OBJECT_IDENTIFIER)
			throw new IllegalArgumentException("algorithm");
		
		this.algorithm = algorithm;
		this.parameters = parameters;
	}
	
	/**
	 * The one-argument forms pass the no-argument DER, the same value Any.Null encodes to, rather
	 * than null, so parameters appear in the encoding.
	 */
	public AlgorithmIdentifier(DER algorithm)
	{
		this(algorithm, new DER());
	}
	
	public AlgorithmIdentifier(int[] algorithm, DER parameters)
	{
		this(new DER(algorithm), parameters);
	}
	
	public AlgorithmIdentifier(int[] algorithm)
	{
		this(algorithm, new DER());
	}

	@Override
	public final DER asDER()
	{
		if(sequence == null)
			sequence = parameters != null? new Sequence(algorithm,parameters) : new Sequence(algorithm);
		
		return sequence.asDER();
	}
	
	private static final AlgorithmIdentifier of(int... algorithm)
	{
		return new AlgorithmIdentifier(algorithm);
	}
	
	public DER getAlgorithm()
	{
		return algorithm;
	}
	
	public DER getParameters()
	{
		return parameters;
	}
	
	public static final AlgorithmIdentifier cast(DER der)
	{
		// Accepts a SEQUENCE of one or two elements. A null result from Sequence.cast and a first
		// element that is not an OID both end in TypeMismatchException. With one element,
		// parameters stays null and the encoding has no second element.
		Sequence seq = Sequence.cast(der, 1,2);
		if(seq == null || seq.get(0).getType() != DER.OBJECT_IDENTIFIER)
			throw new TypeMismatchException("The "+der+" der is not an AlgorithmIdentifier.");
		
		AlgorithmIdentifier identifier = new AlgorithmIdentifier(seq.get(0), seq.size() > 1? seq.get(1) : null);
		identifier.sequence = seq;
		
		return identifier;
	}
}
