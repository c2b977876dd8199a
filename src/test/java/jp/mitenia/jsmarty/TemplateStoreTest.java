/*
 * Exercises the template store through two entry points: a PHP script run in the Quercus engine,
 * and the servlet called with proxy-built request and response objects. Each test reads back what
 * was stored.
 */
package jp.mitenia.jsmarty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.mitenia.jsmarty.servlet.SetTemplateDataServlet;

import org.junit.Test;

import com.caucho.quercus.QuercusEngine;

public class TemplateStoreTest {

	@Test
	public void storesReplacesAndReadsTemplatesFromPHP() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		QuercusEngine php = new QuercusEngine();
		php.setOutputStream(page);
		// The ConsolePrint message is checked in System.out, so System.out is swapped for a buffer
		// and restored in finally even if the script fails.
		System.setOut(new PrintStream(printed, true));
		try {
			php.execute("<?php import jp.mitenia.jsmarty.SetTemplateDataFromPHP; import jp.mitenia.jsmarty.GetTemplateDataFromPHP;"
					+ " import jp.mitenia.php.ConsolePrint;"
					+ " SetTemplateDataFromPHP::setTemplateData('t1', 'old', '1');"
					+ " SetTemplateDataFromPHP::setTemplateData('t1', str_repeat('x', 5000), '2');"
					+ " echo strlen(GetTemplateDataFromPHP::getTemplateData('t1')), GetTemplateDataFromPHP::getTemplateCreateTime('t1');"
					+ " echo ',', GetTemplateDataFromPHP::getTemplateData('none'), GetTemplateDataFromPHP::getTemplateCreateTime('none');"
					+ " ConsolePrint::setMessage('hi');");
		} finally {
			System.setOut(console);
		}
		// The second store under t1 replaces the first, giving length 5000 and create time 2. The
		// unknown name gives Empty and create time 0.
		assertEquals("50002,Empty0", page.toString());
		assertTrue(printed.toString().contains("--- from PHP Script [ hi ]"));
	}

	@Test
	public void servletStoresTheTemplateAndEchoesTheEscapedName() throws Exception {
		StringWriter out = new StringWriter();
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> ((String) a[0]).equals("name") ? "<t2>" : "v");
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
		new SetTemplateDataServlet().doGet(req, resp);
		// The reply shows the name HTML-escaped, while the store keeps it under the raw "<t2>".
		assertEquals("OK&lt;t2&gt;", out.toString().trim());
		assertEquals("v", new GetTemplateData().getData("<t2>"));
	}
}
