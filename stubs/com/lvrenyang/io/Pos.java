/*
 * Stand-in for the printer maker's library, which can't be had here: a small replacement written
 * from this app's calls, with only the members that it uses. ESC/POS over a NetIO connection.
 */
package com.lvrenyang.io;

public class Pos {
	private NetIO io;

	public void Set(NetIO io) {
		this.io = io;
	}

	public NetIO GetIO() {
		return io;
	}

	/**
	 * Sends the real-time status request DLE EOT 1 and waits up to timeout ms for the answer, up
	 * to tries times. The byte that came is put in status[0].
	 */
	public boolean POS_QueryStatus(byte[] status, int timeout, int tries) {
		byte[] query = { 0x10, 0x04, 0x01 };
		for (int i = 0; i < tries; i++) {
			if (io.Write(query, 0, query.length) == query.length && io.Read(status, 0, 1, timeout) == 1)
				return true;
		}
		return false;
	}
}
