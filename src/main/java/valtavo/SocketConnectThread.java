/*
 * Waits for the network socket to reach server or client mode, then reports the peer and starts a
 * session. The wait polls every 1 ms and stops, doing nothing, if waitingOnConnection is cleared
 * elsewhere. Once connected, it resets the buffers and counters and starts audio input and output.
 * It then queues the dongle start frame for the processing thread to write and marks the session
 * as running.
 */
package valtavo;

import torvalia.ASCPSocket;

final class SocketConnectThread extends Thread {
	final ValtaVoView view;

	SocketConnectThread(ValtaVoView view) {
		super();

		this.view = view;
	}

	@Override
	public void run() {
		while (view.waitingOnConnection && view.ascpSocket.getMode() != ASCPSocket.MODE_SERVER && view.ascpSocket.getMode() != ASCPSocket.MODE_CLIENT) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException f) {
			}
		}
		if (!view.waitingOnConnection)
			return;
		view.waitingOnConnection = false;
		if (view.ascpSocket.getMode() == ASCPSocket.MODE_CLIENT) {
			view.statusMessageLabel.setText("Connected to " + view.remotehost + ":" + view.remoteport);
			System.out.println("Connected to " + view.remotehost + ":" + view.remoteport);
		} else if (view.ascpSocket.getMode() == ASCPSocket.MODE_SERVER) {
			// In server mode the peer's host comes from the accepted socket, while remoteport
			// keeps the port that was listened on.
			view.remotehost = view.ascpSocket.getHostname();
			view.statusMessageLabel.setText("Connection from " + view.remotehost + ":" + view.remoteport);
			System.out.println("Connection from " + view.remotehost + ":" + view.remoteport);
		} else {
			System.out.println("Unknown socket mode listening to port " + view.remoteport);
		}

		view.recordpacketdelay = ValtaVoView.VALTAVO_RECORD_PACKET_DELAY;
		view.startRequested = true;

		// Queues and counters are emptied before audio starts, so nothing from an earlier session
		// carries over.
		view.audioinbuffervector.clear();
		view.audiooutbuffervector.clear();
		view.audiooutdelta = 0;
		view.socketsentcount = 0;
		view.clientinputvector.clear();

		view.audioInput.start();
		view.audioOutput.start();
		// The processing thread's toAmbeVector drain writes this frame to the dongle.
		view.toAmbeVector.add(view.ambestartframe);
		// Set last, after audio has started and the start frame is queued.
		view.valtaVoRunning = true;
	}
}
