package de.lanritro.jaas_support;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Simple "login supporter" to use with JAAS
 */
@Deprecated
public abstract class X4TokenLoginSupport<L extends LoginInfo>{
	/**
	 * Seconds; the no-argument principal factories pair it with TimeUnit.SECONDS, giving tokens
	 * one hour of validity.
	 */
	private static final long DEFAULT_DURATION = 3600;

	/**
	 * Stays null until tryLogin receives a token string; createPrincipal dereferences it without a
	 * check.
	 */
	private X4Token token = null;
	private L info;

	private boolean loginSuccessful = false;
	/**
	 * NONE when the handler supplies no token string.
	 */
	private TokenState tokenState = TokenState.NONE;
		
	/**
	 * Maps the given login name to a specific LoginInfo object.
	 * 
	 * @param login the login name to look for
	 * @return the LoginInfo for the given login name or <tt>null</tt> if this login is not known
	 */
	public abstract L getInfoFor(String login);
		
	/**
	 * Handles the {@link X4TokenCallback} through the given callback handler and tries to login
	 * with the received token. The token is parsed, checked for expiry and validated against
	 * the password hash of the {@link LoginInfo} returned by {@link #getInfoFor(String)}.
	 * 
	 * @param handler handles all available callbacks
	 * @return <tt>true</tt> if login was successful, aka token is there and validates 
	 * @throws UnsupportedCallbackException if the handler does not support the token callback
	 * @throws IOException if there was an I/O issue with this call
	 */
	public boolean tryLogin(CallbackHandler handler) throws IOException, UnsupportedCallbackException{
		// Reset first so a successful earlier call cannot leak into this attempt, even when no
		// token arrives.
		loginSuccessful = false;
		tokenState = TokenState.NONE;
		X4TokenCallback tcb = new X4TokenCallback();
		Callback[] callbacks = new Callback[] { tcb };
		handler.handle(callbacks);
		String tokenString = tcb.getTokenString();
		if (tokenString != null) {
			try{
				token = new X4Token(tokenString);
				if(token.hasNotYetExpired()){
					// An unknown login leaves info null and loginSuccessful false, so the state
					// below becomes INVALID.
					info = getInfoFor(token.getLogin());
					if(info != null) {
						loginSuccessful = token.validateWith(info.passwordHash);
					}
					if(loginSuccessful){
						tokenState = TokenState.VALID;
					} else{
						tokenState = TokenState.INVALID;
					}
				} else{
					// Expired tokens are never checked against a password hash, and info keeps its
					// value from any earlier call.
					tokenState = TokenState.EXPIRED;
				}
			} catch(IllegalArgumentException e){
				tokenState = TokenState.INVALID;
				loginSuccessful = false;
			}
		}
		return loginSuccessful;
	}

	/**
	 * Creates a token Principal for the given login if this was successful before.
	 * 
	 * @return a token Principal for the current login
	 */
	public final X4TokenPrincipal createPrincipal(){
		// Uses DEFAULT_DURATION in seconds, so this is the one-hour variant.
		return createPrincipal(DEFAULT_DURATION, TimeUnit.SECONDS);
	}
	
	/**
	 * Creates a token Principal for the given login if this was successful before.
	 * The existing token is reused if it expires after a newly created one.
	 * 
	 * @param duration how long the token is supposed to be valid measured in units
	 * @param unit the unit of time the duration is measured in
	 * @return a token Principal for the current login
	 */
	public final X4TokenPrincipal createPrincipal(long duration, TimeUnit unit){
		// Requires a prior tryLogin that set both token and info; otherwise the null fields fail
		// here or in the comparison below.
		X4Token newToken = createTokenFor(info, duration, unit);
		// Keeps the longer-lived token, so a principal never shortens the validity the client
		// already holds.
		if(token.expiresAfter(newToken)){
			return new X4TokenPrincipal(token);
		} else{
			return new X4TokenPrincipal(newToken);
		}
	}
	
	/**
	 * Getter for the last parsed token.
	 * 
	 * @return the current token or <tt>null</tt> if no token was parsed yet
	 */
	public final X4Token getToken() {
		return token;
	}

	/**
	 * Getter for the {@link TokenState} which can be used for additional validation.
	 * 
	 * @return the current {@link TokenState}
	 */
	public TokenState getTokenState() {
		return tokenState;
	}
	
	/**
	 * Getter for the login info mapped for the current token.
	 * 
	 * @return the currently mapped login info
	 */
	public final L getLoginInfo(){
		return info;
	}

	/**
	 * Getter for whether the login successfully finished or not.
	 * 
	 * @return if any valid credentials were found from the callbacks and login to {@link #tryLogin(CallbackHandler)} was successful
	 */
	public final boolean loginWasSuccessful(){
		return loginSuccessful;
	}
	
	/**
	 * Creates and returns a new {@link X4Token} with the given parameters.
	 * 
	 * @param login the login name to create the token for
	 * @param duration how long the token is supposed to be valid measured in units
	 * @param unit the unit of time the duration is measured in
	 * @return a newly created {@link X4Token} for the given login and duration
	 */
	protected X4Token createTokenFor(String login, long duration, TimeUnit unit) {
		// An unknown login yields null from getInfoFor, which then fails when the overload reads
		// its fields.
		LoginInfo loginInfo = getInfoFor(login);
		return createTokenFor(loginInfo, duration, unit);
	}
	
	/**
	 * Creates and returns a new {@link X4Token} with the given parameters.
	 * 
	 * @param login the login info object to create the token for
	 * @param duration how long the token is supposed to be valid measured in units
	 * @param unit the unit of time the duration is measured in
	 * @return a newly created {@link X4Token} for the given login and duration
	 */
	protected X4Token createTokenFor(LoginInfo login, long duration, TimeUnit unit){
		// Expiry is an absolute epoch-millisecond time; for example 3600 seconds adds 3,600,000 ms
		// to the current clock.
		long validUntil = System.currentTimeMillis() + unit.toMillis(duration);
		return new X4Token(login.login, login.passwordHash, validUntil);
	}
	
	/**
	 * Creates a token Principal for the given login info.
	 * 
	 * @param login the login info to create the token for
	 * @return a token Principal
	 */
	public final X4TokenPrincipal createPrincipalFor(LoginInfo login){
		return createPrincipalFor(login, DEFAULT_DURATION, TimeUnit.SECONDS);
	}
	
	/**
	 * Creates a token Principal for the given login info.
	 * 
	 * @param login the login info to create the token for
	 * @param duration how long the token is supposed to be valid measured in units
	 * @param unit the unit of time the duration is measured in
	 * @return a token Principal
	 */
	public X4TokenPrincipal createPrincipalFor(LoginInfo login, long duration, TimeUnit unit){
		return new X4TokenPrincipal(createTokenFor(login, duration, unit));
	}

	/**
	 * Creates a token Principal for the given username.
	 * 
	 * @param login the login name to create the token for
	 * @return a token Principal
	 */
	public final X4TokenPrincipal createPrincipalFor(String login){
		return createPrincipalFor(login, DEFAULT_DURATION, TimeUnit.SECONDS);
	}

	/**
	 * Creates a token Principal for the given username.
	 * 
	 * @param login the login name to create the token for
	 * @param duration how long the token is supposed to be valid measured in units
	 * @param unit the unit of time the duration is measured in
	 * @return a token Principal
	 */
	public X4TokenPrincipal createPrincipalFor(String login, long duration, TimeUnit unit){
		return new X4TokenPrincipal(createTokenFor(login, duration, unit));
	}
}
