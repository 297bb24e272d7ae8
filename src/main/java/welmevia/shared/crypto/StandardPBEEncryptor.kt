package welmevia.shared.crypto

/**
 * PBE encryptor using PBEWithHmacSHA256AndAES_128, with salt and IV length of 16
 * and an iteration count of 2048.
 */
class  StandardPBEEncryptor(password: String):
    PBEEncryptor(password, PBESpec(
        pbeAlgorithm = "PBEWithHmacSHA256AndAES_128"
        , iterationCount = 2048
        , saltLength = 16
        , ivLength = 16
    ))
