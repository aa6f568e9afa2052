package valtavo;

import torvalia.ASCPSocketInputEvent;
import torvalia.AudioInputEvent;

import java.awt.event.ActionEvent;

final class DongleProcessThread extends Thread {
	final ValtaVoView view;

	DongleProcessThread(ValtaVoView view) {
		super();

		this.view = view;
	}

	@Override
	public void run() {
		byte[] bytes = null;
		byte[] buf = null;
		
		long prio = Thread.currentThread().getPriority();
		// Runs at priority 8, above the normal thread priority of 5.
		if (prio != 8)
			Thread.currentThread().setPriority(8);
		boolean processedsomething = false;
		while (true) {
			// dongle mode 1: device open
			if (this.view.openCloseButton != null) {
				// Close on the button means the dongle should be open; if it dropped, a running
				// session (Stop shown) is stopped before the dongle is closed.
				if ("Close".equals(this.view.openCloseButton.getText())) {
					if (this.view.dongle.getMode() != 1) {
						this.view.statusLabel.setText("Lost connection to dongle device");
						if ("Stop".equals(this.view.startStopButton.getText())) {
							ActionEvent e = new ActionEvent(this, 0, "Lost connection to dongle device");
							this.view.startStopAction(e);
						}
						ActionEvent e = new ActionEvent(this, 0, "Close");
						this.view.openCloseDongle(e);
					}
				}
			}
			if (this.view.audioInput != null) {
				buf = this.view.audioInput.readAudio();
				if (buf != null) {
					this.view.processDataFromAudio(buf);
				}
			}
			if (this.view.dongle != null) {
				// Two dongle reads per pass, one socket read.
				this.view.dongle.readPacket();
				this.view.dongle.readPacket();
			}
			if (this.view.socket != null) {
				this.view.socket.readPacket();
			}
			// Each queue gives up at most one item per pass, and every pass sleeps 2 ms.
			if (this.view.ambeInQueue.size() > 0) {
				ASCPSocketInputEvent ambeE = this.view.ambeInQueue.remove(0);
				this.view.processDataFromAmbe(ambeE);
				processedsomething = true;
			}
			if (this.view.ambeQueue.size() > 0) {
				bytes = this.view.ambeQueue.remove(0);
				this.view.dongle.write(bytes);
				// Only 50- and 322-byte packets are counted; other lengths are logged.
				if (bytes.length == 50)
					this.view.ambe50Count++;
				else if (bytes.length == 322)
					this.view.ambe322Count++;
				else
					System.out.printf("sending ambe packet len %d\n", bytes.length);
				processedsomething = true;
			}
			if (this.view.audioInQueue.size() > 0) {
				AudioInputEvent audioE = this.view.audioInQueue.remove(0);
				this.view.processDataFromAudio(audioE);
				processedsomething = true;
			}
			if (this.view.audioOutQueue.size() > 0) {
				bytes = this.view.audioOutQueue.remove(0);
				this.view.audioOutput.write(bytes);
				this.view.audioOutCount++;
				processedsomething = true;
			}

			try {
				Thread.sleep(2);
			} catch (InterruptedException f) {
			}

			long curtime = System.currentTimeMillis();
			// Logs once per 3000 decoded frames: at a threshold of 3000, reaching 3000 logs and
			// moves it to 6000.
			if (this.view.fromambeuncompressedcount >= this.view.reportThreshold) {
				System.out.printf("facu %d/%d tacu %d/%d ftau %d/%d time %d\n", this.view.toAmbeCount, this.view.toAudioCount,
									this.view.fromambeuncompressedcount, this.view.fromaudiocount, this.view.fromAmbeCount, this.view.audioOutCount,
									(int) (curtime - this.view.lastReportTime));
				this.view.lastReportTime = curtime;
				this.view.reportThreshold += 3000;
			}
		}
	}
}
