/*
 * Switches the push-to-talk button between receive and transmit as its button model changes. With
 * the lock checkbox selected, a change event seen while the button is pressed toggles the state.
 * Otherwise an armed button transmits and an unarmed one receives, so holding it talks and
 * releasing it listens. The button's own text holds the state, so each branch fires only from the
 * opposite state.
 */
package valtavo;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PttStateListener implements ChangeListener {
	final ValtaVoView view;

	PttStateListener(ValtaVoView view) {
		super();

		this.view = view;
	}

	public void stateChanged(ChangeEvent ce) {
        AbstractButton aButton = (AbstractButton) ce.getSource();
        ButtonModel aModel = aButton.getModel();
        boolean armed = aModel.isArmed();
        boolean pressed = aModel.isPressed();
        boolean locked = this.view.jCheckBox2.isSelected();

        if ((	(locked && pressed)
        			|| (!locked && armed)
        			)
        		&& "PTT Rx".equals(this.view.jButton4.getText())) {
        	this.view.jButton4.setText("PTT Tx");
        	this.view.jButton4.setBackground(new Color(255, 0x33, 0x33));
        	this.view.statusMessageLabel.setText("Transmitting");
        	// Button.select is the colour the look and feel paints on a pressed button, so the
        	// held button also shows transmit red.
        	UIManager.put("Button.select", new Color(255, 0x33, 0x33));
        	this.view.gwPTTTransmitting = true;
        	this.view.gwPTTTransmitEnding = false;
    		// Entering transmit reloads the record delay, requests a start and zeros the
    		// sent-packet count, as a new connection does.
    		this.view.recordpacketdelay = ValtaVoView.VALTAVO_RECORD_PACKET_DELAY;
    		this.view.startRequested = true;
        	this.view.socketsentcount = 0;
    	} else if ((((locked && pressed)
    			|| (!locked && !armed)
    			))
	    		&& "PTT Tx".equals(this.view.jButton4.getText())) {
	    	this.view.jButton4.setText("PTT Rx");
	    	this.view.jButton4.setBackground(new Color(204, 255, 204));
	    	this.view.statusMessageLabel.setText("Receiving");
	    	UIManager.put("Button.select", this.view.defaultButtonSelectColor);
	    	this.view.gwPTTTransmitEnding = true;
	    	// Tx is not cut off here; it is flagged as ending, with gwTransmitEndDelay 40.
	    	this.view.gwTransmitEndDelay = 40;
    	}
    }

}
