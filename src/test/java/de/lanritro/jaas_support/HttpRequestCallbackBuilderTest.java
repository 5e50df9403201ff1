/*
 * Checks that the sources switched on in HttpRequestCallbackBuilder decide which name, password
 * and token the built handler reports for a JAX-RS request. request() builds a dynamic proxy of
 * the request interface that answers only header and cookie lookups. answers() runs the handler
 * once over a name, a password and a token callback and collects what each one holds.
 */
package de.lanritro.jaas_support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Cookie;

import org.junit.jupiter.api.Test;

class HttpRequestCallbackBuilderTest {

	/**
	 * A token for tina that expires a minute after the class loads. The cookie-only case expects
	 * tina as the name, so the name comes from this token.
	 */
	private static final String TOKEN = new X4Token("tina", "hash", System.currentTimeMillis() + 60_000).toString();

	/** a JAX-RS request with these headers and the X4 token cookie */
	private static ContainerRequestContext request(Map<String, String> headers, String cookie) {
		// Every other request method throws, so a test fails if the handler reads the request in
		// any way the proxy does not cover.
		return (ContainerRequestContext) Proxy.newProxyInstance(ContainerRequestContext.class.getClassLoader(),
				new Class<?>[] { ContainerRequestContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getHeaderString")) {
						return headers.get(args[0]);
					}
					if (method.getName().equals("getCookies")) {
						// A null cookie gives an empty map rather than an entry with a null value.
						return cookie == null ? Map.of()
								: Map.of(HttpRequestCallbackHandler.COOKIE_NAME, new Cookie(HttpRequestCallbackHandler.COOKIE_NAME, cookie));
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}

	/** name, password and token that the handler answers */
	private static Object[] answers(HttpHandlerSource source) throws Exception {
		NameCallback name = new NameCallback("n");
		PasswordCallback password = new PasswordCallback("p", false);
		X4TokenCallback token = new X4TokenCallback();
		source.get().handle(new Callback[] { name, password, token });
		// The password is turned into a String only when it was set, so a missing password
		// compares as null in the expected arrays.
		return new Object[] { name.getName(), password.getPassword() == null ? null : new String(password.getPassword()),
				token.getTokenString() };
	}

	/**
	 * Lets each test hand over the build call unevaluated, so it runs inside answers().
	 */
	private interface HttpHandlerSource {
		HttpRequestCallbackHandler get();
	}

	@Test
	void theBuilderReadsTheChosenSourcesOfAJaxRsRequest() throws Exception {
		// A password that contains colons is expected to be split only at the first colon, giving
		// bob and pw:with:colons.
		String basic = "Basic " + Base64.getEncoder().encodeToString("bob:pw:with:colons".getBytes(StandardCharsets.UTF_8));
		// The custom header holds an unparsable value. checkAll still expects the cookie's token,
		// and checkCustomHeader expects nothing at all.
		ContainerRequestContext withAll = request(Map.of("Authorization", basic, "X-X4Token", "garbage"), TOKEN);

		assertArrayEquals(new Object[] { "bob", "pw:with:colons", TOKEN },
				answers(() -> HttpRequestCallbackBuilder.checkAll().build(withAll)));
		assertArrayEquals(new Object[] { "tina", null, TOKEN },
				answers(() -> HttpRequestCallbackBuilder.checkCookie().build(withAll)));
		assertArrayEquals(new Object[] { null, null, null },
				answers(() -> HttpRequestCallbackBuilder.checkCustomHeader().build(withAll)));
		// The Authorization scheme X-Token hands over the rest of the value, raw, without parsing
		// it as a token.
		assertArrayEquals(new Object[] { null, null, "raw" },
				answers(() -> HttpRequestCallbackBuilder.checkAuthHeader().build(request(Map.of("Authorization", "X-Token raw"), null))));
	}

	@Test
	void aBasicValueWithoutAColonIsIgnored() throws Exception {
		String basic = "Basic " + Base64.getEncoder().encodeToString("bob".getBytes(StandardCharsets.UTF_8));
		// A decoded value without a colon gives neither a name nor a password.
		assertArrayEquals(new Object[] { null, null, null },
				answers(() -> HttpRequestCallbackBuilder.checkAuthHeader().build(request(Map.of("Authorization", basic), null))));
	}

	@Test
	void noSourceChosenIsAnError() {
		// Turning off the only source leaves none, and build is expected to throw.
		HttpRequestCallbackBuilder none = HttpRequestCallbackBuilder.checkCookie().checkCookie(false);
		assertThrows(IllegalStateException.class, () -> none.build(request(Map.of(), TOKEN)));
	}
}
