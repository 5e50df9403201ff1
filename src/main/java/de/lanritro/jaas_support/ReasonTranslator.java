package de.lanritro.jaas_support;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Decides which failure reasons a caller sees; any other reason is shown as
 * {@link LoginFailedReason#LOGIN_FAILED}.
 */
public final class ReasonTranslator {

	/**
	 * Shows no reason, so every failure raised through it becomes LOGIN_FAILED.
	 */
	public static final ReasonTranslator NONE = new ReasonTranslator(EnumSet.noneOf(LoginFailedReason.class));

	private final Set<LoginFailedReason> visibleReasons;

	private ReasonTranslator(Set<LoginFailedReason> visibleReasons) {
		// Wraps the EnumSet built in fromString, which no other code holds, so the set cannot
		// change afterwards.
		this.visibleReasons = Collections.unmodifiableSet(visibleReasons);
	}

	/**
	 * @param specification reason names separated by commas; names that are no reason are ignored
	 * @return a translator that shows the named reasons
	 */
	public static ReasonTranslator fromString(String specification) {
		Set<LoginFailedReason> reasons = EnumSet.noneOf(LoginFailedReason.class);
		// Each piece is trimmed, so " PASSWORD_WRONG " counts. Matching is case-sensitive. Empty
		// or unknown pieces such as "NO_SUCH_REASON" are skipped. A null specification throws
		// NullPointerException.
		for (String name : specification.split(",")) {
			for (LoginFailedReason reason : LoginFailedReason.values()) {
				if (reason.name().equals(name.trim())) {
					reasons.add(reason);
				}
			}
		}
		return new ReasonTranslator(reasons);
	}

	public Set<LoginFailedReason> getVisibleReasons() {
		return visibleReasons;
	}

	public <T> T raise(LoginFailedReason reason) throws ReasonedLoginException {
		return raise(reason, null);
	}

	/**
	 * Never returns. The type parameter only lets a caller write "return translator.raise(...)" in
	 * a method of any return type. A null cause leaves the exception without one.
	 */
	public <T> T raise(LoginFailedReason reason, Throwable cause) throws ReasonedLoginException {
		ReasonedLoginException e = new ReasonedLoginException(
				visibleReasons.contains(reason) ? reason : LoginFailedReason.LOGIN_FAILED);
		e.initCause(cause);
		throw e;
	}
}
