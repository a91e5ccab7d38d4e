package com.belridex.profile;

import java.io.IOException;

import serp.bytecode.BCClass;

/**
 * Basic interface for writing bytecode.
 */
public interface BytecodeWriter
{
    /**
     * Writes the given class's bytecode; I/O failures surface as IOException to the caller.
     */
    public void write(BCClass bc) throws IOException;
}
