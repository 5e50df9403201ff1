package de.lanritro;

import java.lang.annotation.Documented;

/**
 * The copyright notice that a class carries.
 */
@Documented
public @interface Copyright {
	String value();
}
