/*
 * Authenticates a JAAS login against a user store and then builds the principal set for the
 * authenticated user. doLogin first asks the callback handler for a token, then for a user name,
 * and takes one of three paths: token only, a matching valid token plus name without a password,
 * or a bcrypt password check. On every path the fail policy can clear stale failures, record new
 * ones or block locked-out users. createPrincipals takes the UserData that doLogin returns and
 * turns it into user and token principals plus optional group, role and permission principals.
 */
package de.lanritro.jaas.login;

import de.lanritro.jaas.X4PortalLoginModule;
import de.lanritro.jaas.helper.UserData;
import de.lanritro.jaas.principal.DisplayNamePrincipal;
import de.lanritro.jaas.principal.EmailPrincipal;
import de.lanritro.jaas.principal.LoginPrincipal;
import de.lanritro.jaas.principal.PrincipalGroup;
import de.lanritro.jaas.principal.UrmUserIdPrincipal;
import de.lanritro.jaas_support.LoginFailedReason;
import de.lanritro.jaas_support.ReasonedLoginException;
import de.lanritro.jaas_support.X4Token;
import de.lanritro.jaas_support.X4TokenPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;

public class LoginProcedure {
   private static final Logger LOGGER = X4PortalLoginModule.LOGGER;
   
   /**
    * Supplies user records, failure counters, the fail policy and group, role and permission
    * principals; both login paths and principal creation read from it.
    */
   private final UserStorage<UserData> storage;
   private final Configuration config;
   
   public LoginProcedure(Configuration config, UserStorage<UserData> storage)
   {	
		this.config = config;
		this.storage = storage;
	}

	/**
	 * Returns the authenticated user, reloaded from storage when its failure counter was reset;
	 * any failure leaves as a LoginException. The token is read before the name, so the token's
	 * user can be compared with the typed name.
	 */
	public UserData doLogin(CallbackHandler handler) throws LoginException
	{
		// Declared outside the try so the TECHNICAL report in the catch can name the user; it
		// stays null if the failure happens before the name is read.
		String loginName = null;
		try
		{
			X4TokenCheck<UserData> tokenCheck = X4TokenCheck.check(handler,storage);
			loginName = getLoginName(handler);
			// Null when no token was supplied or it could not be parsed, since those checks carry
			// no token.
			String tokenUser = getUsernameFrom(tokenCheck);
			FailPolicy policy = storage.getFailPolicy();
			UserData user;
			
			// A typed name takes precedence: the token's preloaded user is used only when no name
			// was given.
			if (loginName != null)
			{
				user = storage.getDataFor(loginName);
			}
			else
			{
				user = tokenCheck.userInfo;
			}
			
			// Failures older than the policy's freshness window are cleared first, so an old
			// failed attempt does not count toward a lockout now; the reset returns a freshly
			// loaded record.
			if ( user != null && ! policy.lastFailIsFresh(user))
			{
				user = action_ResetFails(user);
			}

			
			if (loginName != null) // username & password
			{
				check_UserDataAvailable(user, loginName);

				// Both conditions are needed: a valid token for a different user falls through to
				// the password check for the typed name.
				if (loginName.equals(tokenUser) && tokenCheck.result == X4TokenCheck.ResultState.OK)
				{
					/*
					 * The token belongs to the same user as the given login name.
					 * If the check has a valid token, we used
					 * the token itself already to get to the user data but then we
					 * may accept it without password.
					 * 
					 * Consequently, if the tokenCheck is not valid, the user will have
					 * to be checked further, as a token based user will not have a password
					 * attached.
					 */
					check_IsUserActive(user);
					check_IsUserLockedout(user, policy);

					return user;
				}
				else
				{
					// Reached when the token is missing, not OK or belongs to another user; the
					// password is only requested on this branch.
					char[] password = getPassword(handler);
					if (password != null)
					{
						return loginByUsername(password, user,  policy);
					}
					else
					{
						// A name without a password cannot be checked, so it fails here as a plain
						// LoginException.
						throw new LoginException("invalid token");
					}
				}
			}
			else
			{ // token check only
				// Set so that a TECHNICAL failure during the token-only check is reported under
				// the token's login.
				loginName = tokenUser;
				return validateByTokenCheck(tokenCheck, user, policy);
			}
		}
		catch(LoginException e)
		{
			// Rethrown unchanged so reasoned failures keep their own reason instead of being
			// turned into TECHNICAL below.
			throw e;
		}
		catch (Exception e)
		{
			LOGGER.info("Login failed for TECHNICAL reasons:", e);
			return config.getExceptionFactory().raise(LoginFailedReason.TECHNICAL, loginName, e);
		}
	}

	/**
	 * Maps each token result to a failure reason or, for OK, to the user after the active and
	 * lockout checks. Only a bad hash or an expired token counts as a failed attempt; missing,
	 * malformed or unknown tokens are charged to no one.
	 */
	private UserData validateByTokenCheck(X4TokenCheck<UserData> tokenCheck, UserData user, FailPolicy policy) throws Exception
	{
		switch(tokenCheck.result)
		{
			// No token object exists for these two states, so no login name can be reported.
			case INVALID_FORMAT:
				return config.getExceptionFactory().raise(LoginFailedReason.TOKEN_INVALID,null);
			case NO_TOKEN:
				return config.getExceptionFactory().raise(LoginFailedReason.USER_NOT_FOUND,null);
			case UNKNOWN_USER:
				return config.getExceptionFactory().raise(LoginFailedReason.USER_NOT_FOUND,tokenCheck.token.getLogin());
			case BAD_HASH:
				action_RecordFail(user,policy);
				return config.getExceptionFactory().raise(LoginFailedReason.TOKEN_INVALID,tokenCheck.token.getLogin());
			case EXPIRED:
				// The user may be null here because the store lookup runs before the expiry test;
				// action_RecordFail then does nothing.
				action_RecordFail(user,policy);
				return config.getExceptionFactory().raise(LoginFailedReason.TOKEN_EXPIRED,tokenCheck.token.getLogin());
			case OK:
				check_IsUserActive(user);
				check_IsUserLockedout(user, policy);
				return action_ResetFails(user);
		}

		// All six states have a case above, so this is reached only if a state is added without
		// one.
		throw new AssertionError("uncovered check result " + tokenCheck.result);
	}

	/**
	 * Checks that the user may log in at all before spending time on the bcrypt comparison, then
	 * records a fail or clears the counter depending on the result. Unexpected exceptions are
	 * reported as TECHNICAL under the user's login.
	 */
	private UserData loginByUsername(char[] password, UserData user, FailPolicy policy) throws LoginException
	{
		try
		{
			check_IsUserActive(user);
			check_IsUserLockedout(user, policy);
			
			boolean passwordOk = false;
			
			// The Tracker logs the elapsed milliseconds at debug level when the try block closes,
			// whether or not checkpw throws.
			try (Tracker t = Tracker.debug("Password check took %1$d ms."))
			{
				passwordOk = check_Password(user,password);
			}
	
			if (passwordOk)
			{
				return action_ResetFails(user);
			}
			else
			{
				action_RecordFail(user,policy);
				return config.getExceptionFactory().raise(LoginFailedReason.PASSWORD_WRONG,user.getLoginName());
			}
		}
		catch(LoginException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			return config.getExceptionFactory().raise(LoginFailedReason.TECHNICAL,user.getLoginName(),e);
		}
	}

	private String getUsernameFrom(X4TokenCheck<UserData> tokenCheck)
	{
		if (tokenCheck.token != null)
		{			
			return tokenCheck.token.getLogin();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Only active users not yet locked out get a fail recorded, so a locked account's counter does
	 * not keep climbing while it is blocked.
	 */
	private void action_RecordFail(UserData user, FailPolicy policy) throws Exception
	{
		if (user == null)
			return;
		
		if (!user.isActive() || policy.isLockedout(user))
			return;
		
		storage.recordFail(user);		
	}


	/**
	 * Returns the user unchanged when there is nothing to reset; otherwise clears the counter in
	 * storage and returns a reloaded record, so callers see the cleared state instead of the old
	 * object.
	 */
	private UserData action_ResetFails(UserData user) throws Exception
	{
		if (user == null || !user.hasFailedAttempts())
			return user;
		
		storage.resetFails(user);		
		return storage.getDataFor(user.login);
	}

   private void check_IsUserLockedout(UserData user, FailPolicy policy) throws ReasonedLoginException
   {
		if (user == null)
			return;
		
		// The policy itself decides whether the user is locked out and reports it through the
		// exception factory.
		policy.checkLockout(user,config.getExceptionFactory());
	}

	private void check_UserDataAvailable(UserData user, String loginName) throws ReasonedLoginException
	{
		// A null user here means the typed name is unknown to the store.
		if (user == null)
		{
			config.getExceptionFactory().raise(LoginFailedReason.USER_NOT_FOUND, loginName);
		}
	}

	private boolean check_Password(UserData user, char[] password) {
		if(password == null)
		{
			return false;
		}
		// checkpw reads the salt and cost from the stored hash, hashes the candidate with them and
		// compares; the char array is copied into a String for the call.
		return BCrypt.checkpw(new String(password), user.getPasswordHash());
	}

   
	private void check_IsUserActive(UserData user) throws ReasonedLoginException
	{
		if (user == null)
			return;
		
			// Both flags must hold; an account that is active but not valid is also reported as
			// USER_INACTIVE.
			if (!user.isActive() || !user.isValid()){
			config.getExceptionFactory().raise(LoginFailedReason.USER_INACTIVE, user.login);
		}
	}


	/**
	 * Each callback gets its own handle call; a handler that leaves the name unset yields null,
	 * which selects the token-only path, while an UnsupportedCallbackException ends in the
	 * TECHNICAL branch of doLogin.
	 */
	private String getLoginName(CallbackHandler handler) throws IOException, UnsupportedCallbackException
	{
		NameCallback nameCallback = new NameCallback("Username");
		Callback[] callbacks = { nameCallback };
		handler.handle(callbacks);
		return nameCallback.getName();
	}

	private char[] getPassword(CallbackHandler handler) throws IOException, UnsupportedCallbackException
	{
		PasswordCallback passwordCallback = new PasswordCallback("Password", false);
		Callback[] callbacks = { passwordCallback };
		handler.handle(callbacks);

		// getPassword hands back a copy, so clearing the callback wipes only its internal array
		// while the returned one stays usable.
		char[] passwordChars = passwordCallback.getPassword();
		passwordCallback.clearPassword();
		return passwordChars;
	}
	
	/**
	 * Builds principals in a fixed order; any storage error while fetching groups, roles or
	 * permissions makes the whole call fail as TECHNICAL instead of returning a partial set.
	 */
	public Set<Principal> createPrincipals(UserData user) throws LoginException 
	{
		Set<Principal> principals = new HashSet<Principal>();
		
		try
		{
			addUserPrincipals(principals, user);
			addTokenPrincipals(principals, user);
			addGroupPrincipals(principals, user);
			addRolePrincipals(principals, user);
			addPermissionPrincipals(principals, user);
			return principals;
		}
		catch (Exception e)
		{
			return config.getExceptionFactory().raise(LoginFailedReason.TECHNICAL, user.login,e);
		}
	}

	private void addUserPrincipals(Set<Principal> principals, UserData user)
	{
		principals.add(new UrmUserIdPrincipal(user.getId()));
		principals.add(new DisplayNamePrincipal(user.getDisplayName()));
		principals.add(new LoginPrincipal(user.getLoginName()));
		
		// A missing or empty address yields no EmailPrincipal.
		if(user.getEmail() != null && !user.getEmail().isEmpty())
		{
			principals.add(new EmailPrincipal(user.getEmail()));
		}
	}

	private void addTokenPrincipals(Set<Principal> principals, UserData user)
	{
		// Expiry is now plus the configured lifespan in seconds; a lifespan of 3600 puts
		// validUntil 3,600,000 ms ahead.
		long validUntil = System.currentTimeMillis();
		validUntil += TimeUnit.SECONDS.toMillis(config.getMaxTokenLifespan());
		X4Token token = new X4Token(user,validUntil);
		
		principals.add(new X4TokenPrincipal(token));
	}

	private void addGroupPrincipals(Set<Principal> principals, UserData user) throws Exception
	{
		// When enabled, a Groups container is added even if the store returns no groups; roles and
		// permissions below follow the same pattern.
		if(config.shouldCreateGroups())
		{
			PrincipalGroup groups 				  = new PrincipalGroup("Groups"); 
			Collection<? extends Principal> grps = storage.getGroupPrincipals(user);
			for (Principal p : grps)
			{
				groups.addMember(p);
			}
			principals.add(groups);
		}
	}

	private void addRolePrincipals(Set<Principal> principals, UserData user) throws Exception
	{
		if (config.shouldCreateRoles())
		{
			PrincipalGroup roles = new PrincipalGroup("Roles");
			Collection<? extends Principal> rls = storage.getRolePrincipals(user);
			for (Principal p : rls)
			{
				roles.addMember(p);
			}
			principals.add(roles);
		}
	}
	
	private void addPermissionPrincipals(Set<Principal> principals, UserData user) throws Exception
	{
		if (config.shouldCreatePermissions())
		{
			PrincipalGroup permissions = new PrincipalGroup("Permissions");
			Collection<? extends Principal> perms = storage.getPermissionPrincipals(user);
			for (Principal p : perms)
			{
				permissions.addMember(p);
			}
			principals.add(permissions);
		}
	}
}
