/*
 * Turns a login failure reason into the result of ReasonTranslator.raise, for use by the login
 * code. Configuration builds one of the two variants. SilentFactory ignores the login name.
 * LoggingFactory first logs the reason and name at info level on a configured logger. The generic
 * return type lets a raise call stand wherever a value of any type is expected.
 */
package de.lanritro.jaas.login;

import de.lanritro.jaas_support.LoginFailedReason;
import de.lanritro.jaas_support.ReasonTranslator;
import de.lanritro.jaas_support.ReasonedLoginException;

import java.util.Set;

import org.slf4j.Logger;

public interface ExceptionFactory {
	
	<T> T raise(LoginFailedReason reason, String login) throws ReasonedLoginException;
	<T> T raise(LoginFailedReason reason, String login, Throwable cause) throws ReasonedLoginException;
	
	Set<LoginFailedReason> getVisibleReasons();

	public static class SilentFactory implements ExceptionFactory {

		final ReasonTranslator translator;
		
		public SilentFactory(ReasonTranslator translator){
			this.translator = translator;
		}
		
		@Override
		public <T> T raise(LoginFailedReason reason, String login) throws ReasonedLoginException {
			// The login name is unused here, so nothing about the account leaves this factory.
			return translator.raise(reason);
		}

		@Override
		public <T> T raise(LoginFailedReason reason, String login, Throwable cause) throws ReasonedLoginException {
			return translator.raise(reason, cause);
		}

		@Override
		public Set<LoginFailedReason> getVisibleReasons() {
			return translator.getVisibleReasons();
		}
		
		
	}
	
	public static class LoggingFactory implements ExceptionFactory {
		
		final Logger logger;
		final ReasonTranslator translator;
		
		public LoggingFactory(Logger logger, ReasonTranslator translator){
			this.logger = logger;
			this.translator = translator;
		}

		@Override
		public <T> T raise(LoginFailedReason reason, String login) throws ReasonedLoginException {
			// The message is built only when info is enabled, so disabled logging costs no string
			// work.
			if (logger.isInfoEnabled()){
				String message = makeMessage(reason, login);
				logger.info(message);
			}
			return translator.raise(reason);
		}

		@Override
		public <T> T raise(LoginFailedReason reason, String login, Throwable cause) throws ReasonedLoginException {
			if (logger.isInfoEnabled()){
				String message = makeMessage(reason, login);
				// The cause is passed to the logger as well, so its stack trace goes with the info
				// entry.
				logger.info(message, cause);
			}
			return translator.raise(reason, cause);
		}

		@Override
		public Set<LoginFailedReason> getVisibleReasons() {
			return translator.getVisibleReasons();
		}
		
		private String makeMessage(LoginFailedReason reason, String login){
			StringBuilder sb = new StringBuilder();
			sb.append("Login failed: ");
			sb.append(reason);
			// A null login leaves out the name part, giving for example "Login failed: " followed
			// by just the reason.
			if (login != null){
				sb.append("  name: ");
				sb.append(login);
			}
			return sb.toString();
		}
	}
	
}
