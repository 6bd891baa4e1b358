/*
 * Stand-in for the printer maker's library, which can't be had here: the TCP connection to a
 * network printer (they listen on port 9100), with only the members that this app uses.
 */
package com.lvrenyang.io;

import java.net.InetSocketAddress;
import java.net.Socket;

public class NetIO {
	private volatile Socket socket;

	public boolean Open(String host, int port, int timeout) {
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), timeout);
			socket = s;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean IsOpened() {
		return socket != null && !socket.isClosed();
	}

	/** Returns count when the bytes went out, -1 otherwise. */
	public int Write(byte[] buffer, int offset, int count) {
		try {
			socket.getOutputStream().write(buffer, offset, count);
			socket.getOutputStream().flush();
			return count;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Waits up to timeout ms; returns the number of bytes read, -1 when none came. */
	public int Read(byte[] buffer, int offset, int count, int timeout) {
		try {
			socket.setSoTimeout(timeout);
			return socket.getInputStream().read(buffer, offset, count);
		} catch (Exception e) {
			return -1;
		}
	}
}
