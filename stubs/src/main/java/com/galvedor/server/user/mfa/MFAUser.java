// Stand-in for the application platform: authenticator app secrets and codes (RFC 6238: HMAC-SHA1, 30 s steps, 6 digits).
package com.galvedor.server.user.mfa;

import com.galvedor.barcode.BarcodeException;
import com.galvedor.barcode.BarcodeURN;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MFAUser
{
	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	private static final SecureRandom RANDOM = new SecureRandom();
	public static final long STEP_MILLIS = 30_000;

	private final String user;
	private final String email;
	private String secret;

	public MFAUser(String user, String email)
	{
		this.user = user;
		this.email = email;
	}

	public MFAUser generateSecret()
	{
		secret = newSecret();
		return this;
	}

	/** The QR code of the otpauth URI of the secret, for the e-mail address or else the user name. */
	public BarcodeURN generateQRCodeData(ErrorCorrectionLevel level) throws BarcodeException
	{
		return new BarcodeURN(uri(null, email != null && !email.isEmpty() ? email : user, secret), level);
	}

	/** A new random secret of 160 bits, in Base32. */
	public static String newSecret()
	{
		byte[] b = new byte[20];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		int buffer = 0, bits = 0;
		for (byte x : b)
		{
			buffer = (buffer << 8) | (x & 0xff);
			bits += 8;
			while (bits >= 5)
			{
				sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		return sb.toString();
	}

	private static byte[] fromBase32(String s)
	{
		ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
		int buffer = 0, bits = 0;
		for (char ch : s.toUpperCase().toCharArray())
		{
			int v = BASE32.indexOf(ch);
			if (v < 0)
				continue;
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8)
			{
				out.put((byte)(buffer >> (bits - 8)));
				bits -= 8;
			}
		}
		return java.util.Arrays.copyOf(out.array(), out.position());
	}

	/** The 6-digit code of the secret at the time step. */
	public static String code(String secret, long step)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(fromBase32(secret), "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int o = h[h.length - 1] & 0xf;
			int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
			return String.format("%06d", bin % 1_000_000);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The time step within window steps of now whose code is the one given, the nearest first; -1 for none. */
	public static long matchingStep(String secret, String code, long nowMillis, int window)
	{
		String c = code == null ? "" : code.replaceAll("\\s", "");
		long now = nowMillis / STEP_MILLIS;
		for (int d = 0; d <= window; d++)
		{
			if (code(secret, now - d).equals(c))
				return now - d;
			if (d > 0 && code(secret, now + d).equals(c))
				return now + d;
		}
		return -1;
	}

	/** The otpauth URI an authenticator app reads; the issuer may be null. */
	public static String uri(String issuer, String account, String secret)
	{
		String label = issuer == null ? enc(account) : enc(issuer) + ":" + enc(account);
		return "otpauth://totp/" + label + "?secret=" + secret + (issuer == null ? "" : "&issuer=" + enc(issuer))
				+ "&algorithm=SHA1&digits=6&period=30";
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
