/*
 * Answers whether an account is locked by wrapping a raw failure count and last-failure date in a
 * placeholder UserData and asking a FailPolicy built from the given limits.
 */
package de.lanritro.jaas.helper;

import de.lanritro.jaas.login.FailPolicy;

import java.util.Date;

public abstract class AbstractLockManager {
	
	public static boolean checkLockByFailedLoginAttempts(int failedLoginAttempts, int maxFailedLoginAttempts, Date latestFailedLogin, long maxLockingPeriod) {
		// FailPolicy takes the locking period first, then the attempt limit.
		FailPolicy policy = new FailPolicy(maxLockingPeriod, maxFailedLoginAttempts);
		UserData dummyUserData = makeDummyUser(failedLoginAttempts, latestFailedLogin);
		return policy.isLockedout(dummyUserData);
	}

	private static UserData makeDummyUser(int failedLoginAttempts, Date latestFailedLogin) {
		return new UserData(0, "", "", "Dummy User", "", true, null, null, null, failedLoginAttempts, latestFailedLogin);
	}

}
