package valtavo;

final class SocketConnectThread extends Thread {
	final ValtaVoView view;

	SocketConnectThread(ValtaVoView view) {
		super();

		this.view = view;
	}

	@Override
	public void run() {
		// socket mode 1: connected to remote, mode 4: accepted an incoming connection
		while (view.waitingForConnection && view.socket.getMode() != 4 && view.socket.getMode() != 1) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException f) {
			}
		}
		if (!view.waitingForConnection)
			return;
		view.waitingForConnection = false;
		if (view.socket.getMode() == 1) {
			view.statusLabel.setText("Connected to " + view.remoteHost + ":" + view.remotePort);
			System.out.println("Connected to " + view.remoteHost + ":" + view.remotePort);
		} else if (view.socket.getMode() == 4) {
			view.remoteHost = view.socket.getHostname();
			view.statusLabel.setText("Connection from " + view.remoteHost + ":" + view.remotePort);
			System.out.println("Connection from " + view.remoteHost + ":" + view.remotePort);
		} else {
			System.out.println("Unknown socket mode listening to port " + view.remotePort);
		}

		view.sendCount = 30;
		view.sendEnabled = true;

		// Queues and frame counters are emptied before audio starts, so nothing from an earlier
		// session carries over.
		view.fromAudioVector.clear();

		view.toAmbeVector.clear();
		view.rxFrameCount = 0;
		view.txFrameCount = 0;
		view.toAudioVector.clear();

		view.audioInput.start();
		view.audioOutput.start();
		view.ambeQueue.add(view.ambeSender);
		// Set last, after audio has started and the sender is queued.
		view.running = true;
	}
}
