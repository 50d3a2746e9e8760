/*
 * Parses a UPnP search criteria string into a tree of expression nodes that can write SQL
 * selection text and test a media class. A hand-written lexer (getToken, driven by text and the ix
 * cursor, with tokenStack giving one token of lookahead) feeds a recursive-descent parser:
 * parseExpression calls parseOrExpression, which calls parseAndExpression, which calls
 * parseRelExpression. Because of this, "and" binds tighter than "or", and a parenthesis recurses
 * back to the or level. A leaf node is a comparison, a contains or doesNotContain test, an exists
 * test or a derivedfrom test, while And and Or nodes combine two children; "*" or empty input
 * gives a match-all node. An instance keeps its cursor between calls, so each parser handles one
 * string.
 */
package com.daltevo.upnp.sql;

import java.util.HashMap;
import java.util.Stack;

public class UpnpSearchExpressionParser {
    
    /**
     * Maps keyword spellings to token types; lookup is exact and case-sensitive, so "AND" or
     * "Contains" lexes as an identifier.
     */
    private static HashMap<String,Integer> tokenMap = createTokenMap();
    
    /**
     * Multi-character token types start at 257, above the ASCII codes that single-character tokens
     * use as their type.
     */
    private static final int T_LE = 257;
    private static final int T_GE = 258;
    private static final int T_STRING = 259;
    private static final int T_NE = 260;
    private static final int T_IDENTIFIER = 261;
    private static final int T_EXISTS = 262;
    private static final int T_CONTAINS = 263;
    private static final int T_DOES_NOT_CONTAIN = 264;
    private static final int T_AND = 265;
    private static final int T_OR = 272;

    private static final int T_DERIVED_FROM = 273;
    private static final int T_TRUE = 274;
    private static final int T_FALSE = 275;
    
    /**
     * Equals the -1 that peek and getc return at end of input, so getToken's case -1 can return
     * the peeked value as the EOF token type.
     */
    private static final int T_EOF = -1;

    
    /**
     * Each of these equals its own character, so getToken returns the peeked character as the
     * token type without any mapping.
     */
    private static final int T_LT = '<';
    private static final int T_GT = '>';
    private static final int T_EQ = '=';
    private static final int T_LPAREN = '(';
    private static final int T_RPAREN = ')';
    private static final int T_ASTERISK = '*';
    
    
    public static class ParseException extends Exception {

        
        public ParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public ParseException(String message) {
            super(message);
        }

        private static final long serialVersionUID = -4901280782967234765L;
        
    }

    /**
     * Covers the half-open range [start, end) of text; getText and getStringValue read the token's
     * characters back by substring.
     */
    private static class Token {
        public Token(int tokenType, int start, int end) {
            this.tokenType = tokenType;
            this.start = start;
            this.end = end;
        }

        public static Token merge(int tokenType, Token a, Token b) {
            return new Token(tokenType, a.start, b.end);
        }
        public int tokenType;
        public int start;
        public int end; 
    }

    /**
     * Produced for "*" and for empty or all-whitespace input; evaluateForMediaClass accepts every
     * class.
     */
    private static class MatchAllExpression extends UpnpSearchExpression {
        @Override
        public boolean evaluateForMediaClass(String mediaClass) {
            return true;
        }

        // matches everything, so no selection is written
        @Override
        public void writeSqlSelection(SqlSelectorWriter writer) {
        }
    }

    /**
     * Tests whether a property is present; the answer is resolved against the writer's known
     * fields, not in SQL.
     */
    private static class ExistsExpression extends UpnpSearchExpression {
        String propertyName;
        boolean exists;

        public ExistsExpression(String propertyName, boolean exists) {
            this.propertyName = propertyName;
            this.exists = exists;
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer) {
            // Writes a constant predicate. For example, "dc:date exists false" with a writer that
            // has dc:date compares true == false and writes "1 = 0".
            if (writer.hasField(propertyName) == exists)
            {
                writer.append("1 = 1");
            }
            else
            {
                writer.append("1 = 0");
            }
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass) {
            return true;
        }
    }

    public static class DoesNotContainExpression extends RelExpression {
        public DoesNotContainExpression(String propertyName, String value) {
            super(propertyName, value, "X");
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer) {
            // Escaping is only done when a wildcard or '&' is present. For example, "50%" becomes
            // "50&%", and the pattern written is "%50&%%".
            String value = getValue();
            if (value.indexOf('%') != -1 || value.indexOf('_') != -1 || value.indexOf('&') != -1)
            {
                // escape LIKE wildcards with '&'
                StringBuilder sb = new StringBuilder(value.length() * 2);
                for (int i = 0; i < value.length(); ++i)
                {
                    char c = value.charAt(i);
                    if (c == '%' || c == '_' || c == '&')
                    {
                        sb.append('&');
                    }
                    sb.append(c);
                }
                value = sb.toString();
            }
            // The value is wrapped in '%' on both sides, so it matches anywhere in the field; the
            // ESCAPE clause is appended in every case.
            writer.appendOperator(getPropertyName(), " NOT LIKE ", "%" + value + "%");
            writer.append(" ESCAPE '&'");
        }
    }

    public static class ContainsExpression extends RelExpression {
        public ContainsExpression(String propertyName, String value) {
            super(propertyName, value, "X");
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer) {
            // Builds the LIKE pattern in one pass. For example, "a_b" becomes "%a&_b%" with
            // escaped set, while "ab" becomes "%ab%" and gets no ESCAPE clause.
            String value = getValue();
            StringBuilder sb = new StringBuilder(value.length() * 2);
            sb.append('%');
            boolean escaped = false;
            for (int i = 0; i < value.length(); ++i)
            {
                char c = value.charAt(i);
                // escape LIKE wildcards with '&'
                if (c == '%' || c == '_' || c == '&')
                {
                    sb.append('&');
                    escaped = true;
                }
                sb.append(c);
            }
            String pattern = sb.append('%').toString();
            String propertyName = getPropertyName();
            writer.append("(");
            // A property the writer doesn't know yields "(1=0)", so the test matches nothing
            // instead of reaching appendOperator with an unknown field.
            if (!writer.hasField(propertyName))
            {
                writer.append("1=0");
            }
            else
            {
                writer.appendOperator(propertyName, " LIKE ", pattern);
                if (escaped)
                {
                    writer.append(" ESCAPE '&'");
                }
            }
            writer.append(")");
        }
    }

    public static class DerivedFromExpression extends RelExpression {
        public DerivedFromExpression(String propertyName, String value) {
            super(propertyName, value, "X");
        }

        // filtering on the media class is done by evaluateForMediaClass
        @Override
        public void writeSqlSelection(SqlSelectorWriter writer) {
            // Writes a true constant so that an enclosing And or Or still forms valid SQL.
            writer.append("1 = 1");
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass) {
            // Only upnp:class is checked, as a prefix test; "object.item" accepts
            // "object.item.audioItem". Any other property is always accepted.
            if (getPropertyName().equals("upnp:class"))
            {
                return mediaClass.startsWith(getValue());
            }
            return true;
        }
    }

    public static class NeExpression extends RelExpression {
        public NeExpression(String propertyName, String value) {
            super(propertyName, value, "<>");
        }
    }

    public static class GtExpression extends RelExpression {
        public GtExpression(String propertyName, String value) {
            super(propertyName, value, ">");
        }
    }

    public static class GeExpression extends RelExpression {
        public GeExpression(String propertyName, String value) {
            super(propertyName, value, ">=");
        }
    }

    public static class EqExpression extends RelExpression {
        public EqExpression(String propertyName, String value) {
            super(propertyName, value, "=");
        }
    }

    public static class LeExpression extends RelExpression {
        public LeExpression(String propertyName, String value) {
            super(propertyName, value, "<=");
        }
    }

    public static class LtExpression extends RelExpression {
        public LtExpression(String propertyName, String value) {
            super(propertyName, value, "<");
        }
    }

    /**
     * Shared base for comparisons; the default writeSqlSelection hands the property, operator text
     * and unquoted value to appendOperator.
     */
    private abstract static class RelExpression extends UpnpSearchExpression {
        private String sqlOperator;
        private String propertyName;
        private String value;

        public RelExpression(String propertyName, String value, String sqlOperator) {
            this.sqlOperator = sqlOperator;
            this.propertyName = propertyName;
            this.value = value;
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer) {
            writer.appendOperator(propertyName, sqlOperator, value);
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass) {
            return true;
        }
    }

    private static class AndExpression extends LogicalExpression {
        public AndExpression(UpnpSearchExpression left, UpnpSearchExpression right) {
            super(left, right);
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass) {
            // Short-circuits, so the right child is not evaluated when the left one rejects the
            // class.
            return getLeft().evaluateForMediaClass(mediaClass) && getRight().evaluateForMediaClass(mediaClass);
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer) {
            // Each operand gets its own parentheses and so does the whole, so the operands' text
            // can't regroup with surrounding SQL.
            writer.append("((");
            getLeft().writeSqlSelection(writer);
            writer.append(") AND (");
            getRight().writeSqlSelection(writer);
            writer.append("))");
        }
    }

    private static class OrExpression extends LogicalExpression {
        public OrExpression(UpnpSearchExpression left, UpnpSearchExpression right) {
            super(left, right);
        }

        @Override
        public boolean evaluateForMediaClass(String mediaClass) {
            // Short-circuits, so the right child is not evaluated when the left one accepts the
            // class.
            return getLeft().evaluateForMediaClass(mediaClass) || getRight().evaluateForMediaClass(mediaClass);
        }

        @Override
        public void writeSqlSelection(SqlSelectorWriter writer) {
            writer.append("((");
            getLeft().writeSqlSelection(writer);
            writer.append(") OR (");
            getRight().writeSqlSelection(writer);
            writer.append("))");
        }
    }

    private abstract static class LogicalExpression extends UpnpSearchExpression {
        private UpnpSearchExpression left;
        private UpnpSearchExpression right;

        public LogicalExpression(UpnpSearchExpression left, UpnpSearchExpression right) {
            this.left = left;
            this.right = right;
        }

        public UpnpSearchExpression getLeft() {
            return left;
        }

        public UpnpSearchExpression getRight() {
            return right;
        }
    }


    /**
     * Index of the next unread character in text; it is never reset, so it only moves forward.
     */
    int ix;
    
    /**
     * Holds at most one token, because ungetToken is only called from peekToken and only when the
     * stack is empty.
     */
    Stack<Token> tokenStack = new Stack<Token>();
    
    String text;
    
    public UpnpSearchExpressionParser(String text) {
        this.text = text;
    }


    /**
     * Returns the current character without consuming it, or -1 past the end.
     */
    private int peek() {
        if (ix < text.length())   {
            return text.charAt(ix);
        }
        return -1;
    }


    /**
     * At the end it returns -1 without advancing, so repeated reads at the end keep yielding EOF.
     */
    private int getc() {
        if (ix >= text.length())   {
            return -1;
        }
        else 
            return text.charAt(ix++);
    }
    
    /**
     * Skips space and the control characters 9 to 13 (tab, line feed, vertical tab, form feed,
     * carriage return).
     */
    private void skipWhitespace() {
        while (true) {
            int c = peek();
            if (c == 0x20 ||  (( c >= 9) && (c <= 13))) {
                getc();
            }
            else {
                break;
            }
        }
    }
       
    /**
     * Accepts any name-start character plus digits, '.', ':', and the code points 183, 768 to 879
     * (0x0300 to 0x036F) and 8255 to 8256. So ':' and digits may continue a name such as
     * "upnp:class" but may not begin one.
     */
    private static boolean isNameCharacter(int c) {
        if (c >= 'A' && c <= 'Z')
        {
            return true;
        }
        else if (c >= 'a' && c <= 'z')
        {
            return true;
        }
        else if (c >= '0' && c <='9' ) {
            return true;
        }
        else if (c == '_' || c == '.' || c == ':') {
            return true;
        }
        else if (isNameStartCharacter(c)) {
            return true;
        }
        else if (c == 183)
        {
            return true;
        }
        else if (c >= 768 && c <= 879)
        {
            return true;
        }
        else if (c >= 8255 && c <= 8256)
        {
            return true;
        }
        return false;
    }

    
    /**
     * Lexes a token and pushes it back when nothing is buffered, so repeated peeks return the same
     * token without consuming input.
     */
    private Token peekToken() throws ParseException {
        if (tokenStack.size() == 0)
        {
            ungetToken(getToken());
        }
        return tokenStack.peek();
    }

    private void ungetToken(Token t) {
        tokenStack.push(t);
    }
    
    private static HashMap<String,Integer> createTokenMap() {
        HashMap<String,Integer> tokenMap = new HashMap<String, Integer>();
        tokenMap.put("exists",T_EXISTS);
        tokenMap.put("contains",T_CONTAINS);
        tokenMap.put("doesNotContain", T_DOES_NOT_CONTAIN);
        tokenMap.put("and",T_AND);
        tokenMap.put("or",T_OR);
        tokenMap.put("derivedfrom",T_DERIVED_FROM);
        tokenMap.put("true",T_TRUE);
        tokenMap.put("false",T_FALSE);
        return tokenMap;
    }
    
    /**
     * A buffered token is returned first; otherwise the lexer skips whitespace, records start, and
     * picks a token kind from the first character.
     */
    private Token getToken() throws ParseException
    {
        if (tokenStack.size() != 0) {
            return tokenStack.pop();
        }
        skipWhitespace();

        int start = ix;
        int c = peek();
        switch (c) {
            case -1:
            case T_EQ:
            case T_LPAREN:  
            case T_RPAREN:
            case T_ASTERISK:
                getc();
                return new Token(c,start,ix);
            // '!' must be followed directly by '='; a lone '!' or "!x" throws, after both
            // characters have been consumed.
            case '!':
                getc();
                if (getc() != '=')
                {
                    throw new ParseException("Illegal token.");
                }
                return new Token(T_NE,start,ix);
            default:
                if (c == 34)  // quoted string
                {
                    // The opening quote is consumed. A backslash consumes the next character, so
                    // \" does not end the string. A backslash at end of input reads -1 and hits
                    // the unterminated-string error.
                    getc();
                    for (;;) {
                        int cc = getc();
                        if (cc == 34) 
                        {
                            return new Token(T_STRING,start,ix);
                        }
                        else if (cc == '\\')
                        {
                            cc = getc();
                        }
                        if (cc == -1) {
                            break;
                        }
                    }
                    throw new ParseException("Unterminated string literal.");
                } 
                else if (c == '<') 
                {
                    // '<' or '>' becomes the two-character form only when '=' follows immediately;
                    // "< =" lexes as '<' and then '='.
                    getc();
                    if (peek() == '=')
                    {
                        getc();
                        return new Token(T_LE,start,ix);
                    }
                    return new Token(T_LT,start,ix);
                } else if (c == '>')
                {
                    getc();
                    if (peek() == '=')
                    {
                        getc();
                        return new Token(T_GE,start,ix);
                    }
                    return new Token(T_GT,start,ix);
                }
                
                
                // The whole lexeme is read before the keyword lookup, so "andx" is an identifier
                // and "and" is the keyword.
                if (isNameStartCharacter(c)) 
                { 
                    getc();
                    while (isNameCharacter(peek()) )
                    {
                        getc();
                    }
                    
                    String value = text.substring(start,ix);
                    Integer keyword = tokenMap.get(value);
                    if (keyword != null)
                    {
                        return new Token(keyword,start,ix);
                    }
                    return new Token(T_IDENTIFIER,start,ix);
                } 
                // Reached for characters such as digits, ',' or '&' at the start of a token.
                throw new ParseException("Illegal chararcter.");
        }
    }

    /**
     * Returns the root of the tree, or throws ParseException on the first error.
     */
    public UpnpSearchExpression parse() throws ParseException
    {
        return parseExpression();
    }

    /**
     * The peekToken calls reuse the buffered token, so the repeated checks read no extra input. A
     * leading "*" must be the whole input.
     */
    private UpnpSearchExpression parseExpression() throws ParseException {
        UpnpSearchExpression expr;
        if (peekToken().tokenType == T_ASTERISK)
        {
            getToken();
            expr = new MatchAllExpression();
        } else if (peekToken().tokenType == T_EOF) {
            return new MatchAllExpression();
        } else {
        expr = parseOrExpression();
        }
        // Rejects leftover input, such as an extra ')' after a complete expression.
        if (peekToken().tokenType != T_EOF)
        {
            throw new ParseException("Parse error.");
        }
        return expr;
    }


    /**
     * Builds a left-leaning tree. For example, a = "1" or b = "2" and c = "3" becomes Or(a = "1",
     * And(b = "2", c = "3")), because each or operand is parsed as a full and-chain.
     */
    private UpnpSearchExpression parseOrExpression() throws ParseException {
        UpnpSearchExpression expr = parseAndExpression();
        while (peekToken().tokenType == T_OR)
        {
            getToken();
            UpnpSearchExpression rightExpression = parseAndExpression();
            expr = new OrExpression(expr,rightExpression);
        }
        return expr;
    }

    /**
     * Left-associative, so x and y and z becomes And(And(x, y), z).
     */
    private UpnpSearchExpression parseAndExpression() throws ParseException {
        UpnpSearchExpression expr = parseRelExpression();
        while (peekToken().tokenType == T_AND) 
        {
            getToken();
            UpnpSearchExpression rightExpression = parseRelExpression();
            expr = new AndExpression (expr,rightExpression);
        }
        return expr;

    }

    private String getText(Token t) {
        return text.substring(t.start,t.end);
    }

    /**
     * Parses either a parenthesised sub-expression or a single test: a property name followed by
     * either "exists true|false" or an operator and a quoted string.
     */
    private UpnpSearchExpression parseRelExpression() throws ParseException {
        UpnpSearchExpression searchExpr = null;

        if (peekToken().tokenType == T_LPAREN) 
        {
            getToken();
            UpnpSearchExpression searchExpression = this.parseOrExpression();
            if (peekToken().tokenType != T_RPAREN)
            {
                throw new ParseException("Expecting ')'.");
            }
            getToken();
            return searchExpression;
        }
        else
        {
            // The property name must lex as an identifier, so a keyword such as "contains" cannot
            // be used as a property name.
            Token identifier = parseNameToken();
            if (peekToken().tokenType == T_EXISTS) {
                getToken();
                if (peekToken().tokenType == T_TRUE) {
                    getToken();
                    searchExpr = new ExistsExpression(getText(identifier), true);
                } else if (peekToken().tokenType == T_FALSE) 
                {
                    getToken();
                    searchExpr = new ExistsExpression(getText(identifier),false);
                } else throw new ParseException("Expecting 'true' or 'false'.");
                
            } else {
            
            // The operator token is taken before it is checked. A non-string in second place
            // therefore reports "Expecting a quoted string" even when the operator was also wrong.
            Token relationalOperator = getToken();
            Token stringToken = getToken();
            if (stringToken.tokenType != T_STRING) 
            {
                throw new ParseException("Expecting a quoted string.");
            }
            String stringValue = getStringValue(stringToken);
            String propertyName = getText(identifier);
            
            switch (relationalOperator.tokenType)
            {
            case T_LT:
               searchExpr = new LtExpression(propertyName,stringValue);
               break;
            case T_EQ:
                searchExpr = new EqExpression(propertyName,stringValue);
                break;
            case T_GT:
                searchExpr = new GtExpression(propertyName,stringValue);
                break;
            case T_GE:
                searchExpr = new GeExpression(propertyName,stringValue);
                break;
            case T_LE:
                searchExpr = new LeExpression(propertyName,stringValue);
                break;
            case T_NE:
                searchExpr = new NeExpression(propertyName,stringValue);
                break;
            case T_CONTAINS:
                searchExpr = new ContainsExpression(propertyName,stringValue);
                break;
            case T_DERIVED_FROM:
                searchExpr = new DerivedFromExpression(propertyName,stringValue);
                break;
            case T_DOES_NOT_CONTAIN:
                searchExpr = new DoesNotContainExpression(propertyName,stringValue);
                break;
            default:
                throw new ParseException("Expecting a binary operator.");
            }
            } 
        }
        return searchExpr;
    }

    /**
     * Strips the surrounding quotes and resolves backslash escapes. The capacity is the token
     * length minus the two quotes; a token with start 0 and end 4 for "ab" gives 2.
     */
    private String getStringValue(Token t) throws ParseException {
        StringBuilder sb = new StringBuilder(t.end-t.start-2);
        if (text.charAt(t.start) != '"') 
        {
            throw new ParseException("Internal error parsing string.");
        }
        if (text.charAt(t.end-1) != '"')
        {
            throw new ParseException("Internal error parsing string.");
        }
        for (int i = t.start+1; i < t.end-1; ++i) 
        {
            char c = text.charAt(i);
            if (c == '\\') 
            {
                // A backslash takes the next character literally, whatever it is. For example, the
                // body a\"b yields a"b and a\\b yields a\b.
                sb.append(text.charAt(++i));
            } 
            else 
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Consumes and returns the identifier token, or throws without consuming anything.
     */
    private Token parseNameToken() throws ParseException {
        if (peekToken().tokenType != T_IDENTIFIER)
        {
            throw new ParseException("Expecting identifier.");
        }
        return getToken();
    }
    
    /**
     * Accepts ASCII letters, '_', '@' and selected Unicode ranges, and rejects ASCII digits. Code
     * points outside the listed ranges return false; for example, 0x00D7 and 0x00F7 are rejected.
     */
    private static boolean isNameStartCharacter(int c) 
    {
        if ((c >= 'A') && (c <= 'Z'))
        {
            return true;
        }
        else if (c >= 'a' && c <= 'z')
        {
            return true;
        }
        else if (c == '_')
        {
            return true;
        }
        else if (c == '@')
        {
            return true;
        }
        else if (c >= 0x00C0 && c<= 0x00D6)
        {
            return true;
        }
        else if (c >= 0x00D8 && c <= 0x00F6)
        {
            return true;
        }
        else if (c < 0x0100) {
            // Only 0x00F8 to 0x00FF reach true here, because the lower letter ranges were matched
            // above. Digits, punctuation, 0x00D7 and 0x00F7 fall to false.
            if (c < 0x00F8) return false;
            return true;
        }
        else if (c <= 0x218F)
        {
            // Code points in this band that match none of these ranges fall through to the final
            // false; examples are 0x0300 to 0x036F, 0x037E and 0x2000 to 0x200B.
            if (c <= 0x02FF)
            {
                return true;
            }
            else if ((c >= 0x0370) && (c <= 0x037D))
            {
                return true;
            }
            else if ((c >= 0x037F) && (c <= 0x1FFF))
            {
                return true;
            }
            else if ((c >= 0x200C) && ( c <= 0x200D)) 
            {
                return true; 
            }
            else if (c>= 0x2070 && c<= 0x218F) {
                return true;
            }
        }
        else if (c >= 0x3001 && c <= 0xD7FF)
        {
            return true;
        }
        else if (c >= 0xFDF0 && c < 0xFFFD)
        {
            return true;
        }
        // characters beyond plane zero are not accepted
        return false;
    }
}
