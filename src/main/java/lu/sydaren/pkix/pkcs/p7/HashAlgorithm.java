/*
 * Lists the supported hash algorithms and lets callers branch on them through a visitor. Each
 * constant calls its own visit method and maps itself to an AlgorithmIdentifier constant.
 */
package lu.sydaren.pkix.pkcs.p7;

public enum HashAlgorithm
{
	MD5
	{
		<T, E extends Exception> T accept(Visitor<T, E> visitor)
			throws E
		{
			return visitor.visitMd5(this);
		}

		AlgorithmIdentifier toAlgorithmIdentifier()
		{
			return AlgorithmIdentifier.MD5;
		}
	},
	SHA1
	{
		<T, E extends Exception> T accept(Visitor<T, E> visitor)
			throws E
		{
			return visitor.visitSha1(this);
		}

		AlgorithmIdentifier toAlgorithmIdentifier()
		{
			return AlgorithmIdentifier.SHA1;
		}
	},
	SHA256
	{
		<T, E extends Exception> T accept(Visitor<T, E> visitor)
			throws E
		{
			return visitor.visitSha256(this);
		}

		AlgorithmIdentifier toAlgorithmIdentifier()
		{
			return AlgorithmIdentifier.SHA256;
		}
	},
	SHA512
	{
		<T, E extends Exception> T accept(Visitor<T, E> visitor)
			throws E
		{
			return visitor.visitSha512(this);
		}

		AlgorithmIdentifier toAlgorithmIdentifier()
		{
			return AlgorithmIdentifier.SHA512;
		}
	},
	/**
	 * MD5SHA1 has no AlgorithmIdentifier constant, and toAlgorithmIdentifier returns null for it,
	 * so callers must check the result before encoding.
	 */
	MD5SHA1
	{
		<T, E extends Exception> T accept(Visitor<T, E> visitor)
			throws E
		{
			return visitor.visitMd5Sha1(this);
		}

		AlgorithmIdentifier toAlgorithmIdentifier()
		{
			return null;
		}
	},
	;

	abstract <T, E extends Exception> T accept(Visitor<T, E> visitor)
		throws E;

	abstract AlgorithmIdentifier toAlgorithmIdentifier();

	/**
	 * Adding a constant requires a new visit method here, because every constant dispatches to its
	 * own method and each implementation must cover all of them.
	 */
	interface Visitor<T, E extends Exception>
	{
		public T visitMd5(HashAlgorithm algorithm)
			throws E;

		public T visitSha512(HashAlgorithm algorithm)
			throws E;

		public T visitSha256(HashAlgorithm algorithm)
			throws E;

		public T visitSha1(HashAlgorithm algorithm)
			throws E;

		public T visitMd5Sha1(HashAlgorithm algorithm)
			throws E;
	}
}
