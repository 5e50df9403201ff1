/*
 * Holds the settings of the login module: token lifespan, how login failures are turned into
 * exceptions, and whether group or role principals are created. The fields keep their defaults
 * until configureFromOptions reads an options map. The getters then expose the result.
 */
package de.lanritro.jaas.login;

import de.lanritro.jaas_support.ReasonTranslator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {

	public static final String OPTIONNAME_CREATEROLES 		= "CreateRolePrincipals";
	public static final String OPTIONNAME_CREATEGROUPS 		= "CreateGroupPrincipals";
	public static final String OPTIONNAME_ALLOWEDREASONS 	= "AllowedReasons";
	public static final String OPTIONNAME_TOKENLIFESPAN 	= "TokenLifeSpan";
	public static final String OPTIONNAME_LOGCATEGORY		= "LogCategory";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);
	
	private ExceptionFactory exceptionFactory = new ExceptionFactory.SilentFactory(ReasonTranslator.NONE); // sane defaults
	long maxTokenLifespan = 1800;
	boolean shouldCreateGroups = false;
	boolean shouldCreateRoles = false;
	/**
	 * Not read from the options, so it stays true.
	 */
	boolean shouldCreatePermissions = true;
	
	public void configureFromOptions(Map<String, ?> options){
		// A missing key becomes the text "null", which fails to parse. The warning is logged and
		// 1800 is kept; "600" sets 600, while "0" or "-5" only warn.
		String tokenLifespan = String.valueOf( options.get(OPTIONNAME_TOKENLIFESPAN));
		try {
			long parsedLifespan = Long.parseLong(tokenLifespan);
			if (parsedLifespan > 0){
				maxTokenLifespan = parsedLifespan;
			} else {
				LOGGER.warn("The option \"" + OPTIONNAME_TOKENLIFESPAN + "\" is not positiv, continue with default: " 
						+ maxTokenLifespan);
			}
		} catch (NumberFormatException e){
			LOGGER.warn("The option \"" + OPTIONNAME_TOKENLIFESPAN 
					+ "\" is not parsable as a number, continue with default: " + maxTokenLifespan, e);
		}
		
		this.exceptionFactory = createExceptionFactory(options);
		
		// parseBoolean is true only for "true" in any case, so a missing option sets false. A
		// second call without the option clears an earlier true.
		this.shouldCreateGroups = Boolean.parseBoolean(String.valueOf(options.get(OPTIONNAME_CREATEGROUPS)));
		this.shouldCreateRoles = Boolean.parseBoolean(String.valueOf(options.get(OPTIONNAME_CREATEROLES)));
		
	}

	private ExceptionFactory createExceptionFactory(Map<String, ?> options) {
		// A null target, meaning a missing or blank LogCategory, selects the silent factory below.
		Logger target = null;
		Object logCatObj = options.get(OPTIONNAME_LOGCATEGORY);
		if (logCatObj != null){
			String logCategory = String.valueOf(logCatObj);
			if (logCategory.trim().isEmpty()){
				// interpret empty logCategory as no logging
			} else {
				target = LoggerFactory.getLogger(logCategory);
			}
		}
		
		// A missing option passes the text "null" to fromString.
		String translatorSpecification = String.valueOf(options.get(OPTIONNAME_ALLOWEDREASONS));
		ReasonTranslator translator = ReasonTranslator.fromString(translatorSpecification);
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("Effectivly visible reasons for login failures are: " + translator.getVisibleReasons());
		}
		
		if (target != null){
			return new ExceptionFactory.LoggingFactory(target, translator);
		} else {
			return new ExceptionFactory.SilentFactory(translator);
		}
	}

	public ExceptionFactory getExceptionFactory() {
		return exceptionFactory;
	}

	public long getMaxTokenLifespan() {
		return maxTokenLifespan;
	}

	public boolean shouldCreateRoles() {
		return shouldCreateRoles;
	}
	
	public boolean shouldCreateGroups(){
		return shouldCreateGroups;
	}
	
	public boolean shouldCreatePermissions(){
		return shouldCreatePermissions;
	}
	
}
