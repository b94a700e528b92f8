/*
 * Checks that each of HttpConnection's three send methods returns null when nothing answers at the
 * URL. The port is found by binding a server socket and then closing it, so the connection attempt
 * is refused at once and the test does not have to wait for a timeout.
 */
package com.elteren.npd.registration;

import static org.junit.Assert.assertNull;

import com.elteren.npd.connection.HttpConnection;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule every server call rests on: no answer from the server reads as null (the app's network error). */
@RunWith(RobolectricTestRunner.class)
public class DeadServerTest {

	@Test
	public void aServerThatDoesNotAnswerGivesNull() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String url = "http://127.0.0.1:" + socket.getLocalPort() + "/VyuCall/Registration?method=otpGenerate";
		// The socket is closed before any call, so nothing listens on the port any more.
		socket.close();
		List<NameValuePair> pairs = Arrays.<NameValuePair>asList(new BasicNameValuePair("msisdn", "+31687654321"));

		HttpConnection con = new HttpConnection();
		assertNull(con.sendData(url, pairs));
		assertNull(con.sendDataFast(url, pairs, false, 1));
		assertNull(con.sendJSON(url, "{\"msisdn\":\"+31687654321\"}"));
	}
}
