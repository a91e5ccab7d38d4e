package com.belridex.ide;

import java.awt.Color;

/**
 * Labels, colours and other constants shared by the IDE's components.
 */
public interface IdeConstants
{
    /**
     * Fixed English labels.
     */
    public static final String ADD = "Add";
    public static final String REMOVE = "Remove";
    public static final String OK = "OK";
    public static final String CANCEL = "Cancel";
    public static final String CLOSE = "Close";
    public static final String RESET = "Reset";
    public static final String DESC = "Description";
    public static final String DETAIL = "Detail";
    public static final String PREV = "< Back";
    public static final String NEXT = "Next >";
    public static final String FINISH = "Finish";
    public static final String FILE = "File";

    /**
     * The line separator of this system.
     */
    public static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * Text colour of a class name that loads.
     */
    public static final Color VALID_COLOR = Color.black;

    /**
     * Text colour of a class name that does not load.
     */
    public static final Color INVALID_COLOR = Color.red;
}
