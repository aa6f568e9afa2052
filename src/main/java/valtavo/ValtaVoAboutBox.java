/*
 * Builds a modal, fixed-size dialog whose text all comes from the resource map of ValtaVoApp. The
 * title is used twice: as the window title and as an enlarged first label. The description and
 * version lines follow it. The only control is a Close button, which disposes the dialog and is
 * also the root pane's default button, so Enter closes it too.
 */
package valtavo;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The Help > About dialog: the application's title and version, from the application's resources.
 */
public class ValtaVoAboutBox extends JDialog
{
	public ValtaVoAboutBox(JFrame parent)
	{
		super(parent);
		ResourceMap resourceMap = Application.getInstance(ValtaVoApp.class).getContext().getResourceMap();
		String title = resourceMap.getString("Application.title");
		setName("aboutBox");
		setTitle("About " + title);
		setModal(true);
		setResizable(false);

		// Zero rows with one column lets the grid add a row for each label, with four pixels
		// between them.
		JPanel textPanel = new JPanel(new GridLayout(0, 1, 4, 4));
		textPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize2D() + 4f));
		textPanel.add(titleLabel);
		textPanel.add(new JLabel(resourceMap.getString("Application.description")));
		textPanel.add(new JLabel("Version: " + resourceMap.getString("Application.version")));

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(closeButton);

		getContentPane().add(textPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(closeButton);
		// pack fits the dialog to its labels, which matters because the user cannot resize it.
		pack();
	}
}
