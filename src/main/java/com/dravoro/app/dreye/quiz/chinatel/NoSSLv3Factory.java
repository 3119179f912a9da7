/*
 * Wraps the default HTTPS socket factory so that each socket it hands out has SSLv3 removed from
 * its enabled protocols. Every createSocket overload forwards to the delegate and passes the
 * result through noSSLv3, while the cipher-suite methods forward unchanged. It can be used
 * wherever an SSLSocketFactory is accepted.
 */
package com.dravoro.app.dreye.quiz.chinatel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// 包裝預設的 SSLSocketFactory，每個 socket 都不啟用 SSLv3
public class NoSSLv3Factory extends SSLSocketFactory {
	/**
	 * Taken when the factory is constructed, so a later change to the default factory does not
	 * reach this instance.
	 */
	private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

	private static Socket noSSLv3(Socket socket) {
		// A socket that is not an SSLSocket is returned as it came.
		if (socket instanceof SSLSocket) {
			// The array is copied into an ArrayList because Arrays.asList gives a fixed-size list
			// whose remove would throw. When SSLv3 is absent, remove does nothing and the same
			// protocols are set again; otherwise, e.g., [SSLv3, TLSv1.2] becomes [TLSv1.2].
			List<String> protocols = new ArrayList<>(Arrays.asList(((SSLSocket) socket).getEnabledProtocols()));
			protocols.remove("SSLv3");
			((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return noSSLv3(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return noSSLv3(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return noSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return noSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
	}
}
