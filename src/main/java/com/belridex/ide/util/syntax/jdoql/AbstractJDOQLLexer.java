/*
 * Base class for a JDOQL lexer that checks identifiers against JDO metadata for highlighting and
 * builds completion sets. A subclass scanner supplies yytext and position data and calls token or
 * identifierToken; each JDOQLToken links to the token built just before it, and this chain lets
 * the code look back across a dot. identifierToken resolves a word through this, parameters,
 * variables, and then the persistent fields of a class and its persistence-capable superclasses,
 * as reported by JDOImplHelper. It stores the resolved type on the token so that a following dot
 * resolves against that type. complete uses the same chain plus a static table of JDOQL methods;
 * reset clears the chain but keeps the candidate class, variables and parameters.
 */
package com.belridex.ide.util.syntax.jdoql;

import com.belridex.ide.util.syntax.AbstractLexer;
import com.belridex.ide.util.syntax.AbstractToken;
import com.belridex.ide.util.syntax.SyntaxToken;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * Base lexer for JDOQL syntax highlighting and completion.
 */
public abstract class AbstractJDOQLLexer
    extends AbstractLexer
    implements JDOQLConstants
{
    /**
     * JDO's class registry; a class appears in it only after it has been loaded and has registered
     * itself.
     */
    private JDOImplHelper helper = JDOImplHelper.getInstance();
    
    protected int lastToken;
    protected int nextState = 0;
    protected JDOQLToken previousToken = null;
    
    private Class candidateClass;
    
    /**
     * Callers fill these maps through getVariables and getParameters, which return the maps
     * themselves; keys are names and values are Class objects.
     */
    private final Map variables = new HashMap();
    private final Map parameters = new HashMap();
        
    JDOQLToken token(int type)
    {
        // The token spans yytext starting at getCharIndex; for example, "name" matched at char 10
        // runs from 10 to 14, and it becomes the new head of the token chain.
        lastToken = type;
        String text = yytext();
        previousToken = new JDOQLToken(type, text, getLineIndex(),
            getCharIndex(), getCharIndex() + text.length(), previousToken);
        return previousToken;
    }
        
    public void reset(Reader reader)
        throws IOException
    {
        super.reset(reader);
        // Clearing the chain keeps tokens from an earlier text from being linked into the new one.
        lastToken = 0;
        nextState = 0;
        previousToken = null;
    }
    
    JDOQLToken identifierToken()
    {
        // Without a candidate class, every identifier is invalid, including this and parameter
        // names, because this check comes before getResolvedType.
        if (candidateClass == null)
            return token(INVALID_IDENTIFIER);
        
        Class candidate = candidateClass;
        // Recognize known identifiers after method invocations,
        // including those that might not directly
        // correspond to an actual part of the object. For
        // example, the JDO spec-specified extensions to Strings.
        if (previousToken != null && previousToken.getType() == DOT)
        {
            // If the word follows a dot that follows a resolved identifier, it is first matched
            // against the JDOQL methods of that identifier's type; for example, name.startsWith
            // with name resolved to String gives JDOQLMETHOD. Otherwise, candidate stays that
            // type, so address.city looks up city among address's fields.
            if (previousToken != null && previousToken.getType() == DOT
                && previousToken.previousToken != null
                && previousToken.previousToken.getType() == IDENTIFIER)
            {
                candidate =
                    previousToken.previousToken.getFieldClass();
                if (candidate != null &&
                    getJDOQLMethods(candidate).contains(yytext()))
                    return token(JDOQLMETHOD);
            }
        }
        else
        {
            candidate = candidateClass;
        }

        // Falls back to the candidate class when the preceding identifier has no known type.
        if (candidate == null)
            candidate = candidateClass;

        // Names of this, parameters and variables are checked first, whether or not a dot precedes
        // the word.
        Class type = getResolvedType(yytext());
        if (type == null)
        {
            // An unregistered class makes the word invalid; unlike complete, this method does not
            // instantiate the class to register it.
            if (!helper.getRegisteredClasses().contains(candidate))
                return token(INVALID_IDENTIFIER);
            // Walks up the persistence-capable superclasses; the first class that declares the
            // name supplies its type, taken at the same index of the parallel field-type array.
            for (Class c = candidate; c != null;
                c = helper.getPersistenceCapableSuperclass(c))
            {
                String[] names = helper.getFieldNames(c);
                int index = Arrays.asList(names).indexOf(yytext());
                if (index != -1)
                {
                    type = helper.getFieldTypes(c)[index];
                    break;
                }
            }
            if (type == null)
                return token(INVALID_IDENTIFIER);
        }
        JDOQLToken tok = token(IDENTIFIER);
        // The resolved type is kept on the token so that a later dot, in identifierToken or
        // complete, can resolve members against it.
        tok.setFieldClass(type);
        return tok;
    }
    
    private Class getResolvedType(String name)
    {
        // Lookup order is this, then parameters, then variables, so a parameter hides a variable
        // with the same name.
        if ("this".equals(name))
            return candidateClass;
        Class param = (Class)parameters.get(name);
        if (param != null)
            return param;
        Class var = (Class)variables.get(name);
        if (var != null)
            return var;
        return null;
    }
    
    public void setCandidateClass(Class candidateClass)
    {
        this.candidateClass = candidateClass;
    }
    
    /**
     * Get the class with fields in scope. This will normally be the candidate
     * class in which the query is being executed.
     */
    public Class getCandidateClass()
    {
        return candidateClass;
    }
    
    /**
     * Get the <code>Map</code> of variables in scope. Maps variable names to
     * the value <code>Class</code>.
     */
    public Map getVariables()
    {
        return variables;
    }
    
    /**
     * Get the <code>Map</code> of parameters in scope. Maps parameter names
     * to the value <code>Class</code>.
     */
    public Map getParameters()
    {
        return parameters;
    }
    
    public Set complete(SyntaxToken st)
    {
        // A null token counts as whitespace and gets the full list; completions are offered only
        // for a partial (invalid) identifier, whitespace, a dot or a block, and any other type
        // returns null.
        JDOQLToken tok = st == null ? null : (JDOQLToken) st;
        int type = tok == null ? WHITESPACE : tok.getType();
        if (type != INVALID_IDENTIFIER && type != WHITESPACE
            && type != DOT && type != BLOCK)
            return null;
        
        TreeSet completions = new TreeSet();

        Class resolveClass = getCandidateClass();
        // dotToken is the token itself when it is a dot, or the dot just before a partial
        // identifier such as the one in name.sta; otherwise it is null.
        JDOQLToken dotToken =
            (type == DOT) ? tok
            : (tok != null && type == INVALID_IDENTIFIER &&
            tok.previousToken != null && tok.previousToken.getType() == DOT)
            ? tok.previousToken : null;

        // After a dot that follows a resolved identifier, completion switches to that identifier's
        // type and adds its JDOQL methods; in every other case it uses the candidate class.
        if (dotToken != null
            && dotToken.previousToken != null
            && dotToken.previousToken.getType() == IDENTIFIER
            && (resolveClass = dotToken.previousToken.getFieldClass()) != null)
            completions.addAll(getJDOQLMethods(resolveClass));

        // Collects persistent field names up the hierarchy and stops at the first class that is
        // not PersistenceCapable.
        while (resolveClass != null &&
            PersistenceCapable.class.isAssignableFrom(resolveClass))
        {
            // instantiating the class makes it register with the helper
            if (!helper.getRegisteredClasses().contains(resolveClass))
                try
                {
                    // Any exception from instantiation is swallowed, and the class then adds no
                    // field names.
                    resolveClass.newInstance();
                } catch (Exception e) {}
            if (helper.getRegisteredClasses().contains(resolveClass))
                completions.addAll(Arrays.asList(
                    helper.getFieldNames(resolveClass)));
            resolveClass = helper.getPersistenceCapableSuperclass(resolveClass);
        }
        
        // Variable and parameter names are offered only where no dot precedes, that is, at the
        // start of a path.
        if (dotToken == null)
        {
            completions.addAll(variables.keySet());
            completions.addAll(parameters.keySet());
        }
        
        if (type == INVALID_IDENTIFIER && tok != null)
        {
            // Keeps only the names that start with the partial text; for example, na keeps name
            // and drops age, and the TreeSet keeps the result sorted.
            for (Iterator i = completions.iterator(); i.hasNext(); )
            {
                String name = (String)i.next();
                if (!name.startsWith(tok.getText()))
                    i.remove();
            }
            return completions;
        }
        return completions;
    }
    
    /**
     * Maps each method name to the exact type it applies to; the ext: entries all belong to
     * String.
     */
    private static final Map jdoqlMethods =
        new TreeMap();
    
    static
    {
        jdoqlMethods.put("startsWith", String.class);
        jdoqlMethods.put("endsWith", String.class);
        jdoqlMethods.put("containsKey", Map.class);
        jdoqlMethods.put("containsValue", Map.class);
        jdoqlMethods.put("contains", Collection.class);
        jdoqlMethods.put("isEmpty", Collection.class);
        
        String EXT = "ext:";
        jdoqlMethods.put(EXT + "endsWith", String.class);
        jdoqlMethods.put(EXT + "matches", String.class);
        jdoqlMethods.put(EXT + "startsWith", String.class);
        jdoqlMethods.put(EXT + "stringContains", String.class);
        jdoqlMethods.put(EXT + "toLowerCase", String.class);
        jdoqlMethods.put(EXT + "toUpperCase", String.class);
        jdoqlMethods.put(EXT + "wildcardMatch", String.class);
    }
    
    /**
     * Adds the names whose type equals forClass exactly, then recurses through its interfaces and
     * superclass; for example, HashMap reaches Map through its interfaces and gets containsKey and
     * containsValue.
     */
    private static Set getJDOQLMethods(Class forClass)
    {
        if (forClass == null)
            return Collections.EMPTY_SET;
        
        Set methods = new TreeSet();
        for (Iterator i = jdoqlMethods.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            if (entry.getValue() == forClass)
                methods.add(entry.getKey());
        }
            
        Class[] interfaces = forClass.getInterfaces();
        for (int i = 0; interfaces != null && i < interfaces.length; i++)
            methods.addAll(getJDOQLMethods(interfaces[i]));
        if (forClass.getSuperclass() != null)
            methods.addAll(getJDOQLMethods(forClass.getSuperclass()));
        return methods;
    }
    
    public boolean isReplaceable(SyntaxToken tok, String item)
    {
        // Only a partial, unresolved identifier may be replaced by a completion; the item argument
        // is not consulted.
        return tok != null && (tok.getType() == INVALID_IDENTIFIER);
    }
    
    public abstract int getLineIndex();
    
    public abstract int getCharIndex();
    
    public abstract int getColumnIndex();

    public class JDOQLToken
        extends AbstractToken
        implements JDOQLConstants
    {
        private final JDOQLToken previousToken;
        /**
         * The type resolved for an identifier token; it stays null for other tokens.
         */
        private Class fieldClass;

        JDOQLToken(int type, String text, int line, int charStart,
            int charEnd, JDOQLToken previousToken)
        {
            super(type, text, line, charStart, charEnd, 0);
            this.previousToken = previousToken;
        }
        
        /**
         * These tags are keys of the highlighter's style map; types without a case, such as
         * INVALID_IDENTIFIER and the unclosed or malformed kinds, fall to "error".
         */
        public String getSyntaxTag()
        {
            switch (getType())
            {
                case JDOQLMETHOD:
                    return "reservedWord";
                case IDENTIFIER:
                    return "name";
                case KEYWORD:
                    return "reservedWord";
                case OPERATOR:
                    return "operator";
                case NUMBER:
                    return "literal";
                case LITERAL_STRING:
                    return "literal";
                case DIGIT:
                    return "literal";
                case LITERAL_CHAR:
                    return "literal";
                case WHITESPACE:
                    return "text";
                case BLOCK:
                    return "reservedWord";
                case DOT:
                    return "reservedWord";
                default:
                    return "error";
            }
        }
        
        public void setFieldClass(Class fieldClass)
        {
            this.fieldClass = fieldClass;
        }
        
        public Class getFieldClass()
        {
            return fieldClass;
        }
    }
}
