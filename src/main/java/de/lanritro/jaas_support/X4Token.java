package de.lanritro.jaas_support;

import com.Ostermiller.util.Base64;
import com.Ostermiller.util.MD5;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

/**
 * A X4Token is a token associated on the webservice side to a LoginInfo
 * It is used to reduce the number of interactions of webservice and client.
 * X4Tokens may be transfered in cookies, custom headers or the Authorization header.
 *
 * The token is encoded as follows:
 * Base64Encode(TIME) + Base64Encode(MD5(INT + "##" + TIME + "##" + INT + "##" + LOGIN + "##" + INT)) + Base64Encode(LOGIN)
 * where
 * 		TIME = an long value of the expiration date
 * 		INT = the MD5 hash of the login password
 * 		LOGIN = the login name
 */
public class X4Token implements Comparable<X4Token> {

	private static final String CHARSET = "UTF-8";
	private static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;
	/**
	 * 8 bytes encode to 12 Base64 characters with one '=' pad, so 11 once padding is stripped. 16
	 * bytes encode to 24 with "==", so 22.
	 */
	private static final int BASE64_LENGTH_OF_8BYTES = 11;
	private static final int BASE64_LENGTH_OF_16BYTES = 22;
	private static final int BYTES_IN_A_LONG = Long.SIZE / Byte.SIZE;
	private static final String SEPARATOR = "##";

	private final String tokenString;
	private final long validUntil;
	private final String login;

	/**
	 * creates an X4Token object based on a stringyfied X4Token which can be used to verify a salted password
	 * @param token A X4Token as string
	 * @throws IllegalArgumentException If the token is too short or not in the standard format
	 */
	public X4Token(String token) {
		if (token == null) {
			throw new NullPointerException("token must not be null");
		}

		// The minimum is 11 + 22 = 33 characters. A token of exactly 33 has an empty login part.
		if (token.length() < (BASE64_LENGTH_OF_8BYTES + BASE64_LENGTH_OF_16BYTES)) {
			throw new IllegalArgumentException("the token is to short");
		}

		tokenString = token;

		try {
			// The hash part, characters 11 to 32, is not decoded here; it is only checked by
			// validateWith.
			String timePart = token.substring(0, BASE64_LENGTH_OF_8BYTES);
			String loginPart = token.substring(BASE64_LENGTH_OF_8BYTES + BASE64_LENGTH_OF_16BYTES);

			validUntil = decodeTimePart(timePart);
			login = decodeLoginPart(loginPart);
		} catch (BufferUnderflowException e) {
			throw new IllegalArgumentException("the token is not correctly formated", e);
		}
	}

	/**
	 * creates a new X4Token
	 * @param info A login info containing login and already hashed password
	 * @param validUntil The point of time until the token is valid
	 */
	public X4Token(LoginInfo info, Calendar validUntil) {
		this(info, validUntil.getTime());
	}

	/**
	 * creates a new X4Token
	 * @param info A login info containing login and already hashed password
	 * @param validUntil The point of time until the token is valid
	 */
	public X4Token(LoginInfo info, Date validUntil) {
		this(info, validUntil.getTime());
	}

	/**
	 * creates a new X4Token
	 * @param info A login info containing login and already hashed password
	 * @param validUntil The time until the token is valid as unix time stamp
	 */
	public X4Token(LoginInfo info, long validUntil) {
		this(info.login, info.passwordHash, validUntil);
	}

	/**
	 * creates a new X4Token
	 * @param login The login
	 * @param passwordHash The already hashed password
	 * @param validUntil The points in time until the token is valid
	 */
	public X4Token(String login, String passwordHash, Calendar validUntil) {
		this(login, passwordHash, validUntil.getTime());
	}

	/**
	 * creates a new X4Token
	 * @param login The login
	 * @param passwordHash The already hashed password
	 * @param validUntil The points in time until the token is valid
	 */
	public X4Token(String login, String passwordHash, Date validUntil) {
		this(login, passwordHash, validUntil.getTime());
	}

	/**
	 * creates a new X4Token
	 * @param login The login
	 * @param passwordHash The already hashed password
	 * @param validUntil The time until the token is valid as unix time stamp
	 */
	public X4Token(String login, String passwordHash, long validUntil) {
		if (login == null) {
			throw new NullPointerException("login must not be null");
		}

		if (passwordHash == null) {
			throw new NullPointerException("passwordHash must not be null");
		}

		this.login = login;
		this.validUntil = validUntil;

		tokenString = encodeToken(passwordHash);

		// Every token built from credentials is registered as valid for its login; tokens parsed
		// from strings are not.
		ValidTokenList.getInstance().insertToken(this);
	}

	/**
	 * Deterministic: the same login, expiry and hash always give the same string, which
	 * validateWith relies on. Changing the field order, separator, charset or byte order
	 * invalidates every token already issued.
	 */
	private String encodeToken(String passwordHash) {
		try {
			StringBuilder sb = new StringBuilder();

			sb.append(passwordHash); sb.append(SEPARATOR);
			sb.append(validUntil);   sb.append(SEPARATOR);
			sb.append(passwordHash); sb.append(SEPARATOR);
			sb.append(login);        sb.append(SEPARATOR);
			sb.append(passwordHash);

			String base = sb.toString();
			byte[] baseBytes = base.getBytes(CHARSET);
			byte[] hashBytes = MD5.getHash(baseBytes);
			String hashPart = Base64.encodeToString(hashBytes);

			// Big-endian 8 bytes, the same order decodeTimePart reads back.
			byte[] dateBytes = new byte[BYTES_IN_A_LONG];

			ByteBuffer buffer = ByteBuffer.wrap(dateBytes);
			buffer.order(BYTE_ORDER);
			buffer.clear();
			buffer.putLong(validUntil);

			String timePart = Base64.encodeToString(dateBytes);

			byte[] loginBytes = login.getBytes(CHARSET);
			String loginPart = Base64.encodeToString(loginBytes);

			// Stripping padding keeps time and hash at fixed widths of 11 and 22 characters, which
			// the parsing constructor depends on.
			return (timePart + hashPart + loginPart).replaceAll("=", "");

		} catch (UnsupportedEncodingException e) {
			AssertionError error = new AssertionError("UTF-8 has to be supported by the JVM");
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * The decoded bytes must hold at least 8 bytes, otherwise getLong throws
	 * BufferUnderflowException.
	 */
	private long decodeTimePart(String timePart) {
		byte[] bytes = Base64.decodeToBytes(timePart);
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(BYTE_ORDER);
		buffer.clear();

		return buffer.getLong();
	}

	private String decodeLoginPart(String loginPart) {
		try {
			byte[] bytes = Base64.decodeToBytes(loginPart);
			return new String(bytes, CHARSET);
		} catch (UnsupportedEncodingException e) {
			AssertionError error = new AssertionError("UTF-8 has to be supported by the JVM");
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Tests if this Token is valid for a Password hash
	 * @param passwordHash A already hashed password
	 * @return true if this token is valid for that login, false otherwise
	 */
	public boolean validateWith(String passwordHash) {
		// Rebuilds the string from this token's login and expiry, so a match proves the password
		// hash fits. Expiry is not checked here; see hasNotYetExpired.
		String reference = encodeToken(passwordHash);
		return tokenString.equals(reference);
	}

	/**
	 * checks if the current time is prior to the expiration time
	 * @return true if the expiration time has not yet been reached
	 */
	public boolean hasNotYetExpired() {
		// validUntil is in milliseconds since the epoch, the same unit as currentTimeMillis.
		return System.currentTimeMillis() < validUntil;
	}

	/**
	 * checks if the time of expiration of this token is after the time
	 * given as parameter
	 * @param time The point of time
	 * @return true this token expires after the time given as parameter, false otherwise
	 */
	public boolean expiresAfter(Calendar time) {
		return expiresAfter(time.getTime());
	}

	/**
	 * checks if the time of expiration of this token is after the time
	 * given as parameter
	 * @param time The point of time
	 * @return true this token expires after the time given as parameter, false otherwise
	 */
	public boolean expiresAfter(Date time) {
		return expiresAfter(time.getTime());
	}

	/**
	 * checks if the time of expiration of this token is after the time
	 * of expiration of the token given as parameter
	 * @param other The other token
	 * @return true this token expires after the other token, false otherwise
	 */
	public boolean expiresAfter(X4Token other) {
		return expiresAfter(other.validUntil);
	}

	/**
	 * checks if the time of expiration of this token is after the time
	 * given as parameter
	 * @param time The point of time given as unix timestamp
	 * @return true this token expires after the time given as parameter, false otherwise
	 */
	public boolean expiresAfter(long time) {
		// Strictly after: equal times return false.
		return time < validUntil;
	}

	@Override
	public String toString() {
		return tokenString;
	}

	/**
	 * @return the login
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * @return the point of time until that tike is valid as unix time stamp
	 */
	public long getValidUntilAsLong() {
		return validUntil;
	}

	/**
	 * @return the point of time until that tike is valid
	 */
	public Date getValidUntilAsDate() {
		return new Date(validUntil);
	}

	/**
	 * @return the point of time until that tike is valid
	 */
	public Calendar getValidUntilAsCalendar() {
		// Uses the default time zone and locale of the JVM.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(validUntil);
		return c;
	}

	/**
	 * Equality, hashing and ordering all use only the token string, so they stay consistent with
	 * each other.
	 */
	@Override
	public int hashCode() {
		return tokenString.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj instanceof X4Token) {
			X4Token other = (X4Token) obj;
			ret = tokenString.equals(other.tokenString);
		}
		return ret;
	}

	@Override
	public int compareTo(X4Token other) {
		return tokenString.compareTo(other.tokenString);
	}
}
