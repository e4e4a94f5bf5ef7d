package util.misc;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Decrypts values the server encrypted with its private key, using the public half.
 */
public class Rsa
{
	/**
	 * The server's RSA public key, X.509 DER in Base64.
	 */
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC5QN8w3Rfps8keRRd9AMBJaxAfsWDBXHRypIEGcmjeXACLToO3w3fidr1WmRUrjvn81mij0u2hBKoo3J1XkGc0/InySpZRcxH1S5fl13TpMJA8g/Hjy6bO+JIG8ZKWv615hHqer4bjPZbI7664feuskaWwuPk14fLX38pdegpYjQIDAQAB";

	/**
	 * Takes Base64 ciphertext and returns the plaintext, or null when it does not decrypt.
	 */
	public static String decryptByPublic( String data )
	{
		try
		{
			PublicKey key = KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.decode( PUBLIC_KEY, Base64.DEFAULT ) ) );
			Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
			cipher.init( Cipher.DECRYPT_MODE, key );
			return new String( cipher.doFinal( Base64.decode( data, Base64.DEFAULT ) ), "UTF-8" );
		}
		catch ( Exception e )
		{
			return null;
		}
	}
}
