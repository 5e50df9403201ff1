/*
 * Puts X4TokenHttpServletFilter in an embedded Jetty in front of a servlet that prints the login
 * of the Subject it runs as, and drives it over real HTTP. startServer binds the shared
 * authenticator bean under its JNDI name. It then mounts one filter per path, each with its own
 * tokenReturn or guestAllowed setting. Before each test, freshUsers resets the users and flushes
 * the bean's cache. The tests cover basic and token logins, 401 answers, how the token is
 * returned, and whether the cache answers.
 */
package de.lanritro.jaas_support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.TestHosts;
import de.lanritro.jaas.X4PortalLoginModule;
import de.lanritro.jaas.principal.LoginPrincipal;
import de.lanritro.jaas_support.cache.CacheInfo;
import de.lanritro.jaas_support.cache.CacheableAuthenticator;
import de.lanritro.jaas_support.cache.CacheableAuthenticatorBean;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.Base64;
import java.util.EnumSet;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The filter and the bean in their hosts: Jetty, simple-jndi, H2 and the JDK's LoginContext.
 */
class WebLoginTest {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static Server server;
	private static String base;
	/**
	 * The instance bound in JNDI, so flushing it in freshUsers empties the cache the filters use.
	 */
	private static CacheableAuthenticatorBean bean = new CacheableAuthenticatorBean();

	/** the protected application: answers with the login of the Subject it runs as, or "none" */
	public static class LoginServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The servlet sees a Subject only when the request runs under one. Otherwise it prints
			// none.
			@SuppressWarnings("removal")
			Subject subject = Subject.getSubject(AccessController.getContext());
			response.getWriter().print(subject == null ? "none"
					: subject.getPrincipals(LoginPrincipal.class).iterator().next().getName());
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		TestHosts.start();
		// The subcontexts are created one level at a time, because a JNDI bind does not create
		// missing parent contexts.
		InitialContext naming = new InitialContext();
		naming.createSubcontext("java:global");
		naming.createSubcontext("java:global/x4");
		naming.createSubcontext("java:global/x4/x4");
		naming.bind(CacheableAuthenticator.JNDI_NAME, bean);

		ServletContextHandler context = new ServletContextHandler();
		filter(context, "/header/*", "tokenReturn", "CUSTOM_HEADER");
		filter(context, "/session/*", "tokenReturn", "COOKIE_SESSION");
		filter(context, "/perm/*", "tokenReturn", "SEC_COOKIE_PERM");
		filter(context, "/remove/*", "tokenReturn", "COOKIE_REMOVE");
		filter(context, "/guest/*", "guestAllowed", "true");
		context.addServlet(LoginServlet.class, "/*");
		// Port 0 lets the server pick a free port. The actual port is read only after start.
		server = new Server(0);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static void filter(ServletContextHandler context, String path, String parameter, String value) {
		// Only plain requests are filtered, not forwards, includes or error dispatches.
		FilterHolder holder = context.addFilter(X4TokenHttpServletFilter.class, path, EnumSet.of(DispatcherType.REQUEST));
		holder.setInitParameter("realm", TestHosts.REALM);
		holder.setInitParameter(parameter, value);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@BeforeEach
	void freshUsers() throws Exception {
		TestHosts.startWithAlice();
		bean.flushCache();
	}

	private static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		// HttpRequest.Builder.headers rejects an empty argument list, so requests without headers
		// skip the call.
		if (headers.length > 0) {
			request.headers(headers);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	private static void assertAlice(HttpResponse<String> response) {
		assertEquals(200, response.statusCode());
		assertEquals("alice", response.body());
	}

	@Test
	void basicLoginRunsTheApplicationAsTheUserAndEveryTokenFormLogsInAgain() throws Exception {
		HttpResponse<String> first = get("/header/", "Authorization", basic("alice", "alice-pw"));
		assertAlice(first);
		// /header/ returns the token in the X-X4Token response header.
		String token = first.headers().firstValue("X-X4Token").orElseThrow();

		// The same token is accepted in four forms: as a custom header, as a cookie, and under the
		// Authorization schemes X4Token and X-Token.
		assertAlice(get("/header/", "X-X4Token", token));
		assertAlice(get("/header/", "Cookie", "X-X4Token=" + token));
		assertAlice(get("/header/", "Authorization", "X4Token " + token));
		assertAlice(get("/header/", "Authorization", "X-Token " + token));
	}

	@Test
	void aFailedLoginAnswers401UnlessGuestsAreAllowed() throws Exception {
		HttpResponse<String> refused = get("/header/", "Authorization", basic("alice", "wrong"));
		assertEquals(401, refused.statusCode());
		// The 401 carries a Basic challenge that names the realm.
		assertEquals("Basic realm=\"X4Test\"", refused.headers().firstValue("WWW-Authenticate").orElse(null));
		// Sending no credentials is refused the same way.
		assertEquals(401, get("/header/").statusCode());

		// The guest path lets a request through with no Subject, both when there are no
		// credentials and when they are wrong.
		assertEquals("none", get("/guest/").body());
		assertEquals("none", get("/guest/", "Authorization", basic("alice", "wrong")).body());
	}

	@Test
	void tokenReturnChoosesHowTheTokenIsSent() throws Exception {
		String alice = basic("alice", "alice-pw");
		String session = get("/session/", "Authorization", alice).headers().firstValue("Set-Cookie").orElseThrow();
		// The session cookie is HttpOnly and has no Max-Age or Secure.
		assertTrue(session.startsWith("X-X4Token=AAA") && session.contains("HttpOnly"), session);
		assertFalse(session.contains("Max-Age") || session.contains("Secure"), session);

		String perm = get("/perm/", "Authorization", alice).headers().firstValue("Set-Cookie").orElseThrow();
		// Unlike the session cookie, the persistent one carries Max-Age and Secure.
		assertTrue(perm.contains("Max-Age=59") && perm.contains("Secure"), perm);

		String remove = get("/remove/", "Authorization", alice).headers().firstValue("Set-Cookie").orElseThrow();
		// An empty value with Max-Age=0 deletes the cookie.
		assertTrue(remove.startsWith("X-X4Token=;") && remove.contains("Max-Age=0"), remove);

		HttpResponse<String> none = get("/guest/", "Authorization", alice);
		assertAlice(none);
		// The guest filter sets no tokenReturn, so neither the header nor a cookie comes back.
		assertFalse(none.headers().firstValue("X-X4Token").isPresent() || none.headers().firstValue("Set-Cookie").isPresent());
	}

	@Test
	void repeatedRequestsAreServedFromTheCache() throws Exception {
		CacheableAuthenticator authenticator = (CacheableAuthenticator) TestHosts.lookup(CacheableAuthenticator.JNDI_NAME);
		// The counters are compared against a snapshot, since they may carry over from earlier
		// tests.
		CacheInfo before = authenticator.getCacheInfo();
		String alice = basic("alice", "alice-pw");
		assertAlice(get("/guest/", "Authorization", alice));
		// The stored password changes after the first login. The second request still succeeds
		// with the old password, so it must have been answered from the cache: one miss, then one
		// hit.
		TestHosts.sql("update USERS set PASSWORD = ? where ID = 1", X4PortalLoginModule.makePasswordHash("new-pw"));

		assertAlice(get("/guest/", "Authorization", alice));
		CacheInfo info = authenticator.getCacheInfo();
		assertEquals(before.getHitCount() + 1, info.getHitCount());
		assertEquals(before.getMissCount() + 1, info.getMissCount());

		// Once the cache is flushed, the old password fails and the new one works.
		authenticator.flushCache();
		assertEquals("none", get("/guest/", "Authorization", alice).body());
		assertAlice(get("/guest/", "Authorization", basic("alice", "new-pw")));
	}
}
