package org.belrotix.passport.sso.example;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.belrotix.passport.sso.AuthFactory;
import org.belrotix.passport.sso.AuthToken;
import org.belrotix.passport.sso.UnauthorizedException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

/**
 * <p>
 * Title: 示例: Spring配置的AuthFactory, 在嵌入式Jetty中服务 /login /me /logout
 * 及 /admin/ 下的同名路径
 * </p>
 */
public class ExampleServer {
	public static void main(String[] args) throws Exception {
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(beans)
				.loadBeanDefinitions("classpath:example-context.xml");
		final AuthFactory factory = (AuthFactory) beans.getBean("authFactory");
		// The port is the first argument, else 8080; a non-numeric argument throws
		// NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

		// Bound to the loopback address only, so the demo can be reached from this machine alone.
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		// SESSIONS turns on HTTP sessions, which the tests show the factory uses to hold the
		// signed-in token.
		ServletContextHandler context = new ServletContextHandler(
				ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			protected void doGet(HttpServletRequest request,
					HttpServletResponse response) throws IOException {
				response.setContentType("text/plain; charset=UTF-8");
				String path = request.getPathInfo();
				boolean admin = path.startsWith("/admin/");
				if (admin)
					path = path.substring("/admin".length());
				String answer;
				if (path.equals("/login")) {
					String id = request.getParameter("id");
					// The user name is URL-encoded as UTF-8 before it reaches the factory, the
					// same form the tests pass to login.
					String user = URLEncoder.encode(
							request.getParameter("user"), "UTF-8");
					String password = request.getParameter("password");
					answer = String.valueOf(admin ? factory.loginAdmin(request,
							response, id, user, password, null, 3600) : factory
							.login(request, response, id, user, password, null,
									3600));
				} else if (path.equals("/me")) {
					try {
						AuthToken token = admin ? factory.getAdminAuthToken(
								request, response, null, 0) : factory
								.getAuthToken(request, response, null, 0);
						answer = "name=" + token.getName() + "\nuserID="
								+ token.getUserID() + "\nip=" + token.getIp();
					} catch (UnauthorizedException e) {
						// A missing or refused token yields 401 plus the factory's login URL
						// instead of an error page.
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						answer = "not signed in, log in at "
								+ factory.getLoginUrl();
					}
				} else if (path.equals("/logout")) {
					answer = String.valueOf(admin ? factory.logoutAdmin(request,
							response, null) : factory.logout(request, response,
							null));
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				response.getWriter().println(answer);
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		// join blocks main until the server stops.
		server.join();
	}
}
