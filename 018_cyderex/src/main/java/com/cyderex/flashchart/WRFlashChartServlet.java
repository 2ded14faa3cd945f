/*
 * Serves a chart's JSON from the session: GET is handled as POST, which writes the string form of
 * the session attribute named by the graphId parameter, the key under which the chart tags store
 * their output.
 */
package com.cyderex.flashchart;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WRFlashChartServlet extends HttpServlet {

	private static final long serialVersionUID = 8953556519136570651L;

	public WRFlashChartServlet() {
	}
	public void init() throws ServletException {
	}
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		String temp = request.getParameter("graphId");
		// Check if graph is in session
		try {
			// An absent attribute gives null, whose toString throws, so the reply becomes {}.
			response.getWriter().write(request.getSession().getAttribute(temp).toString());
		} catch (Exception e) {
			response.getWriter().write("{}");
		}
	}
}
