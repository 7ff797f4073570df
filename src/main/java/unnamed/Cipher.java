/*
 * Computes the 16-byte MD5 digest of a byte array and turns any digest failure into an unchecked
 * exception.
 */
package unnamed;

import java.security.MessageDigest;

/** The MD5 digest used by the hashed sign-on. */
public final class Cipher
{

    public byte[] encrypt(byte data[])
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, 0, data.length);
            byte digest[] = new byte[16];
            md5.digest(digest, 0, digest.length);
            return digest;
        }
        catch(Exception e)
        {
            // Only the exception's text is carried over into the RuntimeException.
            throw new RuntimeException(e.toString());
        }
    }
}
