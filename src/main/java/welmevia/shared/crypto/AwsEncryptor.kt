/*
 * String counterpart of AwsDataEncryptor: null maps to null, and other values go through the AWS
 * Encryption SDK's string methods with a single KMS key provider.
 */
package welmevia.shared.crypto

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.encryptionsdk.AwsCrypto
import com.amazonaws.encryptionsdk.kms.KmsMasterKeyProvider
import com.amazonaws.regions.Region

class AwsEncryptor(private val keyProvider: KmsMasterKeyProvider) : BidirectionalEncryptor {
	private val crypto = AwsCrypto()
	
	override fun encrypt(plaintext: String?): String? {
		if (plaintext == null) return null
		return crypto.encryptString(keyProvider, plaintext).result
	}
	
	override fun decrypt(ciphertext: String?): String? {
		if (ciphertext == null) return null
		return crypto.decryptString(keyProvider, ciphertext).result
	}
	
	/**
	 * Builds the key provider from credentials and a key ARN.
	 */
	constructor(awsCreds: AWSCredentialsProvider, arnKeyId: String) : this(KmsMasterKeyProvider(awsCreds, arnKeyId))
	
	/**
	 * Builds the key provider from credentials, a key alias, a region and client configuration.
	 */
	constructor(awsCreds: AWSCredentialsProvider, keyAlias: String, region: Region, config: ClientConfiguration) :
			this(KmsMasterKeyProvider(awsCreds, region, config, keyAlias))
}
