/*
 * Opens an 800 by 600 demo window with a SuggestComboBox at the top and a read-only gray text area
 * below it that logs selections. The combo box gets its model from ModelFactory, a visible
 * contextual menu and a refresh item that shows a message dialog.
 */
package com.branetia.swing.combobox.suggest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SuggestComboBoxLauncher {
	
	public static void main(String[] args) throws Exception {
		JFrame frame = createFrame();
		JPanel contentPanel = createContentPane();
		final JTextArea ta = new JTextArea();
		ta.setEditable(false);
		ta.setBackground(Color.lightGray);
		ta.setWrapStyleWord(true);
		final SuggestComboBox scc = new SuggestComboBox();
		scc.setModel(ModelFactory.createSuggestComboBoxModel());
		// Needed because the SuggestComboBox constructor hides the menu.
		scc.setContextualMenuVisible(true);
		scc.addRefreshContextualMenuAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is shown in a later event-queue task, after the mouse press handling
				// has returned.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(scc, "Refresh performed...");
					}
				});
			}
		});	
		scc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if("comboBoxChanged".equals(scc.getActionCommand())) {
					ta.append("Selected item is: " + scc.getSelectedItem() + " \n");
				}
			}
		});
		scc.setPreferredSize(new Dimension(100, 20));
		contentPanel.add(scc, BorderLayout.NORTH);
		contentPanel.add(new JScrollPane(ta), BorderLayout.CENTER);
		frame.setContentPane(contentPanel);
		frame.setVisible(true);
	}

	private static JPanel createContentPane() {
		JPanel panel = new JPanel();
		panel.setOpaque(true);
		panel.setLayout(new BorderLayout());
		return panel;
	}

	private static JFrame createFrame() {
		JFrame frame = new JFrame();
		frame.setSize(800, 600);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		return frame;
	}

}
