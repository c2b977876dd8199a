/*
 * Handles GET requests by reading the name, data and createTime parameters, storing them as a
 * template, and answering with OK followed by the HTML-escaped name.
 */
package jp.mitenia.jsmarty.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.jsmarty.SetTemplateData;

public class SetTemplateDataServlet extends HttpServlet {

	public SetTemplateDataServlet() {
		super();
	}
	
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException {
		
		// A missing parameter arrives here as null and is passed on unchanged to setData.
		final String name = req.getParameter("name");
		final String data = req.getParameter("data");
		final String createTime = req.getParameter("createTime");
		final SetTemplateData sData = new SetTemplateData();
		sData.setData(name, data, createTime);
		resp.setContentType("text/html; charset=UTF-8");
		final PrintWriter out = resp.getWriter();
		out.println("OK" + escapeHtml(req.getParameter("name")));
		return;
	}

	/* escapes request text before it is echoed into the HTML response */
	private static String escapeHtml(final String text) {
		// A null name, such as when the parameter is absent, is echoed as the text null.
		if (text == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder(text.length());
		for (final char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			// Every other character is copied as is, so a<b&c becomes a&lt;b&amp;c.
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
