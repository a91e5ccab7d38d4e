/*
 * Turns JDOQL filter, ordering and result strings into trees of expressions and values built by an
 * ExpressionFactory. Each string is first split into tokens by scan and folded by parse into a
 * tree of Node objects, using an operator-precedence algorithm with two stacks. eval then walks
 * that tree, calling the factory for each operator and resolving names through the Resolver and
 * the candidate class metadata. Parameters and variables are cached per name, and every class
 * metadata reached through a path, cast, parameter or variable is collected for
 * getAccessPathMetaDatas. These caches, the bound-variable set and the aggregate flag persist
 * across calls until reset restores them.
 */
package kodo.query;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.jdo.JDOException;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.util.FatalException;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Parses JDOQL filter strings.
 */
class FilterParser {
    // types
    private static final int END = 0;
    /**
     * Node type codes. Node.toString uses each code as an index into TYPE_LOOKUP, so a new code
     * needs a matching entry there. The two precedence tables switch on these same codes.
     */
    private static final int NUMBER = 1;
    private static final int ID = 2;
    private static final int STRING = 3;
    private static final int TIMES = 4;
    private static final int DIVIDE_BY = 5;
    private static final int ADD = 6;
    private static final int SUBTRACT = 7;
    private static final int MOD = 8;
    private static final int GREATER = 9;
    private static final int LESS = 10;
    private static final int GREATER_EQUAL = 11;
    private static final int LESS_EQUAL = 12;
    private static final int EQUAL_EQUAL = 13;
    private static final int NOT_EQUAL = 14;
    private static final int LOGICAL_AND = 15;
    private static final int CONDITIONAL_AND = 16;
    private static final int LOGICAL_OR = 17;
    private static final int CONDITIONAL_OR = 18;
    private static final int BITWISE_INVERT = 19;
    private static final int NOT = 20;
    private static final int LEFT_PAREN = 21;
    private static final int RIGHT_PAREN = 22;
    private static final int NULL = 23;
    private static final int IS_EMPTY = 24;
    private static final int CONTAINS = 25;
    private static final int CAST = 28;
    private static final int DOT = 29;
    private static final int BOOLEAN = 30;
    private static final int THIS = 31;
    private static final int VARIABLE = 32;
    private static final int PARAMETER = 33;
    private static final int CHARACTER = 34;
    private static final int CONTAINS_KEY = 35;
    private static final int CONTAINS_VALUE = 36;
    /**
     * scan never produces the three *_VAR codes. parse retypes a CONTAINS, CONTAINS_KEY or
     * CONTAINS_VALUE node to one of them when the argument it reduced is a VARIABLE leaf.
     */
    private static final int CONTAINS_VAR = 37;
    private static final int CONTAINS_KEY_VAR = 38;
    private static final int CONTAINS_VALUE_VAR = 39;
    /**
     * EXP_EXTENSION and VAL_EXTENSION nodes carry a FilterListener in Node.value, and AGGREGATE
     * nodes carry an AggregateListener. The listener decides how many operands the node takes.
     */
    private static final int EXP_EXTENSION = 40;
    private static final int VAL_EXTENSION = 41;
    private static final int AGGREGATE = 42;

    // string type lookup for debugging, indexed by type; 26 and 27 are unused
    private static final String[] TYPE_LOOKUP = new String[]{ "END", "NUMBER",
        "ID", "STRING", "TIMES", "DIVIDE_BY", "ADD", "SUBTRACT",
        "MOD", "GREATER", "LESS", "GREATER_EQUAL", "LESS_EQUAL",
        "EQUAL_EQUAL", "NOT_EQUAL", "LOGICAL_AND", "CONDITIONAL_AND",
        "LOGICAL_OR", "CONDITIONAL_OR", "BITWISE_INVERT", "NOT",
        "LEFT_PAREN", "RIGHT_PAREN", "NULL", "IS_EMPTY", "CONTAINS",
        null, null,
        "CAST", "DOT", "BOOLEAN", "THIS", "VARIABLE", "PARAMETER",
        "CHARACTER", "CONTAINS_KEY", "CONTAINS_VALUE", "CONTAINS_VAR",
        "CONTAINS_KEY_VAR", "CONTAINS_VALUE_VAR", "EXP_EXTENSION",
        "VAL_EXTENSION", "AGGREGATE", };

    // variable handling modes for getValue
    private static final int VAR_OK = 0;
    /**
     * In getValue, VAR_PATH wraps a variable in a new Path rooted at it, VAR_ERROR rejects a
     * variable with an unexpected-var error, and VAR_OK returns the variable unchanged.
     */
    private static final int VAR_PATH = 1;
    private static final int VAR_ERROR = 2;

    // tokenizer token types
    private static final int TT_EOF = -1;
    /**
     * These match the negative codes BigTokenizer.nextToken returns for end of input, numbers and
     * words. Any other token comes back as the character itself, which is what the character cases
     * in scan rely on.
     */
    private static final int TT_NUMBER = -2;
    private static final int TT_WORD = -3;

    /**
     * The object that resolves identifiers.
     */
    private final Resolver _resolver;

    /**
     * The factory for producing expressions.
     */
    private final ExpressionFactory _factory;

    /**
     * The metadata of the candidate class being queried.
     */
    private final ClassMetaData _meta;

    /**
     * Holds variables already bound by a contains-style call. A later contains on the same
     * variable becomes a plain membership test instead of a second binding.
     */
    private Set _boundVars = null;
    /**
     * _seenVars and _seenParams keep one Value per name, so repeated references share one object.
     * isBound relies on that identity for its set lookup.
     */
    private Map _seenVars = null;
    private Map _seenParams = null;
    /**
     * Holds words scan read while probing for a cast after '('. They must be handed back in order
     * before the tokenizer is read again.
     */
    private LinkedList _nextWords = null;
    /**
     * Recomputed after every token. It is true only when that token was a listener, an aggregate
     * or isEmpty, which lets an immediately following "()" through.
     */
    private boolean _noArgsOK = false;
    /**
     * Starts with the candidate metadata and gains each class reached by a path step, cast,
     * parameter or variable. reset shrinks it back to the candidate alone.
     */
    private final Set _accessPathMetaDatas = new HashSet();
    /**
     * Set when an aggregate listener is scanned while _result is true, which happens only inside
     * parseResult.
     */
    private boolean _aggregate = false;
    private boolean _result = false;

    /**
     * The filter being parsed, used in error messages.
     */
    private String _filter;
    
    /**
     * Message lookup for this package. Every error text is built through it in
     * newQueryParseException.
     */
    private static Localizer _loc = Localizer.forPackage
        (FilterParser.class);
    
    /**
     * Creates a new filter parser, associating it with the specified
     * metadata and accepting references to the factory.
     *
     * @param factory the factory to produce expressions
     *
     * @param resolver object that resolves identifiers
     *
     * @param meta The metadata of the candidate class being queried.
     * 
     */
    public FilterParser (ExpressionFactory factory, Resolver resolver, ClassMetaData meta)
    {
    	_factory = factory;
        _resolver = resolver;
        _meta = meta;
        // The candidate class is seeded here, so it is reported as an access path even when no
        // field is traversed.
        _accessPathMetaDatas.add (_meta);
    }


    /**
     * Parses the given filter and ordering.
     *
     * @param filter the filter expression to parse
     * @param ordering the ordering fields to parse
     * @return the expression modelling the given filter and ordering
     */
    public Expression parseFilter(String filter, String[] ordering) {
    	// Stored first so that any error raised later can quote the filter. Errors in ordering
    	// strings during the same call also quote this filter text.
    	_filter = filter;
    	
        // parse compiled filter
        Node compFilter = null;
        // A null filter skips parsing and later yields the factory's empty expression.
        if (filter != null)
            compFilter = parse(filter);

        // parse compiled ordering
        Node[] compOrdering = null;
        // Every string is parsed into a tree before anything is evaluated. A syntax error in an
        // ordering string is therefore thrown before the filter is evaluated.
        if (ordering != null) {
            compOrdering = new Node[ordering.length];
            for (int i = 0; i < ordering.length; i++)
                compOrdering[i] = parse(ordering[i]);
        }

        // evaluate filter expression
        Expression exp = null;
        // A JDOException passes through unchanged, since it already carries a formatted message.
        // Any other exception is wrapped as a bad-filter user error. One example is a
        // ClassCastException from a node that is neither a value nor a condition.
        try {
            if (compFilter == null)
                exp = _factory.emptyExpression();
            else
                exp = getExpression(compFilter);
        } catch (JDOException je) {
            throw je;
        } catch (Exception e) {
    		throw newQueryParseException(TYPE_USER, "bad-filter", e);
        }

        // evaluate ordering expression
        try {
            // The ordering is layered on top of the filter expression, so the one returned
            // expression carries both.
            return addOrdering(exp, compOrdering);
        } catch (JDOException je) {
        	throw je;
        } catch (Exception e) {
    		throw newQueryParseException(TYPE_USER, "bad-ordering", e);
        }
    }

    /**
     * Parses each result string and evaluates it as a value, wrapping a bare variable into a path.
     * _result is raised only around this loop so scan can flag aggregates, and the finally block
     * lowers it even on error. Null or empty input returns an empty array without touching the
     * flag. A failure that is not a JDOException is reported with all the result strings joined by
     * commas.
     */
    public Value[] parseResult(String[] results) {
        if (results == null || results.length == 0)
            return new Value[0];

        Value[] vals = new Value[results.length];
        _result = true;
        try {
            for (int i = 0; i < results.length; i++)
                vals[i] = getValue(parse(results[i]), VAR_PATH);
            return vals;
        } catch (JDOException je) {
        	throw je;
        } catch (Exception e) {
            throw newQueryParseException(TYPE_USER, "bad-result",
                Strings.join(results, ", "), e);
        } finally {
        	_result = false;	
        }
    }

    /**
     * Returns a new array of the collected metadata. Its order follows the HashSet and is not
     * defined.
     */
    public ClassMetaData[] getAccessPathMetaDatas() {
        return (ClassMetaData[]) _accessPathMetaDatas.toArray
            (new ClassMetaData[_accessPathMetaDatas.size()]);
    }

    /**
     * True once an aggregate function has appeared in a result string since the last reset. Filter
     * parsing never sets it.
     */
    public boolean isAggregate() {
        return _aggregate;
    }

    /**
     * Clears the per-query caches, bindings and flags so the parser can serve another query
     * against the same candidate class.
     */
    public void reset() {
        _seenParams = null;
        _seenVars = null;
        _boundVars = null;
        _accessPathMetaDatas.clear();
        _accessPathMetaDatas.add(_meta);
        _aggregate = false;
    	_result = false;
    }

    /**
     * Parse the given expression into a compiled node.
     *
     * @param filter the expression to parse
     * @return the parsed expression
     */
    private Node parse(String filter) {
        // Configures the tokenizer. '/', '%', '$' and '.' become single-character tokens, single
        // quotes delimit character literals, and '_' and ':' may appear inside words, so
        // "ext:name" arrives as one word.
        BigTokenizer st = new BigTokenizer(new StringReader(filter));
        st.ordinaryChar('/');
        st.ordinaryChar('%');
        st.ordinaryChar('$');
        st.ordinaryChar('.');
        st.quoteChar('\'');
        st.wordChars('_', '_');
        st.wordChars(':', ':');
        // termStack holds operators and operands waiting to be reduced, and nodeStack holds
        // finished subtrees. A leaf moves from the first stack to the second only when it is
        // reduced.
        Stack termStack = new Stack();
        Stack nodeStack = new Stack();

        // prime stack with end node
        Node endNode = new Node();
        endNode.type = END;
        termStack.push(endNode);

        // parse using operator precedence algorithm
        try {
            Node top = endNode;
            Node next = scan(st);
            // A token is shifted while the stack top binds no tighter than it; otherwise the top
            // is reduced. For "a + b * c": a and + are shifted, then b. When * arrives (input 12),
            // b (stack 18) reduces, then + (stack 11 <= 12) lets * be shifted, followed by c. At
            // END, c, * and + reduce in turn, giving a + (b * c).
            for (; top.type != END || next.type != END; 
                top = (Node) termStack.peek()) { 
                if (stackPrecedence(top.type) <= inputPrecedence(next.type)) {
                    termStack.push(next);
                    next = scan(st);
                    continue;
                }
    
                // reduction step
                Node popped;
                do {
                    // pop the right type of node from the stack
                    popped = (Node) termStack.pop();
                    switch (popped.type) {
                        case NUMBER:
                        case ID:
                        case STRING:
                        case NULL:
                        case BOOLEAN:
                        case THIS:
                        case VARIABLE:
                        case PARAMETER:
                        case CHARACTER:
                            // leaf - just move value onto node stack
                            nodeStack.push(popped);
                            break;
                        case TIMES:
                        case DIVIDE_BY:
                        case ADD:
                        case SUBTRACT:
                        case MOD:
                        case GREATER:
                        case LESS:
                        case GREATER_EQUAL:
                        case LESS_EQUAL:
                        case EQUAL_EQUAL:
                        case NOT_EQUAL:
                        case LOGICAL_AND:
                        case CONDITIONAL_AND:
                        case LOGICAL_OR:
                        case CONDITIONAL_OR:
                            // binary node
                            popped.right = (Node) nodeStack.pop();
                            popped.left = (Node) nodeStack.pop();
                            nodeStack.push(popped);
                            break;
                        case BITWISE_INVERT:
                            // '~' is tokenized and given a precedence only so it can be rejected
                            // here, as an unsupported option, when it is reduced.
                            throw newQueryParseException(TYPE_UNSUPPORTED_OPTION, "bitwise-invert");
                        case CONTAINS:
                            // check if var
                            popped.right = (Node) nodeStack.pop();
                            if (popped.right.type == VARIABLE)
                                popped.type = CONTAINS_VAR;

                            popped.left = (Node) nodeStack.pop();
                            nodeStack.push(popped);
                            termStack.pop(); // left paren

                            break;
                        case NOT:
                        case CAST:
                            // unary node
                            popped.left = (Node) nodeStack.pop();
                            nodeStack.push(popped);
                            break;
                        case IS_EMPTY:
                            // isEmpty takes only a target. As with contains, the extra pop removes
                            // the DOT beneath it.
                            popped.left = (Node) nodeStack.pop();
                            nodeStack.push(popped);
                            termStack.pop(); // left paren
                            break;
                        case CONTAINS_KEY:
                            // check if var
                            popped.right = (Node) nodeStack.pop();
                            if (popped.right.type == VARIABLE)
                                popped.type = CONTAINS_KEY_VAR;

                            popped.left = (Node) nodeStack.pop();
                            nodeStack.push(popped);
                            termStack.pop(); // left paren

                            break;
                        case CONTAINS_VALUE:
                            // check if var
                            popped.right = (Node) nodeStack.pop();
                            if (popped.right.type == VARIABLE)
                                popped.type = CONTAINS_VALUE_VAR;

                            popped.left = (Node) nodeStack.pop();
                            nodeStack.push(popped);
                            termStack.pop(); // left paren

                            break;
                        case DOT:
                            // reorder and put back
                            Node n2 = (Node) nodeStack.pop();
                            Node n1 = (Node) nodeStack.pop();
                            if (n1.type == THIS && n2.type != EXP_EXTENSION && 
                                n2.type != VAL_EXTENSION && n2.type != AGGREGATE) { // "this."
                                n2.type = ID;
                                nodeStack.push(n2);
                            } else {
                                popped.left = n1;
                                popped.right = n2;
                                nodeStack.push(popped);
                            }
                            break;
                        case EXP_EXTENSION:
                        case VAL_EXTENSION:
                            // The listener found by scan decides whether an argument and a target
                            // were parsed. The argument is popped first because it was reduced
                            // last.
                            FilterListener listener = 
                                (FilterListener) popped.value;

                            // check to see if arg expected
                            if (listener.expectsArgument())
                                popped.right = (Node) nodeStack.pop();

                            // check to see if target expected
                            if (listener.expectsTarget()) {
                                // A target means the call was written as "target.name(...)", so
                                // the entry popped from termStack is that DOT.
                                popped.left = (Node) nodeStack.pop();
                                termStack.pop(); // left paren
                            }

                            nodeStack.push(popped);
                            break;
                        case AGGREGATE:
                            // An aggregate gets at most an argument here, and nothing is popped
                            // from termStack for it.
                            AggregateListener agg = 
                                (AggregateListener) popped.value;

                            // check to see if arg expected
                            if (agg.expectsArgument())
                                popped.right = (Node) nodeStack.pop();
                            nodeStack.push(popped);
                            break;
                        // Parentheses reach this branch and are dropped. Their only role was to
                        // steer the shift and reduce decisions.
                        default:
                            break;
                    }

                    // keep reducing while the stack top binds at least as
                    // tightly as the node just reduced
                    top = (Node) termStack.peek();
                } while (stackPrecedence(top.type) >= 
                    inputPrecedence(popped.type));
            }
        } catch (JDOException je) {
            throw je;
        } catch (Exception e) {
    		throw newQueryParseException(TYPE_USER, "bad-filter", e);
        }
        
        // pop completed node from stack
        return (Node) nodeStack.pop();
    }

    /**
     * Scan the next token from the tokenizer.
     */
    private Node scan(BigTokenizer st) throws IOException {
        // read next token
        int token;
        // Words buffered by a cast probe are served before the tokenizer is read again. A "."
        // entry stands for the dot token, and any other entry is handed back as a word through
        // st.sval.
        if (_nextWords == null || _nextWords.isEmpty()) {
            token = st.nextToken();
        } else {
            // we rearranged tokens on lookahead... bring them back
            String s = (String) _nextWords.removeFirst();
            if (".".equals(s))
                token = '.';
            else {
                st.sval = s;
                token = TT_WORD;
            }
        }
        // A new node's type is END. Several branches below leave it that way to mean "no match
        // yet".
        Node result = new Node();

        switch (token) {
            case TT_EOF:
                result.type = END;
                break;
            case '.':
                result.type = DOT;
                break;
            case TT_NUMBER:
                result.type = NUMBER;
                result.value = st.bdval;
                break;
            case '*':
                result.type = TIMES;
                break;
            case '/':
                result.type = DIVIDE_BY;
                break;
            case '%':
                result.type = MOD;
                break;
            case '+':
                result.type = ADD;
                // A second '+' makes an increment operator, which is refused. Otherwise the peeked
                // token is pushed back for the next scan.
                token = st.nextToken();
                if (token == '+')   // ++
                    throw newQueryParseException(TYPE_USER, "assign-ops");
                st.pushBack();
                break;
            case '-':
                result.type = SUBTRACT;
                break;
            // '<', '>', '!', '&' and '|' each peek one token to tell the two-character form apart,
            // and push it back when it does not complete one.
            case '<':
                token = st.nextToken();
                if (token == '=')   // <=
                    result.type = LESS_EQUAL;
                else {
                    st.pushBack();
                    result.type = LESS;
                }
                break;
            case '>':
                token = st.nextToken();
                if (token == '=')   // >=
                    result.type = GREATER_EQUAL;
                else {
                    st.pushBack();
                    result.type = GREATER;
                }
                break;
            case '!':
                token = st.nextToken();
                if (token == '=')   // !=
                    result.type = NOT_EQUAL;
                else {
                    st.pushBack();
                    result.type = NOT;
                }
                break;
            case '=':
                token = st.nextToken();
                // A lone '=' is an assignment and is refused; only "==" forms a comparison.
                if (token != '=')
                    throw newQueryParseException(TYPE_USER, "assign-ops");
                result.type = EQUAL_EQUAL;
                break;
            case '&':
                token = st.nextToken();
                if (token == '&')   // &&
                    result.type = CONDITIONAL_AND;
                else {
                    st.pushBack();
                    result.type = LOGICAL_AND;
                }
                break;
            case '~':
                result.type = BITWISE_INVERT;
                break;
            case '|':
                token = st.nextToken();
                if (token == '|')   // ||
                    result.type = CONDITIONAL_OR;
                else {
                    st.pushBack();
                    result.type = LOGICAL_OR;
                }
                break;
            case '"':
                result.type = STRING;
                result.value = st.sval;
                break;
            case '\'':
                result.type = CHARACTER;
                // Only the first character of the quoted text is kept. Empty quotes make charAt
                // throw, and parse wraps that as a bad-filter error.
                result.value = new Character(st.sval.charAt(0));
                break;
            case '(':
                // check for type cast
                token = st.nextToken();
                // An empty argument list is accepted only right after a token that set _noArgsOK.
                // For example, "foo()" with no listener named foo fails here with the methods
                // error.
                if (token == ')' && !_noArgsOK)
                    throw newQueryParseException(TYPE_USER, "methods");

                // A word right after '(' that is neither a variable nor a parameter may start a
                // cast. scan reads ahead through words and dots, buffering each one and joining
                // them into a dotted name. For "(java.util.Date) d" the buffer gets java, ., util,
                // ., Date; at ')' the name resolves to a class and the buffer is trimmed back.
                if (token == TT_WORD && 
                    !_resolver.isVariable(st.sval) 
					&& !_resolver.isParameter(st.sval)) {
					// type cast guess!
                    if (_nextWords == null)
                        _nextWords = new LinkedList();
                    // Marks where this probe's words begin, so a confirmed cast discards only
                    // those words.
                    int size = _nextWords.size();
                    _nextWords.add(st.sval);
                    StringBuffer buf = new StringBuffer();
                    buf.append(st.sval);
                    while (true) {
                        token = st.nextToken();
                        String id = buf.toString();

						if (token == ')') {
						    
							// Resolve a Class for the id of the type cast
							// However, don't resolve a Class for the id if
							// the ID refers to "this".
							Class castTo; 
							if ("this".equals(id) == false &&
								(castTo = _resolver.classForName(id)) != null) {
                                // type cast; the buffered words are consumed
                                result.type = CAST;
                                result.value = castTo;
                                while (_nextWords.size() > size)
                                    _nextWords.removeLast();
                                break;
                            }
                            else {
								// not a known class; the buffered words are
								// replayed as a parenthesized expression
	                            st.pushBack();
	                            result.type = LEFT_PAREN;
								break;
							}
						}
                        else if (token == '.') {
                            _nextWords.add(".");
                            buf.append(".");
                        } else if (token == TT_WORD) {
                            _nextWords.add(st.sval);
                            buf.append(st.sval);
                        } else {
                            // not type cast; the buffered words are
                            // replayed and this is a normal (
                            st.pushBack();
                            result.type = LEFT_PAREN;
                            break;
                        }
                    }
                } else {
                    // Any other token after '(' is pushed back so the next scan reads it again.
                    st.pushBack();
                    result.type = LEFT_PAREN;
                }
                break;
            case ')':
                result.type = RIGHT_PAREN;
                break;
            case TT_WORD:
                // check for reserved words
                if ("null".equals(st.sval)) {
                    result.type = NULL;
                } else if ("this".equals(st.sval)) {
                    result.type = THIS;
                // check for boolean 
                } else if ("true".equals(st.sval)) {
                    result.type = BOOLEAN;
                    result.value = Boolean.TRUE;
                } else if ("false".equals(st.sval)) {
                    result.type = BOOLEAN;
                    result.value = Boolean.FALSE;
                } else {
					// A word counts as a method name only when the very next token is '('. The
					// peeked token is pushed back either way.
					String id = st.sval;

					// check for method
					token = st.nextToken();
					boolean method = token == '(';
					st.pushBack();
					if (method) {
						// An "ext:" prefix marks a custom function. The prefix is stripped, and
						// the name can no longer match contains or isEmpty. If neither listener
						// lookup resolves it, the name is an error instead of falling back to a
						// field.
						boolean custom = id.startsWith("ext:");
						if (custom)
						    id = id.substring(4);
						
					    // The tests run in order. Aggregate listeners therefore win over filter
					    // listeners of the same name, and containsKey and containsValue match with
					    // or without the prefix. Each listener lookup assigns value as a side
					    // effect, so a failed lookup leaves value null and type END.
					    if (!custom && id.equals("contains"))
	                        result.type = CONTAINS;
						else if (!custom && id.equals("isEmpty"))
	                        result.type = IS_EMPTY;
	                    else if (id.equals("containsKey"))
	                        result.type = CONTAINS_KEY;
	                    else if (id.equals("containsValue"))
	                        result.type = CONTAINS_VALUE;
	                    else if ((result.value = _resolver.getAggregateListener
	                        (id)) != null) {
	                        result.type = AGGREGATE;
	
	                        // check if aggregate function
	                        if (_result)
	                            _aggregate = true;
	                    } else if ((result.value = _resolver.getFilterListener
	                        (id)) != null) {
	                        FilterListener filt = 
	                            (FilterListener) result.value;
	                        if (filt.isExpression())
	                            result.type = EXP_EXTENSION;
	                        else // assume is value
	                            result.type = VAL_EXTENSION;
	                    } else if (custom) {
	                        throw newQueryParseException(TYPE_USER, "invalid-custom", id);
	                    }
					} 
					
					// type is still END here for every plain word and for any unrecognized name
					// before '('. The name is tried as a parameter, then a variable, then a field,
					// so a parameter hides a variable or field of the same name.
					if (result.type == END) {
	                    // parameter, variable or field
	                    if (_resolver.isParameter(id))
	                        result.type = PARAMETER;
	                    else if (_resolver.isVariable(id))
	                        result.type = VARIABLE;
	                    else {
	                        // reject assignment and object creation operators
	                        if (id.endsWith("--")) 
	                            throw newQueryParseException(TYPE_USER, "assign-ops");
	                        else if (id.equals("new"))
	                            throw newQueryParseException(TYPE_USER, "new-op");
	                        result.type = ID;
	                    }
	                    result.value = id;
					}
                }
                break;
            default:
                // Any other character, such as '$', is reported with that character in the
                // message.
                throw newQueryParseException(TYPE_USER, "token?",
                    new Character((char) token));
        }

        // some functions allow invocation without argument lists
        _noArgsOK = result.type == EXP_EXTENSION 
            || result.type == VAL_EXTENSION
            || result.type == AGGREGATE
            || result.type == IS_EMPTY;
        return result;
    }

    /**
     * Evaluate a node.
     *
     * @return either an Expression or a Value
     */
    private Object eval(Node node) {
        // Dispatches on node type and recurses through getValue and getExpression, which call back
        // into eval. Each operator evaluates its left operand before its right, so the factory
        // builds the tree bottom-up.
        Value val1 = null, val2 = null;
        Path path;
        Expression exp1, exp2;
        switch (node.type) {
            case NUMBER:
            case STRING:
            case BOOLEAN:
            case CHARACTER:
                return _factory.newConstant(node.value);
            case ID:
                // build path with the single element
                path = _factory.newPath();
                path.setMetaData(_meta);
                traversePath(path, (String) node.value);
                return path;
            case EXP_EXTENSION:
                FilterListener listener = (FilterListener) node.value;
                // Target and argument are evaluated only when the listener declares them, matching
                // what parse attached; otherwise the factory receives null. A variable operand is
                // passed on as a path rooted at it.
                if (listener.expectsTarget())
                    val1 = getValue(node.left, VAR_PATH);
                if (listener.expectsArgument())
                    val2 = getValue(node.right, VAR_PATH);
                return _factory.extensionExpression(listener, val1, val2);
            case VAL_EXTENSION:
                listener = (FilterListener) node.value;
                if (listener.expectsTarget())
                    val1 = getValue(node.left, VAR_PATH);
                if (listener.expectsArgument())
                    val2 = getValue(node.right, VAR_PATH);
                return _factory.newExtension(listener, val1, val2);
            case AGGREGATE:
                AggregateListener agg = (AggregateListener) node.value;
                if (agg.expectsArgument())
                    val1 = getValue(node.right, VAR_PATH);
                return _factory.newAggregate(agg, val1);
            case TIMES:
                // Arithmetic and ordering comparisons refuse a bare variable with an
                // unexpected-var error. The variable has to be reached through a path or bound by
                // a contains call.
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.multiply(val1, val2);
            case DIVIDE_BY:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.divide(val1, val2);
            case ADD:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.add(val1, val2);
            case SUBTRACT:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.subtract(val1, val2);
            case MOD:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.mod(val1, val2);
            case GREATER:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.greaterThan(val1, val2);
            case LESS:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.lessThan(val1, val2);
            case GREATER_EQUAL:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.greaterThanEqual(val1, val2);
            case LESS_EQUAL:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.lessThanEqual(val1, val2);
            case EQUAL_EQUAL:
                // getValue casts eval's result to Value, so a condition such as "a > b" raises
                // ClassCastException, which marks that side as a condition. Compared with a true
                // literal, the condition itself is returned; with a false literal, its negation.
                // Any other pairing rethrows. The test is by identity, which holds because scan
                // stores Boolean.TRUE and Boolean.FALSE themselves. For "(a > b) == false" the
                // result is not(a > b).
                try {
                    val1 = getValue(node.left, VAR_PATH);
                } catch (ClassCastException cce) {
                    // not a value; assume filter
                    exp1 = getExpression(node.left);
                    if (node.right.value == Boolean.TRUE)
                        return exp1;
                    else if (node.right.value == Boolean.FALSE)
                        return _factory.not(exp1);
                    throw cce;
                }
                // This is the mirror case: the left side was a value, so the left literal decides.
                // "true == (a > b)" yields a > b.
                try {
                    val2 = getValue(node.right, VAR_PATH);
                } catch (ClassCastException cce) {
                    // not a value; assume filter
                    exp1 = getExpression(node.right);
                    if (node.left.value == Boolean.TRUE)
                        return exp1;
                    else if (node.left.value == Boolean.FALSE)
                        return _factory.not(exp1);
                    throw cce;
                }
                return _factory.equal(val1, val2);
            case NOT_EQUAL:
                // Same handling with the outcomes swapped: "!= true" negates the condition and "!=
                // false" keeps it.
                try {
                    val1 = getValue(node.left, VAR_PATH);
                } catch (ClassCastException cce) {
                    // not a value; assume filter
                    exp1 = getExpression(node.left);
                    if (node.right.value == Boolean.TRUE)
                        return _factory.not(exp1);
                    else if (node.right.value == Boolean.FALSE)
                        return exp1;
                    throw cce;
                }
                try {
                    val2 = getValue(node.right, VAR_PATH);
                } catch (ClassCastException cce) {
                    // not a value; assume filter
                    exp1 = getExpression(node.right);
                    if (node.left.value == Boolean.TRUE)
                        return _factory.not(exp1);
                    else if (node.left.value == Boolean.FALSE)
                        return exp1;
                    throw cce;
                }
                return _factory.notEqual(val1, val2);
            // The single and double forms of and and or produce the same factory call. A side that
            // is a value is turned into a "== true" test by getExpression.
            case LOGICAL_AND:
            case CONDITIONAL_AND:
                exp1 = getExpression(node.left);
                exp2 = getExpression(node.right);
                return _factory.and(exp1, exp2);
            case LOGICAL_OR:
            case CONDITIONAL_OR:
                exp1 = getExpression(node.left);
                exp2 = getExpression(node.right);
                return _factory.or(exp1, exp2);
            case NOT:
                return _factory.not(getExpression(node.left));
            case NULL:
                return _factory.getNull();
            case IS_EMPTY:
                val1 = getValue(node.left, VAR_ERROR);
                return _factory.isEmpty(val1);
            case CONTAINS:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.contains(val1, val2);
            // The first contains on a variable binds it to the collection through bindVariable and
            // records the binding. A later contains on the same name gets the cached Value back,
            // finds it bound, and becomes an ordinary contains against a path rooted at the
            // variable. A variable first seen here is created bound.
            case CONTAINS_VAR:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getVariable((String) node.right.value, true);
                if (isBound(val2))
                    return _factory.contains(val1, 
                        getValue(node.right, VAR_PATH));
                bind(val2);
                return _factory.bindVariable(val2, val1);
            case CONTAINS_KEY:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.containsKey(val1, val2);
            // Same binding rule as contains, for map keys.
            case CONTAINS_KEY_VAR:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getVariable((String) node.right.value, true);
                if (isBound(val2))
                    return _factory.containsKey(val1, 
                        getValue(node.right, VAR_PATH));
                bind(val2);
                return _factory.bindKeyVariable(val2, val1);
            case CONTAINS_VALUE:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getValue(node.right, VAR_ERROR);
                return _factory.containsValue(val1, val2);
            // Same binding rule as contains, for map values.
            case CONTAINS_VALUE_VAR:
                val1 = getValue(node.left, VAR_ERROR);
                val2 = getVariable((String) node.right.value, true);
                if (isBound(val2))
                    return _factory.containsValue(val1, 
                        getValue(node.right, VAR_PATH));
                bind(val2);
                return _factory.bindValueVariable(val2, val1);
            case CAST:
                // the value being cast is taken as is, variables included
                val1 = getValue(node.left, VAR_OK);
                val1 = _factory.cast(val1, (Class) node.value);
                // The lookup passes false and its result is checked for null. A cast to a type
                // without metadata leaves the value's metadata unchanged. A type with metadata is
                // recorded as an access path and becomes the value's metadata for later path
                // steps.
                ClassMetaData meta = _meta.getRepository().getMetaData(
                    (Class) node.value, _meta.getPMClassLoader(), false);
                if (meta != null) {
                    _accessPathMetaDatas.add(meta);
                    val1.setMetaData(meta);
                }
                return val1;
            case PARAMETER:
                return getParameter((String) node.value);
            case VARIABLE:
                return getVariable((String) node.value, false);
			case DOT:
			    // handle field access
			    val1 = getValue(node.left, VAR_OK);
			    if (val1 instanceof Path) {
			        path = (Path) val1;
			    } else {
			        // a dot can operate on a parameter, result of
			        // a cast expression, or the result of invoking
			        // a filter listener method
			        // in this case the field access will be applied
			        // to a new path whose root object is the evaluated
			        // left node
			        path = _factory.newPath(val1);
			        path.setMetaData(val1.getMetaData());
			    }
			    // The right node is the field name, and it becomes one step on the path. The tree
			    // for "a.b.c" is DOT(DOT(a, b), c), so the inner call returns the path a.b and
			    // this step extends that same path with c.
			    traversePath(path, (String) node.right.value);
			    return path;
            case THIS:
                // The candidate instance gets the candidate metadata, so "this" can start a path.
                val1 = _factory.getThis();
                val1.setMetaData(_meta);
                return val1;
            default:
                // Reached only for node types that cannot be evaluated here, such as END, and
                // reported as a fatal error.
                throw newQueryParseException(TYPE_FATAL, "bad-tree");
        }
    }

    /**
     * Return the node as a value.
     */
    private Value getValue(Node node, int handleVar) {
        // The cast fails with ClassCastException when the node evaluates to an Expression; the
        // equality cases catch it to detect conditions. A variable in VAR_OK mode comes back
        // unchanged.
        Value val = (Value) eval(node);
        if (val.isVariable()) {
            if (handleVar == VAR_PATH) {
                Path path = _factory.newPath(val);
                path.setMetaData(val.getMetaData());
                return path;
            } else if (handleVar == VAR_ERROR)
                    throw newQueryParseException(TYPE_USER, "unexpected-var", 
                        node.value);
        }
        return val;
    }

    /**
     * Return the node as an expression.
     */
    private Expression getExpression(Node node) {
        Object exp = eval(node);
        // A value in a place that needs a condition is compared with a true constant. A boolean
        // field "active" in "active && x > 1" becomes "active == true".
        if (exp instanceof Value)
            return _factory.equal((Value) exp, _factory.newConstant(Boolean.TRUE));
        return (Expression) exp;
    }

    /**
     * Add the given ordering values to the given expression.
     *
     * @param exp the original expression
     * @param nodes the ordering nodes; may be null
     * @return the expression with the order values in it
     */
    private Expression addOrdering(Expression exp, Node[] nodes) {
        // Each ordering node must evaluate to a value other than a bare variable. The sort
        // direction comes from the resolver by position, so ordering[0] uses getSortDirection(0).
        // Each call wraps the expression built so far.
        if (nodes == null)
            return exp;
        Value value;
        for (int i = 0; i < nodes.length; i++) {
            value = getValue(nodes[i], VAR_ERROR);
            exp = _factory.orderBy(exp, value, _resolver.getSortDirection(i));
        }

        return exp;
    }

    /**
     * Adds one field step to path, resolving the name against the path's current metadata. A path
     * over a type without metadata fails with path-no-meta. When the field's declared type has
     * metadata, that metadata is set on the path for the next step and recorded, before path.get
     * adds the field. Otherwise the path keeps its current metadata.
     */
    private void traversePath(Path path, String field) {
        ClassMetaData meta = path.getMetaData();
        if (meta == null)
            throw newQueryParseException(TYPE_USER, "path-no-meta", field);

        // determine field 
        FieldMetaData fmd = meta.getField(field);
        if (fmd == null)
            throw newQueryParseException(TYPE_USER, "no-field", new Object[] 
                { meta, field });

        meta = fmd.getDeclaredTypeMetaData();
        if (meta != null) {
            _accessPathMetaDatas.add(meta);
            path.setMetaData(meta);
        }
        path.get(fmd);
    }

    /**
     * Returns the cached Value for a name seen before, whatever bind is, so the first use fixes
     * whether a variable is bound or unbound. A new variable needs a class from the resolver; its
     * metadata is looked up with true and always added to the access-path set.
     */
    private Value getVariable(String id, boolean bind) {
        if (_seenVars != null && _seenVars.containsKey(id))
            return (Value) _seenVars.get(id);

        // get declared var type and metadata
        Class type = _resolver.getVariableClass(id);
        if (type == null)
            throw newQueryParseException(TYPE_USER, "no-var", id);
        ClassMetaData meta = _meta.getRepository().getMetaData(type, 
            _meta.getPMClassLoader(), true);
        _accessPathMetaDatas.add(meta);

        Value variable;
        if (bind)
            variable = _factory.newBoundVariable(id, type);
        else
            variable = _factory.newUnboundVariable(id, type);
        variable.setMetaData(meta);

        // cache it
        if (_seenVars == null)
            _seenVars = new HashMap();
        _seenVars.put(id, variable);
        return variable;
    }

    /**
     * Bound state is tracked by Value identity. This works because getVariable hands out one
     * cached object per name.
     */
    private void bind(Value var) {
        if (_boundVars == null)
            _boundVars = new HashSet();
        _boundVars.add(var);
    }

    private boolean isBound(Value var) {
        return _boundVars != null && _boundVars.contains(var);
    }

    /**
     * Parameters are cached per name like variables. The metadata lookup passes false and may
     * return null. In that case the parameter gets null metadata and is not recorded, so a dot on
     * it fails in traversePath with path-no-meta.
     */
    private Value getParameter(String id) {
        if (_seenParams != null && _seenParams.containsKey(id))
            return (Value) _seenParams.get(id);

        // get declared param type and metadata
        Class type = _resolver.getParameterClass(id);
        if (type == null)
            throw newQueryParseException(TYPE_USER, "no-param", id);
        ClassMetaData meta = _meta.getRepository().getMetaData(type, 
            _meta.getPMClassLoader(), false);
        if (meta != null)
            _accessPathMetaDatas.add(meta);

        // create proxy param
        Value param = _factory.newParameter(id, type);
        param.setMetaData(meta);

        // cache it
        if (_seenParams == null)
            _seenParams = new HashMap();
        _seenParams.put(id, param);
        return param;
    }

    /**
     * Return the precedence of the given token on the stack.
     */
    private static int stackPrecedence(int token) {
        // Precedence of an entry already on termStack, compared with inputPrecedence of the
        // incoming token: shift when stack <= input, reduce otherwise. Binary operators rank one
        // higher on the stack than on input, so equal operators reduce first and group to the
        // left. In "a - b - c" the first minus is reduced before the second is shifted.
        switch (token) {
            case LEFT_PAREN:
                return 0;
            // CAST's stack value equals DOT's input value, so a following dot is shifted instead
            // of reducing the cast. "(Foo) a.b" therefore casts the whole path a.b.
            case CAST:
                return 15;
            case BITWISE_INVERT:
                return 1;
            case TIMES:
            case DIVIDE_BY:
            case MOD:
                return 13;
            case ADD:
            case SUBTRACT:
                return 11;
            case LESS_EQUAL:
            case LESS:
            case GREATER_EQUAL:
            case GREATER:
                return 9;
            case EQUAL_EQUAL:
            case NOT_EQUAL:
                return 7;
            // Unary and method tokens rank above every binary operator on the stack, so "!a == b"
            // reduces to (!a) == b. Their input value 16 matches DOT's stack value, so
            // "a.contains" shifts the method over the dot.
            case NOT:
            case IS_EMPTY:
            case CONTAINS:
            case CONTAINS_KEY:
            case CONTAINS_VALUE:
            case CONTAINS_VAR:
            case CONTAINS_KEY_VAR:
            case CONTAINS_VALUE_VAR:
            case EXP_EXTENSION:
                return 13;
            case LOGICAL_AND:
            case CONDITIONAL_AND:
                return 4;
            case LOGICAL_OR:
            case CONDITIONAL_OR:
                return 3;
            case VAL_EXTENSION:
            case AGGREGATE:
                // This is above DOT's input value of 15. A dot after a value function's argument
                // list reduces the call first, and the dot then applies to its result.
                return 17;
            case NULL:
            case BOOLEAN:
            case CHARACTER:
            case NUMBER:
            case THIS:
            case ID:
            case PARAMETER:
            case VARIABLE:
            case STRING:
                // Leaves rank highest on the stack, so they move to nodeStack as soon as an
                // operator, ')' or END follows.
                return 18;
            case DOT:
                return 16;
            case RIGHT_PAREN:
                return 18;
            case END:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Return the precedence of the given token on input.
     */
    private static int inputPrecedence(int token) {
        switch (token) {
            // '(' has the highest input value, so it is always shifted, and stack value 0, so
            // everything after it piles on top. Then ')' arrives with input 0, reduces down to the
            // '(' and pops it in the same pass.
            case LEFT_PAREN:
                return 18;
            case CAST:
                return 14;
            case BITWISE_INVERT:
                return 1;
            case TIMES:
            case DIVIDE_BY:
            case MOD:
                return 12;
            case ADD:
            case SUBTRACT:
                return 10;
            case LESS_EQUAL:
            case LESS:
            case GREATER_EQUAL:
            case GREATER:
                return 8;
            case EQUAL_EQUAL:
            case NOT_EQUAL:
                return 6;
            case NOT:
            case CONTAINS:
            case CONTAINS_KEY:
            case CONTAINS_VALUE:
            case CONTAINS_VAR:
            case CONTAINS_KEY_VAR:
            case CONTAINS_VALUE_VAR:
            case IS_EMPTY:
            case EXP_EXTENSION:
                return 16;
            case LOGICAL_AND:
            case CONDITIONAL_AND:
                return 5;
            case LOGICAL_OR:
            case CONDITIONAL_OR:
                // The input value of or is below the stack value of and. So "a && b || c" reduces
                // the and first, while "a || b && c" shifts the and and yields a || (b && c).
                return 2;
            case VAL_EXTENSION:
            case AGGREGATE:
            case NULL:
            case BOOLEAN:
            case CHARACTER:
            case NUMBER:
            case THIS:
            case ID:
            case PARAMETER:
            case VARIABLE:
            case STRING:
                return 16;
            case DOT:
                return 15;
            case RIGHT_PAREN:
                return 0;
            case END:
                return 0;
            default:
                return -1;
        }
    }
    
    /**
     * These overloads only normalize arguments for the last one. That method throws in every
     * branch, so the throw statements at call sites never receive a returned value.
     */
    private JDOException newQueryParseException(int e, String token) {
        return newQueryParseException(e, token, new Object[0], (Exception)null);
    }
    private JDOException newQueryParseException(int e, String token, Object arg) {
        return newQueryParseException(e, token, new Object[] { arg }, (Exception)null);
    }
    private JDOException newQueryParseException(int e, String token, Object[] args) {
        return newQueryParseException(e, token, args, (Exception)null);
    }
    private JDOException newQueryParseException(int e, String token, Exception nest) {
        return newQueryParseException(e, token, new Object[0], nest);
    }
    private JDOException newQueryParseException(int e, String token, Object arg, Exception nest) {
        return newQueryParseException(e, token, new Object[] { arg }, nest);
    }
    
    /**
     * Localizes token with args, then wraps that text in the parse-error message together with the
     * current _filter. e picks the exception class, and unknown codes fall through to
     * UserException.
     */
    private JDOException newQueryParseException(int e, String token, Object[] args, Exception nest) {
        if (args == null) args = new Object[0];
        String msg = _loc.get("parse-error", _loc.get(token, args), _filter);
        switch (e) {
            case TYPE_FATAL: 
                if (nest != null) 
                    throw new FatalException(msg, nest);
                else 
                    throw new FatalException(msg);
            case TYPE_UNSUPPORTED_OPTION: 
                if (nest != null)
                    throw new UnsupportedOptionException(msg, nest);
                else
                    throw new UnsupportedOptionException(msg);
            case TYPE_USER: // fall through
            default:
                if (nest != null)
                    throw new UserException(msg, nest);
                else
                    throw new UserException(msg);
        }
    }

	/**
	 * Codes for the exception class. TYPE_FATAL is raised for bad-tree and TYPE_UNSUPPORTED_OPTION
	 * for the '~' operator.
	 */
	private static final int TYPE_USER = 0; 
	private static final int TYPE_FATAL = 1;
	private static final int TYPE_UNSUPPORTED_OPTION = 2;

    /**
     * Node class.
     */
    private static class Node implements Serializable {
        /**
         * type defaults to END, which scan treats as "not yet classified". value holds the
         * literal, name, class or listener, depending on type. left and right are filled only
         * during reduction.
         */
        public int type = END;
        public Object value = null;
        public Node left = null;
        public Node right = null;

        /**
         * Renders the subtree as indented XML-like text, taking tag names from TYPE_LOOKUP.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            toString(buf, 0);
            return buf.toString();
        }

        /**
         * Children are written two levels deeper, inside left and right wrappers one level deeper
         * than the node.
         */
        private void toString(StringBuffer buf, int tabs) {
            appendTabs(buf, tabs);
            buf.append("<node type=\"").append(TYPE_LOOKUP[type]).append
                ("\">\n");

            appendTabs(buf, tabs + 1);
            buf.append("<value>").append(value).append("</value>\n");
            if (left != null) {
                appendTabs(buf, tabs + 1);
                buf.append("<left>\n");
                left.toString(buf, tabs + 2);
                appendTabs(buf, tabs + 1);
                buf.append("</left>\n");
            }
            if (right != null) {
                appendTabs(buf, tabs + 1);
                buf.append("<right>\n");
                right.toString(buf, tabs + 2);
                appendTabs(buf, tabs + 1);
                buf.append("</right>\n");
            }
            appendTabs(buf, tabs);
            buf.append("</node>\n");
        }

        /**
         * Indents two spaces per level.
         */
        private void appendTabs(StringBuffer buf, int tabs) {
            for (int i = 0; i < tabs; i++)
                buf.append("  ");
        }
    }

	/**
	 * Debug entry point: args[0] names the candidate class and args[1] the text to parse. Only the
	 * tree from parse is printed, and parse never touches the factory, so none is supplied.
	 */
	public static void main(String[] args) throws Exception{
		JDOConfiguration conf = new JDOConfigurationImpl();
		JDOMetaDataRepository repos = new JDOMetaDataRepositoryImpl(conf);
		ClassMetaData meta = repos.getMetaData(Class.forName(args[0]), null, true);
		// The stub treats names starting with "param" or "var" as parameters or variables. It
		// resolves every cast name to Object, so any "(word)" other than "(this)" parses as a
		// cast, and it offers no listeners.
		FilterParser parser = new FilterParser(null, new Resolver() {
			public boolean isParameter(String name) {
				return name.startsWith("param");
			}

            public boolean isVariable(String name) {
				return name.startsWith("var");
			}

			public Class getParameterClass(String name) {
				return Object.class;
			}

			public Class getVariableClass(String name) {
				return Object.class;
			}

			public Class classForName(String name) {
				return Object.class;
			}

            public boolean getSortDirection(int orderingIndex) {
				return true;
			}

            public FilterListener getFilterListener(String tag) {
				return null;
			}

            public AggregateListener getAggregateListener(String tag) {
				return null;
			}
		}, meta);
		System.out.println(parser.parse(args[1]));
	}
}
