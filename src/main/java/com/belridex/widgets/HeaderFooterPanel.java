package com.belridex.widgets;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class puts almost anything inside a wrapper, which
 * includes an etched border around the edges, a summary of the
 * component and an optional line for status messages just under
 * the component.
 *
 * @nojavadoc
 */
public class HeaderFooterPanel extends JPanel {
    /**
     * These fields stay null until initialize() runs, so the no-argument constructor leaves the
     * setters unusable until then.
     */
    JLabel _headerLabel;
    JLabel _statusLabel;
    JPanel _contentPanel;

    /**
     * Construct the panel wrapped around an object.
     * @param contents  the object being wrapped
     */
    public HeaderFooterPanel(JComponent contents, String label, String status) {
        initialize(contents, label, status);
    }

    /**
     * Builds nothing; initialize() must be called before the panel is shown or its setters are
     * used.
     */
    public HeaderFooterPanel() {
    }

    /**
     * Get the components ready for display
     */
    public void initialize(JComponent contents, String label, String status) {
        // Outermost panel
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEtchedBorder());

        _headerLabel = new JLabel(label);
        _headerLabel.setBorder(BorderFactory.createEmptyBorder());

        _contentPanel = new JPanel();

        // Summary
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        headerPanel.setBorder(BorderFactory.createEtchedBorder());
        headerPanel.add(_headerLabel);

        headerPanel.add(Box.createHorizontalGlue());

        // Contents
        _contentPanel.setBorder(BorderFactory.createEtchedBorder());
        // A one-by-one grid makes the wrapped component fill the whole content area.
        _contentPanel.setLayout(new GridLayout(1, 1));
        _contentPanel.add(contents);

        add(headerPanel);
        add(_contentPanel);

        // Status
        if (status != null) {
            _statusLabel = new JLabel(status);
            // A small plain font keeps the status line less prominent than the header.
            _statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 9));
            _statusLabel.setBorder(BorderFactory.createEmptyBorder());

            JPanel statusPanel = new JPanel();
            statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
            statusPanel.setBorder(BorderFactory.createEtchedBorder());
            statusPanel.add(_statusLabel);
            statusPanel.add(Box.createHorizontalGlue());

            add(statusPanel);
        }
    }

    public void setHeaderLabel(String label) {
        _headerLabel.setText(label);
    }

    public void setStatusLabel(String status) {
        _statusLabel.setText(status);
    }
}
