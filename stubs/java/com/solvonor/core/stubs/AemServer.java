package com.solvonor.core.stubs;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.config.RepositoryConfigurationParser;
import org.apache.jackrabbit.server.remoting.davex.JcrRemotingServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.xml.sax.InputSource;

/**
 * Stand-in for an AEM author server, which can't be had here: not AEM. It serves an Apache
 * Jackrabbit repository over JCR remoting (davex) at http://127.0.0.1:PORT/crx/server, the URL
 * that ContentMigration reaches AEM by, with crx.default as the default workspace, the user
 * admin/admin, and the cq and sling namespaces with the page node types cq:Page and cq:PageContent.
 */
public class AemServer {

	/** The repository. */
	private final RepositoryImpl repository;

	/** The web server. */
	private final Server server;

	/**
	 * Starts the repository in the given folder and serves it on the given port of 127.0.0.1.
	 *
	 * @param port the port, 0 for a free one
	 * @param home the folder that holds the repository
	 * @throws Exception if the repository or the web server does not start
	 */
	public AemServer(int port, File home) throws Exception {
		Properties variables = new Properties();
		variables.setProperty(RepositoryConfigurationParser.REPOSITORY_HOME_VARIABLE, home.getAbsolutePath());
		repository = RepositoryImpl.create(RepositoryConfig.create(
				new InputSource(AemServer.class.getResourceAsStream("/aem-repository.xml")), variables));
		Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
		try (Reader cnd = new InputStreamReader(AemServer.class.getResourceAsStream("/aem-nodetypes.cnd"),
				StandardCharsets.UTF_8)) {
			CndImporter.registerNodeTypes(cnd, session, true);
		} finally {
			session.logout();
		}

		ServletHolder holder = new ServletHolder(new JcrRemotingServlet() {
			@Override
			protected Repository getRepository() {
				return repository;
			}
		});
		holder.setInitParameter(JcrRemotingServlet.INIT_PARAM_RESOURCE_PATH_PREFIX, "/crx/server");
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(holder, "/crx/server/*");
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(context);
		server.start();
	}

	/**
	 * Gets the URL that ContentMigration takes as urlServer.
	 *
	 * @return the url
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getURI().getPort() + "/crx/server";
	}

	/**
	 * Stops the web server and shuts the repository down.
	 *
	 * @throws Exception if the web server does not stop
	 */
	public void stop() throws Exception {
		server.stop();
		repository.shutdown();
	}

	/**
	 * Starts the stand-in until the process ends.
	 *
	 * @param args the port (4502 unless given) and the repository folder (target/aem-repository
	 *             unless given)
	 * @throws Exception if it does not start
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4502;
		File home = new File(args.length > 1 ? args[1] : "target/aem-repository");
		System.out.println("AEM stand-in serving " + new AemServer(port, home).getUrl());
	}
}
