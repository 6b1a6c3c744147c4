/*
 * Starts an embedded Jetty server with plain HTTP on port 8000 and HTTPS on the port from Config,
 * both feeding one servlet context. Jersey gets AuthFiApp's singletons plus the filter classes of
 * both applications and is mounted under two API path prefixes. Every other path falls to
 * DefaultServlet, which serves files from src/main/webapp.
 */
package demo.webauthn;

import demo.App;
import demo.AuthFiApp;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class EmbeddedServer {
  
  public static void main( String[] args ) throws Exception
  {
    // Start the server when this class is run directly as Java application.

    // config server
      int httpPort = 8000;
      int httpsPort = Config.getPort();

      App app = new App();
      AuthFiApp authFiApp = new AuthFiApp();

      ResourceConfig config = new ResourceConfig();
      config.registerClasses(MultiPartFeature.class);
      config.registerClasses(authFiApp.getClasses());
      config.registerClasses(app.getClasses());
      // Only AuthFiApp's singletons are registered; this call is also what runs Config.initConfigs
      // and may throw.
      config.registerInstances(authFiApp.getSingletons());

      var server = new Server();
      // The plain HTTP connector uses this configuration, so it knows the secure scheme and the
      // HTTPS port.
      HttpConfiguration https_conf = new HttpConfiguration();
      https_conf.setSecurePort(httpsPort);
      https_conf.setSecureScheme("https");
      // HTTP Connector & Configuration
      ServerConnector http_connector = new ServerConnector(server, new HttpConnectionFactory(https_conf));
      http_connector.setPort(httpPort);
      server.addConnector(http_connector);

      // SSL Context & connector
      SslContextFactory.Server sslContextFactory =  new SslContextFactory.Server();
      // A relative path, resolved against the process working directory, so the keystore must be
      // there at startup.
      sslContextFactory.setKeyStorePath("at-iot.p12");
      sslContextFactory.setKeyStorePassword("<keystore-password>");
      // The HTTPS connector gets a copy so the SecureRequestCustomizer added next applies only to
      // TLS requests, not to the plain connector.
      https_conf = new HttpConfiguration(https_conf);
      https_conf.addCustomizer(new SecureRequestCustomizer());
      ServerConnector https_connector = new ServerConnector(server,
              new SslConnectionFactory(sslContextFactory, "http/1.1"),
              new HttpConnectionFactory(https_conf));
      https_connector.setPort(httpsPort);
      server.addConnector(https_connector);

    ServletHolder servlet = new ServletHolder(new ServletContainer(config));


      ServletContextHandler context = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS);
      context.setSessionHandler(new SessionHandler());
      context.addServlet(DefaultServlet.class, "/");

      context.setResourceBase("src/main/webapp");

      // The same holder is mapped to both prefixes, so one Jersey container answers both; these
      // prefix mappings win over DefaultServlet's "/".
      context.addServlet(servlet,"/api/v1_0/authFi/*");
      context.addServlet(servlet,"/at/*");

    server.start();
    // Blocks the main thread until the server stops.
    server.join();
  }
}
