/*
 * Holds profiling settings for one class: its Class object, a list of per-method metadata, and a
 * flag plus three symbol strings set through setters. Method entries are read back by position
 * through methodCount and getMethodMetaData, in the order add was called.
 */
package com.belridex.profile;

import java.util.ArrayList;

public class ProfilingClassMetaData
{
    private Class  _type;
    private ArrayList  _methods;
    /**
     * Stays false, like the symbol fields stay null, until a setter runs.
     */
    private boolean  _useAgentProvider;
    private String  _agentProviderSymbol;
    private String  _agentSymbol;
    private String  _envSymbol;

    public ProfilingClassMetaData(Class type)
    {
        this._methods = new ArrayList();
        this._type = type;
    }

    public Class getType()
    {
        return this._type;
    }

    /**
     * Nothing checks for null or duplicates, so adding the same entry twice counts it twice.
     */
    public void add(ProfilingMethodMetaData method)
    {
        this._methods.add(method);
    }

    public void setUseAgentProvider(boolean use)
    {
        this._useAgentProvider = use;
    }

    public void setAgentProviderSymbol(String symbol)
    {
        this._agentProviderSymbol = symbol;
    }

    public void setAgentSymbol(String symbol)
    {
        this._agentSymbol = symbol;
    }

    public void setEnvSymbol(String symbol)
    {
        this._envSymbol = symbol;
    }

    public boolean getUseAgentProvider()
    {
        return this._useAgentProvider;
    }

    public String getAgentProviderSymbol()
    {
        return this._agentProviderSymbol;
    }

    public String getAgentSymbol()
    {
        return this._agentSymbol;
    }

    public String getEnvSymbol()
    {
        return this._envSymbol;
    }

    public int methodCount()
    {
        return this._methods.size();
    }

    /**
     * Valid indexes run from zero to methodCount() minus one; any other index makes ArrayList
     * throw IndexOutOfBoundsException.
     */
    public ProfilingMethodMetaData getMethodMetaData(int idx)
    {
        return (ProfilingMethodMetaData) this._methods.get(idx);
    }
}
