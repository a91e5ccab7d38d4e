/*
 * Checks ComboValueComponent.selectByDialog, which is given {code, label} rows, an initial code
 * and a function that describes a code. The description text area follows the combo's selection,
 * and OK returns the code of the selected row. A second test checks that a NumberValueBox built
 * for an IntValue with aliases gives back the value it was opened on.
 */
package com.belridex.ide.ui;

import static org.junit.Assert.assertEquals;

import com.belridex.conf.IntValue;
import com.belridex.ide.Gui;

import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/**
 * The choice dialog and the number box. Needs a display.
 */
public class ComboValueComponentTest
{
    @After
    public void tearDown() throws Exception
    {
        Gui.disposeAll();
    }

    @Test
    public void selectByDialogReturnsChoice() throws Exception
    {
        // Each row is {code, label}. The initial code "b" puts the box on the second row, and the
        // description comes from the lambda: "About b".
        final String[][] values = { { "a", "Alpha" }, { "b", "Beta" }, { "c", "Gamma" } };
        FutureTask<String> chosen = Gui.later(() -> ComboValueComponent.selectByDialog(null,
            "Pick", "Choice", "b", values, code -> "About " + code));

        JDialog d = Gui.dialog("Pick");
        final ComboValueBox box = Gui.find(d, ComboValueBox.class);
        final JTextArea desc = Gui.find(d, JTextArea.class);
        assertEquals("b", Gui.onEdt(box::getCode));
        assertEquals("About b", Gui.onEdt(desc::getText));

        // Index 2 is {"c", "Gamma"}. The text area must change to "About c" without any other
        // event from the test.
        Gui.onEdt(() -> { box.setSelectedIndex(2); return null; });
        assertEquals("About c", Gui.onEdt(desc::getText));
        final JOptionPane pane = Gui.find(d, JOptionPane.class);
        Gui.onEdt(() -> { pane.setValue(JOptionPane.OK_OPTION); return null; });
        assertEquals("c", Gui.result(chosen));
    }

    @Test
    public void numberBoxOpensOnCurrentValue() throws Exception
    {
        final IntValue value = new IntValue("level");
        value.setAliases(new String[]{ "low", "1", "high", "5" });
        // getIntValue must return the 5 the box was created with while aliases are set on the
        // value.
        assertEquals(5, (int) Gui.onEdt(() -> new NumberValueBox(value, 5).getIntValue()));
    }
}
