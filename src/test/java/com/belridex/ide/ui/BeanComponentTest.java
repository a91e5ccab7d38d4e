/*
 * Checks that BeanComponent.configureDialog builds a property table from a comma-separated
 * "key=value" string for a bean class and returns the edited rows as a string. Each test starts
 * the dialog with Gui.later, finds the dialog by its title and its JTable, and reads or changes
 * Swing state only inside Gui.onEdt. It then sets OK on the dialog's JOptionPane and reads the
 * returned string from the FutureTask. tearDown disposes the windows after every test so the next
 * dialog lookup by title finds only its own dialog.
 */
package com.belridex.ide.ui;

import static org.junit.Assert.assertEquals;

import com.belridex.ide.Gui;
import com.belridex.ide.IdeConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Test;

/**
 * The bean properties dialog. Needs a display.
 */
public class BeanComponentTest
{
    /**
     * Bean class with one String and one int property. Its accessors keep no state, so only the
     * getter and setter pairs the class declares matter to the dialog.
     */
    public static class Bean
    {
        public String getName()
        {
            return null;
        }

        public void setName(String name)
        {
        }

        public int getSize()
        {
            return 0;
        }

        public void setSize(int size)
        {
        }
    }

    /**
     * Bean class with six properties of types int, String, boolean and double, so that more than
     * one value type reaches the table's cells.
     */
    public static class Pool
    {
        public int getMaxActive()
        {
            return 0;
        }

        public void setMaxActive(int max)
        {
        }

        public String getName()
        {
            return null;
        }

        public void setName(String name)
        {
        }

        public String getUrl()
        {
            return null;
        }

        public void setUrl(String url)
        {
        }

        public int getTimeout()
        {
            return 0;
        }

        public void setTimeout(int timeout)
        {
        }

        public boolean isTestOnBorrow()
        {
            return false;
        }

        public void setTestOnBorrow(boolean test)
        {
        }

        public double getRatio()
        {
            return 0;
        }

        public void setRatio(double ratio)
        {
        }
    }

    @After
    public void tearDown() throws Exception
    {
        Gui.disposeAll();
    }

    @Test
    public void configureDialogReturnsEditedProperties() throws Exception
    {
        // The seed key is lower-case "name", but the table cell and the result both show "Name",
        // so keys come back capitalised.
        FutureTask<String> edited = Gui.later(() ->
            BeanComponent.configureDialog(null, "Edit bean", Bean.class, "name=abc"));
        JDialog d = Gui.dialog("Edit bean");
        final JTable table = Gui.find(d, JTable.class);
        assertEquals("Key", Gui.onEdt(() -> table.getColumnName(0)));
        assertEquals("Name", Gui.onEdt(() -> table.getValueAt(0, 0)));
        assertEquals("abc", Gui.onEdt(() -> table.getValueAt(0, 1)));

        // ADD makes row 1, which is filled through the model with key "Size" and value 7. The
        // expected "Name=abc,Size=7" shows the rows joined in table order with commas and no
        // spaces.
        Gui.click(d, IdeConstants.ADD);
        Gui.onEdt(() -> {
            table.getModel().setValueAt("Size", 1, 0);
            table.getModel().setValueAt(new Integer(7), 1, 1);
            return null;
        });
        final JOptionPane pane = Gui.find(d, JOptionPane.class);
        Gui.onEdt(() -> { pane.setValue(JOptionPane.OK_OPTION); return null; });
        assertEquals("Name=abc,Size=7", Gui.result(edited));
    }

    @Test
    public void badValueKeepsLaterProperties() throws Exception
    {
        // "x" cannot be an int for maxActive. The seed also has a space after each comma.
        FutureTask<String> edited = Gui.later(() -> BeanComponent.configureDialog(null, "Pool",
            Pool.class, "maxActive=x, name=main, url=jdbc:x, timeout=3, testOnBorrow=true,"
            + " ratio=0.5"));
        JDialog d = Gui.dialog("Pool");
        final JTable table = Gui.find(d, JTable.class);
        // All six keys get a row, the unparseable maxActive included.
        assertEquals(6, (int) Gui.onEdt(table::getRowCount));
        // every value cell renders, the double one included
        Gui.onEdt(() -> {
            for (int r = 0; r < table.getRowCount(); r++)
                table.prepareRenderer(table.getCellRenderer(r, 1), r, 1);
            return null;
        });
        final JOptionPane pane = Gui.find(d, JOptionPane.class);
        Gui.onEdt(() -> { pane.setValue(JOptionPane.OK_OPTION); return null; });
        // The result is compared as a set because this test fixes only which entries come back,
        // not their order. MaxActive is absent, yet the five properties after it survive, so one
        // bad value does not stop the rest.
        assertEquals(new HashSet<String>(Arrays.asList("Name=main", "Url=jdbc:x", "Timeout=3",
            "TestOnBorrow=true", "Ratio=0.5")), new HashSet<String>(Arrays.asList(Gui.result(edited).split(","))));
    }
}
