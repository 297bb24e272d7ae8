/*
 * Converts a PasswordHash to its string token and back; a null hash yields null, and toSource
 * rebuilds the hash through the injected PasswordFactory.
 */
package welmevia.shared.password

import welmevia.shared.transform.AbstractTransform

class PasswordHashTransform(private val factory: PasswordFactory) : AbstractTransform<PasswordHash, String>(PasswordHash::class.java, String::class.java) {

    override fun fromSource(hash: PasswordHash?): String? {
        return hash?.getToken()
    }

    override fun toSource(value: String?): PasswordHash {
        return factory.wrapToken(value)
    }

}
