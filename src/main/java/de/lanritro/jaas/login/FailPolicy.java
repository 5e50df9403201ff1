package de.lanritro.jaas.login;

import de.lanritro.jaas.helper.UserData;
import de.lanritro.jaas_support.LoginFailedReason;
import de.lanritro.jaas_support.ReasonedLoginException;

import java.util.concurrent.TimeUnit;

/**
 * This class encapsulates the handling of failed logins. A fail
 * is stored in the data for one user. The user (in terms of the login name) can
 * be connected to different applications, but logins will be limited independently
 * of the application. If it should be limited per application, then the correct
 * application name must also be stored in the user name (e.g. "ALPHA___SUPER.ADMIN").
 */
public class FailPolicy {



	/**
	 * How long users are locked out (milliseconds). Will be calculated from seconds
	 * given to the constructor. A value of zero or less means "never", which will
	 * lead to a permanent locking of users and makes resetting necessary.
	 */
	public final long lockoutPeriod;
	/** maximum number of allowed logins with incorrect login data*/
	public final int maxNumberOfAttemptsAllowed;
	private final LoginFailedReason basicLockoutReason;

	/**
	 * Creates a new policy with the given values.
	 * @param lockoutPeriod lockout time in seconds, a lockout of zero or less means permanent lockout
	 * 		(e.g. lockout til admin reset).
	 * @param maxNumberOfAttemptsAllowed number of allowed logins with false credentials
	 */
	public FailPolicy(long lockoutPeriod, int maxNumberOfAttemptsAllowed) {
		// Converted once to milliseconds here; e.g. 300 seconds becomes 300000 ms.
		this.lockoutPeriod = TimeUnit.SECONDS.toMillis(lockoutPeriod);
		this.maxNumberOfAttemptsAllowed = maxNumberOfAttemptsAllowed;
		// Chosen once, so every lockout from this policy reports the same reason.
		if (isPermanentLocking()){
			this.basicLockoutReason = LoginFailedReason.USER_LOCKEDOUT_PERM;
		} else {
			this.basicLockoutReason = LoginFailedReason.USER_LOCKEDOUT_TIME;			
		}
	}

	
	private boolean isPermanentLocking(){
		return this.lockoutPeriod <= 0;
	}
	
	public boolean isLockedout(UserData user){
		// Both conditions are needed: enough failures and a recent last failure. Once the period
		// passes, the user may log in again even with the count still at the maximum.
		return	 allowedAttemptsAreExceeded(user)
				&& lastFailIsFresh(user);
	}
	
	/**
	 * checks if the given user is allowed a further login. If the user is currently
	 * locked out, this method will throw an exception.
	 * @param user the user to check
	 * @param exception the factory used to raise the lockout exception
	 * @throws ReasonedLoginException if the user is locked out
	 */
	public void checkLockout(UserData user, ExceptionFactory exception) throws ReasonedLoginException {
		if(isLockedout(user)){
			// The factory is expected to throw; if it returns, checkLockout ends normally.
			exception.raise(basicLockoutReason, user.login);
		}
	}
	

	/**
	 * checks if the allowed login attemps are exceeded for this user.
	 * @param user the user to check
	 * @return true if the number of failed logins reached the allowed maximum
	 */
	private boolean allowedAttemptsAreExceeded(UserData user) {
		// Reaching the maximum already locks: with a maximum of 3, the third failure triggers the
		// lockout.
		return (user.getNumberOfFailedLogins() >= maxNumberOfAttemptsAllowed );
	}
	
	/**
	 * checks if the last failed login is within the timeframe given
	 * by {@link #lockoutPeriod}. If so, the user is still locked out.
	 * With permanent locking this is always true.
	 * @param user the user to check
	 * @return true if the last fail still counts for the lockout
	 */
	public boolean lastFailIsFresh(UserData user){
		if (isPermanentLocking()){
			return true;
		} else {
			long timeSinceLastFail = calculateTimeSinceLastFail(user);
			// The boundary counts as locked: with a 300000 ms period, a fail exactly 300000 ms ago
			// still locks.
			return (timeSinceLastFail <= lockoutPeriod);
		}
	}


	/**
	 * calculates the time (in milliseconds) between now and the last fail.
	 * The value can be greater or equal than the lockout time.
	 * @param user the user to check
	 * @return the elapsed time since last failed login, in milliseconds
	 */
	private long calculateTimeSinceLastFail(UserData user) {
		long latestFailedLoginTimestamp = user.getTimeOfLastFailedLogin();
		long now = System.currentTimeMillis();
		// The last-fail time is compared with System.currentTimeMillis(), so it must be in epoch
		// milliseconds; a last fail in the future gives a negative gap that counts as fresh.
		return now - latestFailedLoginTimestamp;
	}
}
