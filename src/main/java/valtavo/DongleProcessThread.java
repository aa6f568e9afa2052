/*
 * Runs an endless loop, at thread priority 8, that moves data between the dongle socket, the
 * network socket and the audio devices through queues held on the shared view. Each pass first
 * checks whether the dongle connection dropped while the open/close button reads "Close". It then
 * reads raw audio, polls both sockets for packets, drains the queues, sleeps 2 ms and sometimes
 * prints throughput counters. Every queue, counter and widget it touches belongs to the view,
 * which other threads and handlers also use.
 */
package valtavo;

import torvalia.ASCPSocket;
import torvalia.ASCPSocketInputEvent;
import torvalia.AmbeIO;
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
		
		// The priority is set only when it differs from 8, which is above Thread.NORM_PRIORITY
		// (5).
		long prio = Thread.currentThread().getPriority();
		if (prio != 8)
			Thread.currentThread().setPriority(8);
		boolean processedsomething = false;
		while (true) {
			if (this.view.jButton2 != null) {
				if ("Close".equals(this.view.jButton2.getText())) {
					// The button still reading "Close" while the dongle socket has left client
					// mode means the link dropped. A running session (start/stop reads "Stop") is
					// stopped first, then the dongle is closed through the same handlers the
					// buttons use.
					if (this.view.ambeIOSocket.getMode() != ASCPSocket.MODE_CLIENT) {
						this.view.statusMessageLabel.setText("Lost connection to dongle device");
						if ("Stop".equals(this.view.jButton1.getText())) {
							ActionEvent e = new ActionEvent(this, 0, "Lost connection to dongle device");
							this.view.startStopAction(e);
						}
						ActionEvent e = new ActionEvent(this, 0, "Close");
						this.view.openCloseDongle(e);
					}
				}
			}
			if (this.view.audioInput != null) {
				// A null read means no audio was ready this pass; bytes that were read go to the
				// byte[] overload of processDataFromAudio.
				buf = this.view.audioInput.readAudio();
				if (buf != null) {
					this.view.processDataFromAudio(buf);
				}
			}
			if (this.view.ambeIOSocket != null) {
				// The dongle socket is polled twice per pass and the network socket once.
				this.view.ambeIOSocket.readPacket();
				this.view.ambeIOSocket.readPacket();
			}
			if (this.view.ascpSocket != null) {
				this.view.ascpSocket.readPacket();
			}
			// The dongle queues are emptied on each pass, the audio queues give up at most one item,
			// and every pass sleeps 2 ms.
			while (this.view.fromAmbeVector.size() > 0) {
				ASCPSocketInputEvent ambeE = this.view.fromAmbeVector.remove(0);
				this.view.processDataFromAmbe(ambeE);
				processedsomething = true;
			}
			while (this.view.toAmbeVector.size() > 0) {
				bytes = this.view.toAmbeVector.remove(0);
				this.view.ambeIOSocket.write(bytes);
				// Only compressed and uncompressed frames are counted; other lengths are logged.
				if (bytes.length == AmbeIO.AMBE_COMP_FRAME_SIZE)
					this.view.toambecompressedcount++;
				else if (bytes.length == AmbeIO.AMBE_UNCOMP_FRAME_SIZE+2)
					this.view.toambeuncompressedcount++;
				else
					System.out.printf("sending ambe packet len %d\n", bytes.length);
				processedsomething = true;
			}
			if (this.view.fromAudioVector.size() > 0) {
				AudioInputEvent audioE = this.view.fromAudioVector.remove(0);
				this.view.processDataFromAudio(audioE);
				processedsomething = true;
			}
			if (this.view.toAudioVector.size() > 0) {
				bytes = this.view.toAudioVector.remove(0);
				this.view.audioOutput.write(bytes);
				this.view.toaudiocount++;
				processedsomething = true;
			}

			try {
				// An interrupt is swallowed and the loop has no break, so the thread runs until
				// the process ends.
				Thread.sleep(2);
			} catch (InterruptedException f) {
			}

			long curtime = System.currentTimeMillis();
			// Logs once per 3000 compressed frames sent to the dongle: at a threshold of 3000,
			// reaching 3000 logs and moves it to 6000.
			if (this.view.toambecompressedcount >= this.view.targettoambecompressedcount) {
				// The time field is the number of milliseconds since the previous log line, or
				// since lasttime was last set elsewhere.
				System.out.printf("facu %d/%d tacu %d/%d ftau %d/%d time %d\n", this.view.fromambecompressedcount, this.view.fromambeuncompressedcount,
									this.view.toambecompressedcount, this.view.toambeuncompressedcount, this.view.fromaudiocount, this.view.toaudiocount,
									(int) (curtime - this.view.lasttime));
				this.view.lasttime = curtime;
				this.view.targettoambecompressedcount += 3000;
			}
		}
	}
}
