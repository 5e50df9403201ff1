package de.lanritro.jaas.helper;

import de.lanritro.jaas_support.LoginInfo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UserData extends LoginInfo {

	/**
	 * Marker written to the database on reset; longFromDate maps it to 0 like null, meaning "no
	 * failed login".
	 */
	public static final Timestamp _01_01_1970 = new Timestamp(0);
	private final int id;
	private final String firstName;
	private final String lastName;
	private final boolean active;
	private final long validFrom;
	private final long validUntil;
	private final String email;
	private final int numberOfFailedLogins;
	private final long timeOfLastFailedLogin;

	public UserData(int id, String firstName, String lastName, String loginName, String password, boolean active, Timestamp validFrom, Timestamp validUntil, String email,
			int numberOfFailedLogins, Date timeOfLastFailedLogin) {
		this(id, firstName, lastName, loginName, password, active, longFromDate(validFrom), longFromDate(validUntil), email, numberOfFailedLogins,
				longFromDate(timeOfLastFailedLogin));
	}

	public UserData(int id, String firstName, String lastName, String loginName, String password, boolean active, long validFrom, long validUntil, String email,
			int numberOfFailedLogins, long timeOfLastFailedLogin) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.login = loginName;
		this.passwordHash = password;
		this.active = active;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
		this.email = email;
		this.numberOfFailedLogins = numberOfFailedLogins;
		this.timeOfLastFailedLogin = timeOfLastFailedLogin;
	}

	/**
	 * Keeping real dates at 1 or more lets 0 mean "not set" for every time field.
	 */
	private static long longFromDate(Date pointInTime) {
		// null and 01.01.1970 map to 0, any other date to at least 1
		if (pointInTime == null || pointInTime.equals(_01_01_1970))
			return 0;
		return Math.max(pointInTime.getTime(), 1);
	}

	public int getId() {
		return id;
	}

	/**
	 * @return the first name of the user
	 */
	public String getFirstName() {
		return this.firstName;
	}

	/**
	 * @return the last name of the user
	 */
	public String getLastName() {
		return this.lastName;
	}

	/**
	 * The login name of the user.
	 */
	public String getLoginName() {
		return this.login;
	}

	/**
	 * Password Hash for the Login
	 * 
	 * @return the password hash
	 */
	public String getPasswordHash() {
		return passwordHash;
	}

	/**
	 * @return true, if the user is active
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * @return true, if the current time is in a specified interval
	 */
	public boolean isValid() {
		long now = longFromDate(new Date());
		// validFrom must be strictly before now, so an unset validFrom of 0 always passes;
		// validUntil 0 means no end date.
		return (this.validFrom < now) && (this.validUntil > now || this.validUntil == 0);
	}

	/**
	 * @return the valid from {@link Timestamp} of the user, 0 if it is not set
	 */
	public long getValidFromTimestamp() {
		return this.validFrom;
	}

	/**
	 * @return the valid until {@link Timestamp} of the user, 0 if it's never
	 *         down
	 */
	public long getValidUntilTimestamp() {
		return this.validUntil;
	}

	/**
	 * @return the display name of the user
	 */
	public String getDisplayName() {
		// Null name parts are skipped; both null gives an empty string, one null gives the other
		// name without a space.
		return Stream.of(this.firstName, this.lastName).filter(Objects::nonNull)
				.collect(Collectors.joining(" "));
	}

	/**
	 * @return the email address or null
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return Number of failed login attempts since last success.
	 */
	public int getNumberOfFailedLogins() {
		return numberOfFailedLogins;
	}
	
	/**
	 * @return Time of the last failed login attempt, 0 if it is not set
	 */
	public long getTimeOfLastFailedLogin() {
		return timeOfLastFailedLogin;
	}

	public boolean hasFailedAttempts() {
		// Either a nonzero count or a set timestamp counts, since a reset stores the epoch marker
		// and zero together.
		return numberOfFailedLogins > 0 || timeOfLastFailedLogin > 0;
	}
}
