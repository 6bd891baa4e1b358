/*
 * Stand-in for the thermal printer, a device that is not rebuilt here: a TCP server on a given
 * port that keeps every byte it receives, in a file and for its caller, and answers each ESC/POS
 * status request DLE EOT n with one status byte, 0x12 (online, no error).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInPrinter {
	private final ServerSocket server;
	private final OutputStream file;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public StandInPrinter(int port, File log) throws IOException {
		server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
		file = new FileOutputStream(log);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						Thread c = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(s);
							}
						});
						c.setDaemon(true);
						c.start();
					}
				} catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			int b, prev1 = -1, prev2 = -1;
			while ((b = in.read()) >= 0) {
				synchronized (received) {
					received.write(b);
					file.write(b);
					file.flush();
				}
				if (prev2 == 0x10 && prev1 == 0x04) {
					socket.getOutputStream().write(0x12);
					b = -1;
				}
				prev2 = prev1;
				prev1 = b;
			}
		} catch (IOException e) {
		}
	}

	public byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	public void close() throws IOException {
		server.close();
		file.close();
	}
}
