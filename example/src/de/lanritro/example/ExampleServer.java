/*
 * Starts a one-process host for the login library. It first points JAAS at a config file and JNDI
 * at a shared in-memory context, then fills an H2 in-memory database from the schema resource and
 * a data script. It binds the DataSource and an authenticator bean in that context, and finally
 * has Jetty send every path through the token filter and on to PrincipalServlet. The database and
 * the bindings are made before server.start(), so they are in place when the first request
 * arrives.
 */
package de.lanritro.example;

import de.lanritro.jaas.principal.PrincipalGroup;
import de.lanritro.jaas_support.X4TokenHttpServletFilter;
import de.lanritro.jaas_support.cache.CacheableAuthenticator;
import de.lanritro.jaas_support.cache.CacheableAuthenticatorBean;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.Principal;
import java.sql.Connection;
import java.util.EnumSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

/**
 * Does the application server's part for the library: H2 in memory stands in for the database,
 * simple-jndi for the naming service, this class for the EJB container, and Jetty for the servlet
 * container. The JAAS entry comes from example/jaas.conf.
 */
public final class ExampleServer {

	/** the name of the JAAS entry in example/jaas.conf */
	static final String REALM = "X4Portal";
	/** the DataSourceJndiName option in example/jaas.conf */
	static final String DATASOURCE_JNDI_NAME = "jdbc/X4Portal";

	public static void main(String[] args) throws Exception {
		// A login config given on the command line wins; the example file is used only when the
		// property is unset.
		if (System.getProperty("java.security.auth.login.config") == null) {
			System.setProperty("java.security.auth.login.config", "example/jaas.conf");
		}
		// simple-jndi keeps its contexts in memory; the "shared" setting lets a later new
		// InitialContext see the bindings made here, and "/" as delimiter splits names such as
		// "jdbc/X4Portal" into subcontext and entry.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		System.setProperty("org.osjava.sj.delimiter", "/");
		System.setProperty("jndi.syntax.separator", "/");

		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after the last connection closes, so the
		// rows loaded below survive the end of the try block; NON_KEYWORDS=GROUPS lets the schema
		// use GROUPS as a table name.
		dataSource.setURL("jdbc:h2:mem:x4portal;DB_CLOSE_DELAY=-1;NON_KEYWORDS=GROUPS");
		// The schema comes from the classpath and the data from the file named by x4.data,
		// defaulting to example/data.sql; try-with-resources closes all three.
		try (Connection connection = dataSource.getConnection();
				Reader schema = new InputStreamReader(
						ExampleServer.class.getResourceAsStream("/de/lanritro/jaas/jdbc/schema.sql"), StandardCharsets.UTF_8);
				Reader data = Files.newBufferedReader(Paths.get(System.getProperty("x4.data", "example/data.sql")))) {
			// The schema runs first so that the data script's inserts find their tables.
			RunScript.execute(connection, schema);
			RunScript.execute(connection, data);
		}

		InitialContext naming = new InitialContext();
		// A compound name can only be bound once its parent context exists, so "jdbc" is created
		// before "jdbc/X4Portal".
		naming.createSubcontext("jdbc");
		naming.bind(DATASOURCE_JNDI_NAME, dataSource);
		// Each parent is created before its child: java:global, then java:global/x4, then
		// java:global/x4/x4.
		naming.createSubcontext("java:global");
		naming.createSubcontext("java:global/x4");
		naming.createSubcontext("java:global/x4/x4");
		// A plain instance is bound here, since no EJB container creates the bean.
		naming.bind(CacheableAuthenticator.JNDI_NAME, new CacheableAuthenticatorBean());

		ServletContextHandler context = new ServletContextHandler();
		// The filter covers every path but only REQUEST dispatches, so forwards and includes do
		// not pass through it a second time.
		FilterHolder filter = context.addFilter(X4TokenHttpServletFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Each init parameter can be overridden by a system property of the same name; without
		// one, the defaults are realm X4Portal, CUSTOM_HEADER and no guests.
		filter.setInitParameter("realm", System.getProperty("realm", REALM));
		filter.setInitParameter("tokenReturn", System.getProperty("tokenReturn", "CUSTOM_HEADER"));
		filter.setInitParameter("guestAllowed", System.getProperty("guestAllowed", "false"));
		context.addServlet(PrincipalServlet.class, "/*");

		// The port comes from x4.port and defaults to 8080.
		Server server = new Server(Integer.getInteger("x4.port", 8080));
		server.setHandler(context);
		server.start();
		// join() blocks main until the server stops.
		server.join();
	}

	/**
	 * The protected application: lists the principals of the Subject that it runs as.
	 */
	public static class PrincipalServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// Reads the Subject that Subject.doAs put on the current access control context; the
			// suppression is there because this API is deprecated for removal.
			@SuppressWarnings("removal")
			Subject subject = Subject.getSubject(AccessController.getContext());
			response.setContentType("text/plain;charset=UTF-8");
			PrintWriter out = response.getWriter();
			// Without an enclosing doAs there is no Subject, and the reply says the request runs
			// as a guest.
			if (subject == null) {
				out.println("No Subject: the request runs as a guest.");
				return;
			}
			// A Subject's principal set has no defined order, so the order of the lines may vary
			// between requests.
			for (Principal principal : subject.getPrincipals()) {
				print(out, "", principal);
			}
		}

		/**
		 * Prints one line per principal and recurses into group members, adding four spaces per
		 * level; for example, a group "Roles" holding "editor" prints "PrincipalGroup: Roles" and
		 * then "    RolePrincipal: editor".
		 */
		private static void print(PrintWriter out, String indent, Principal principal) {
			out.println(indent + principal.getClass().getSimpleName() + ": " + principal.getName());
			// Only PrincipalGroup members are descended into; other principals end the recursion.
			if (principal instanceof PrincipalGroup) {
				for (Principal member : ((PrincipalGroup) principal).getMembers()) {
					print(out, indent + "    ", member);
				}
			}
		}
	}
}
