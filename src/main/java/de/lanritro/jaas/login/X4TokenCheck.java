/*
 * Reads an optional token through the callback handler, parses it and classifies it into one
 * result state, carrying the parsed token and stored user where known. Checks run in a fixed
 * order: parse, store lookup, expiry, user existence, hash match against the user's password hash,
 * then membership in the valid-token list; the first that fails decides the state. Results without
 * token or user reuse one shared instance per state.
 */
package de.lanritro.jaas.login;

import de.lanritro.jaas_support.LoginInfo;
import de.lanritro.jaas_support.ValidTokenList;
import de.lanritro.jaas_support.X4Token;
import de.lanritro.jaas_support.X4TokenCallback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public final class X4TokenCheck<I extends LoginInfo>
{
	public final ResultState result;
	public final X4Token token;
	public final I userInfo;

	public enum ResultState
	{
		NO_TOKEN,
		INVALID_FORMAT,
		
		EXPIRED,
		UNKNOWN_USER,
		BAD_HASH,
		OK;
		
		@SuppressWarnings("rawtypes")
		private X4TokenCheck noArgSelf = new X4TokenCheck(this);
		
		@SuppressWarnings("unchecked")
		public <I extends LoginInfo> X4TokenCheck<I> asCheck()
		{
			return noArgSelf;
		}
		
		public <I extends LoginInfo> X4TokenCheck<I> asCheck(X4Token token)
		{
			return asCheck(token, null);
		}
		public <I extends LoginInfo> X4TokenCheck<I> asCheck(X4Token token,
		                                                     I info)
		{
			return new X4TokenCheck<>(this, token, info);
		}
	}

	/**
	 * A handler that does not support the token callback yields NO_TOKEN instead of an error, so
	 * the username and password path can still run.
	 */
	public static <I extends LoginInfo> X4TokenCheck<I> check(CallbackHandler handler,
	                                                          UserStorage<I> storage) throws Exception
	{
		try
		{
			X4TokenCallback tokenCallback = new X4TokenCallback();
			Callback[] callbacks = {tokenCallback};
			handler.handle(callbacks);

			return check(tokenCallback.getTokenString(), storage);
		}
		catch (UnsupportedCallbackException e)
		{
			// silently ignore that token could not be retrieved;
			return ResultState.NO_TOKEN.asCheck();
		}
	}

	public static <I extends LoginInfo> X4TokenCheck<I> check(String tokenString, UserStorage<I> storage) throws Exception
	{
		if(tokenString == null)
		{
			return ResultState.NO_TOKEN.asCheck();
		}

		try
		{
			X4Token token = new X4Token(tokenString);
			// The lookup runs before the expiry test, so an EXPIRED result still carries the user
			// and the caller can count the attempt as a failure.
			I info = getLoginInfo(storage, token);

			if(!token.hasNotYetExpired())
			{
				return ResultState.EXPIRED.asCheck(token, info);
			}
			if(info == null)
			{
				return ResultState.UNKNOWN_USER.asCheck(token);
			}
			if(!token.validateWith(info.passwordHash))
			{
				return ResultState.BAD_HASH.asCheck(token, info);
			}
			// A token that passes the hash check but is missing from the valid list is reported as
			// UNKNOWN_USER.
			if(!ValidTokenList.getInstance().contains(token))
			{
				return ResultState.UNKNOWN_USER.asCheck(token, info);
			}

			return ResultState.OK.asCheck(token, info);
		}
		catch(IllegalArgumentException e)
		{
			// An IllegalArgumentException from anywhere in the block, such as a malformed token
			// string, is classified as INVALID_FORMAT.
			return ResultState.INVALID_FORMAT.asCheck();
		}
	}



	private static <I extends LoginInfo> I getLoginInfo(UserStorage<I> storage, X4Token token)
			throws Exception
	{
		String login = token.getLogin();

		return storage.getDataFor(login);
	}

	private X4TokenCheck(ResultState state)
	{
		this(state, null, null);
	}
	
	private X4TokenCheck(ResultState state, X4Token token)
	{
		this(state, token, null);
	}

	private X4TokenCheck(ResultState state, X4Token token, I info)
	{
		this.result = state;
		this.token = token;
		this.userInfo = info;
	}
}
