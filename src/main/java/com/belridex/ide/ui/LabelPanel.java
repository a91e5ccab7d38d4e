package com.belridex.ide.ui;

import com.belridex.ide.util.SLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel housing a label explaining a component.
 */
public class LabelPanel
    extends JPanel
{
    private Component _body;
    private JLabel _label;
    private GridBagConstraints _bodyConstraints;

    /**
     * Constructor.
     *
     * @param icon the icon for the label
     * @param text the label text
     * @param color the color to paint the label
     * @param body the body of the label
     */
    public LabelPanel(Icon icon, String text, Color color, 
        Component body) {
        this(icon, text, null, color, body);
    }
    
    /**
     * Constructor.
     *
     * @param icon the icon for the label
     * @param label the label
     * @param color the color to paint the label
     * @param body the body of the label
     */
    public LabelPanel(Icon icon, SLabel label, Color color, 
        Component body) {
        // The label must not be null. Its description becomes the tool tip.
        this(icon, label.getLabel(), label.getDesc(), color, body);
    }
    
    /**
     * Constructor.
     *
     * @param icon the icon for the label
     * @param text the label text
     * @param tooltip the tool tip for the label
     * @param color the color to paint the label
     * @param body the body of the label
     */
    public LabelPanel(Icon icon, String text, String tooltip, Color color, 
        Component body)
    {
        super(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        // The label row sticks to the top, fills its width and takes no spare height.
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        _label = new JLabel(text, icon, JLabel.LEFT);
        // A tool tip equal to the text is dropped. Text must not be null when a tool tip is given.
        if (tooltip != null && !text.equals(tooltip))
            _label.setToolTipText(tooltip);
        _label.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createEtchedBorder(), 
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        // Opaque so the background color is painted.
        _label.setOpaque(true);
        
        if (color != null)
            _label.setBackground(color);

        add(_label, gbc);

        _body = body;

        gbc.gridy++;
        // The body row takes all spare height and fills its cell.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        // Copied after the body settings so setBody places a replacement in the same cell.
        _bodyConstraints = (GridBagConstraints) gbc.clone();
        add(body, gbc);
    }

    /**
     * Return the body of the label panel.
     */
    public Component getBody() {
        return _body;
    }

    /**
     * Set the label body.
     */
    public void setBody(Component body) {
        // Remove the old body first so only one component occupies the body row. The panel is then
        // revalidated and repainted to show the change.
        remove(_body);
        _body = body;

        add(body, _bodyConstraints);

        revalidate();
        repaint();
    }

    /**
     * Toggle transparancy.
     *
     * @param transparent if false, make the label and body invisible
     */
    public void setTransparent(boolean transparent) {
        _label.setVisible(transparent);
        _body.setVisible(transparent);
    }
}
