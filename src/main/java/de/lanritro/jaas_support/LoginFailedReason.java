package de.lanritro.jaas_support;

/**
 * Why a login failed.
 */
public enum LoginFailedReason {
	/**
	 * ReasonTranslator.fromString matches these names exactly, so renaming one changes how
	 * AllowedReasons must spell it.
	 */
	USER_NOT_FOUND,
	PASSWORD_WRONG,
	USER_INACTIVE,
	USER_LOCKEDOUT_TIME,
	USER_LOCKEDOUT_PERM,
	TOKEN_INVALID,
	TOKEN_EXPIRED,
	TECHNICAL,
	/** shown in place of a reason that the caller may not see */
	LOGIN_FAILED
}
