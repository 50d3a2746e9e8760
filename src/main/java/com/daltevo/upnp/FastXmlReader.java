/*
 * Pulls XML elements one at a time from a character stream, reusing element descriptions,
 * attribute objects and text buffers between calls so that few objects are created. A caller
 * alternates readStartElement and readEndElement. readStartElement returns the next child's names
 * and attributes, or null at the parent's closing tag or at end of input. readEndElement skips the
 * element's remaining content and pops it, and text is read in between with readText or
 * getTextReader. All reads go through getc, peek and peek2 over a two-character pushback held in
 * mUngetc and mUngetc2, so every helper shares that lookahead. Attribute values are copied into a
 * CharSequencePool whose mark is saved on push and released on pop, and names are interned so they
 * can be compared with ==.
 */
package com.daltevo.upnp;

import com.daltevo.common.CharSequencePool;
import com.daltevo.common.PooledCharSequence;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.util.Hashtable;

/* Parser for XML files that reuses its buffers and element descriptions
   to make few garbage objects.
   
   It also allows the string attribute and element tokens to be interned
   to facilitate fast comparisons. Details of attribute values are
   cached with the element description to allow fast access to
   xml attribute values.
   
*/

public class FastXmlReader
{
    /**
     * Namespace handling starts enabled. The caller owns the reader, and close() closes it.
     */
    public FastXmlReader(Reader reader)
    {
        mReader = reader;
        mUseNamespaces = true;
    }

    public FastXmlReader(InputStream is)
    {
        try
        {
            // Input is always decoded as UTF-8 through a 4096-byte buffer, whatever encoding an
            // XML declaration names.
            mReader = new InputStreamReader(new BufferedInputStream(is, 4096), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this path is not expected to run.
            throw new RuntimeException(e);
        }
        mUseNamespaces = true;
    }

    public boolean useNamespaces()
    {
        return mUseNamespaces;
    }

    /**
     * Takes effect from the next tag read. When off, prefixes become "", xmlns attributes are kept
     * as ordinary attributes, and the namespace fields are not resolved.
     */
    public void setUseNamespaces(boolean useNamespaces)
    {
        mUseNamespaces = useNamespaces;
    }

    public FastXmlReader(String s)
    {
        mReader = new StringReader(s);
        mUseNamespaces = true;
    }

    /**
     * Drops every open element and frees all pooled attribute values. The reader position, the
     * pushback characters and the intern pool are left as they are.
     */
    public void reset()
    {
        mElementStackPointer = 0;
        mCurrentElement = null;
        mCharSequencePool.reset();
    }

    /**
     * Consumes the leading whitespace it skips, so a later readText starts at the first non-blank
     * character. A self-closed element has no content, so the answer is false without reading.
     */
    public boolean hasText() throws IOException
    {
        if (mCurrentElement == null) return false;

        if (mCurrentElement.mIsSelfClosed) return false;

        skipWhitespace();

        return peek() != '<';
    }

    public String readInternedText() throws IOException
    {
        return intern(readText());
    }

    public String readTextString() throws IOException
    {
        return readText().toString();
    }

    /**
     * The returned builder is one shared object, cleared and refilled by each call, so it must be
     * copied, for example with toString, before the next readText. Reading stops at the next '<'
     * or at end of input, and entities are decoded along the way.
     */
    public CharSequence readText() throws IOException
    {
        if (textReader == null)
        {
            textReader = new TextReader(this);
            textBuffer = new TextCharBuilder();
        }
        
        textBuffer.setLength(0);
        textBuffer.append(textReader);
        return textBuffer;
    }
    
    /**
     * Each call makes a new TextReader, but all of them share textReaderBuffer, so two such
     * readers must not be read at the same time.
     */
    public Reader getTextReader() throws IOException
    {
        skipWhitespace();
        return new TextReader(this);
    }
    
    /**
     * Takes the oldest pushed-back character first and shifts the second slot forward. The
     * underlying reader is only read when both slots are empty.
     */
    private int getc() throws IOException
    {
        if (mUngetc != -1)
        {
            int character = mUngetc;
            mUngetc = mUngetc2;
            mUngetc2 = -1;
            return character;
        }
        return mReader.read();
    }

    /**
     * Pushes in front of any pending character, moving it to the second slot. Callers must keep at
     * most two characters pending.
     */
    private void ungetc(int character)
    {
        mUngetc2 = mUngetc;
        mUngetc = character;
    }

    public void close() throws IOException
    {
        mReader.close();
    }

    /**
     * Searches from the innermost open element outward, so an inner declaration hides an outer one
     * for the same prefix. An unprefixed name looks up "" (the default namespace), and an
     * undeclared prefix yields null.
     */
    private String getNamespace(String prefix)
    {
        int i = mElementStackPointer - 1;
        while (i >= 0)
        {
            String namespace = mElementStack[i].getNamespace(prefix);
            if (namespace != null)
            {
                return namespace;
            }
            i--;
        }
        return null;
    }

    /**
     * Reuses the ElementDescription already stored at this depth, if there is one. It records the
     * pool mark so that popElement can free the attribute values allocated from here on.
     */
    private ElementDescription pushElement()
    {
        if (mElementStack == null) mElementStack = new ElementDescription[4];
        if (mElementStackPointer >= mElementStack.length) growElementStack();
        if (mElementStack[mElementStackPointer] == null)
            mElementStack[mElementStackPointer] = new ElementDescription(this);

        mCurrentElement = mElementStack[mElementStackPointer++];
        mCurrentElement.mCharSequencePoolMark = mCharSequencePool.mark();
        return mCurrentElement;
    }

    private void throwStateException() throws FastXmlException
    {
        throwParseError("Invalid state.");
    }

    /**
     * Releasing back to the saved mark frees this element's attribute values and those of any
     * deeper element that was not popped.
     */
    private void popElement() throws FastXmlException
    {
        if (mCurrentElement == null) throwStateException();

        mCharSequencePool.release(mCurrentElement.mCharSequencePoolMark);

        mElementStackPointer--;
        if (mElementStackPointer == 0)
        {
            mCurrentElement = null;
        }
        else
        {
            mCurrentElement = mElementStack[mElementStackPointer - 1];
        }
    }

    /**
     * Doubles the capacity (4, 8, 16, ...) and copies only the live entries below the pointer, so
     * cached descriptions above it are dropped and rebuilt on demand.
     */
    private void growElementStack()
    {
        ElementDescription[] temp = new ElementDescription[mElementStack.length * 2];
        int i = 0;
        while (i < mElementStackPointer)
        {
            temp[i] = mElementStack[i];
            i++;
        }
        mElementStack = temp;
    }

    public boolean isEndOfFile() throws IOException
    {
        return peek() == -1;
    }

    /**
     * Keeps only the digits and skips everything else, so "-42" gives 42 and "1,024" gives 1024.
     * Empty text gives 0.
     */
    public int readTextInt() throws IOException
    {
        CharSequence s = readText();
        int result = 0;
        for (int i=0; i<s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch >= '0' &&  ch <= '9')
            {
                result = result * 10;
                result += ch - '0';
            }
        }
        return result;
    }

    public void parse(){
    }

    /**
     * ':' is excluded here but allowed in isValidNameCharacter, so a prefix token stops at the
     * colon while a local name may contain further colons. Every character at or above 0x80 is
     * accepted.
     */
    private static boolean isValidNamespaceCharacter(int c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '.' || c == '-' || c >= 0x80;
    }

    private static boolean isValidNameCharacter(int c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '.' || c == '-' || c == ':' || c >= 0x80;
    }

    private void throwParseError(String message) throws FastXmlException
    {
        throw new FastXmlException(message);
    }

    /**
     * Works on mUngetc directly and leaves the first non-whitespace character (or -1) pending in
     * it. Only space, tab, CR and LF count as whitespace.
     */
    public void skipWhitespace() throws IOException
    {
        if (mUngetc == -1) mUngetc = mReader.read();
        while (isWhitespace(mUngetc))
            mUngetc = mReader.read();
    }

    private static boolean isWhitespace(int ch)
    {
        return sWhitespaceChars.indexOf(ch) != -1;
    }

    /**
     * Discards character data up to the next '<', so any text between child elements is lost when
     * readStartElement is called instead of readText.
     */
    private void skipText() throws IOException
    {
        for (;;)
        {
            int ch = peek();
            if (ch == -1 || ch == '<') break;
            getc();
        }
    }

    /**
     * Returns null in three cases: the current element is self-closed, the next tag is a closing
     * tag (the caller should then call readEndElement), or the input has ended. Otherwise it
     * pushes a reused description and fills it from the tag. Example: with input `<a x="1"/>`, it
     * returns a description with elementName "a", one attribute x="1", and isSelfClosed true.
     */
    public ElementDescription readStartElement() throws IOException, FastXmlException
    {
        // A self-closed element has no children, so the next tag belongs to its parent.
        if (mCurrentElement != null && mCurrentElement.isSelfClosed())
            return null;

        for (;;)
        {
            // Text before a tag is skipped, and so are <?...?> and <!...> constructs by the loop
            // below, until a real start or end tag is reached.
            skipText();

            // The "</" stays unread so that the end-element code can consume it.
            if (peek() == '<' && peek2() == '/')
                return null;

            int ch = peek();
            if (ch == -1) return null;
            ch = getc();
            if (ch != '<') throwParseError("Expecting '<'.");
            if ("?!".indexOf(peek()) != -1)
            {
                skipInstruction((char)getc());
            }
            else
            {
                break;
            }
        }

        CharSequence name;
        // The description is pushed before its attributes are parsed, so the xmlns declarations it
        // carries are visible to getNamespace when its own names are resolved.
        ElementDescription result = pushElement();

        result.reset();

        // The token stops at ':', so a following ':' marks "prefix:local".
        name = readNamespaceToken();
        String attName;
        if (peek() == ':')
        {
            getc();
            // With namespaces off, the prefix is dropped and only the local name is kept.
            result.namespaceName = "";
            if (mUseNamespaces)
            {
                result.namespaceName = intern(name);
            }
            name = readNameToken();
        }
        else
        {
            result.namespaceName = "";
        }
        // Interning lets later checks compare names with == instead of equals.
        result.elementName = intern(name);

        // Reads name="value" pairs until '/' or '>'. No whitespace is accepted between a name and
        // '=', or between '=' and the quote, so `a = "x"` raises "Expecting '='".
        for (;;)
        {
            skipWhitespace();
            int ch = peek();
            if (ch == '/' || ch == '>') break;
            name = readNamespaceToken();
            if (name == null) break;
            String attNamespaceName;
            if (peek() == ':')
            {
                getc();
                if (mUseNamespaces)
                {
                    attNamespaceName = intern(name);
                }
                else
                {
                    attNamespaceName = "";
                }
                // The name token after the colon may contain more colons, so "a:b:c" gives prefix
                // "a" and name "b:c".
                attName = intern(readNameToken());
            }
            else
            {
                attNamespaceName = "";
                attName = intern(name);
            }

            String namespaceValue;
            CharSequence value;

            ch = peek();
            if (ch != '=') throwParseError("Expecting '='.");

            value = readAttributeValue();
            if (mUseNamespaces)
            {
                // This identity test is valid because intern returns String.intern() results and
                // Java string literals are interned as well.
                if (attNamespaceName == "xmlns")
                {
                    namespaceValue = intern(value);
                    result.addNamespace(attName, namespaceValue);
                }
                else if (attName == "xmlns" && attNamespaceName == "")
                {
                    // A bare xmlns="uri" sets the default namespace, stored under the empty prefix
                    // that unprefixed names look up.
                    namespaceValue = intern(value);
                    result.addNamespace("", namespaceValue);
                }
                else
                {
                    // addAttribute copies the value, because the shared builder returned by
                    // readAttributeValue is overwritten by the next token.
                    result.addAttribute(attNamespaceName, attName, value);
                }
            }
            else
            {
                result.addAttribute(attNamespaceName, attName, value);                
            }
        }

        // The tag must end in "/>" or ">", with nothing else after the last attribute.
        skipWhitespace();
        if (peek() == '/')
        {
            getc();
            if (peek() != '>') throwParseError("Expecting '>'.");
            getc();
            result.mIsSelfClosed = true;
        }
        else
        {
            if (peek() == '>')
            {
                getc();
            }
            else
            {
                throwParseError("Expecting '>'.");
            }
        }

        // Resolution waits until every attribute is read, so a declaration placed after a prefixed
        // attribute in the same tag still applies to it.
        if (mUseNamespaces)resolveNamespaces(result);
        
        return result;
    }

    /**
     * Fills namespace on the element and on each attribute with the URI found for its prefix, or
     * null if none is declared. Unprefixed attributes look up "" as well, so they take the default
     * namespace.
     */
    private void resolveNamespaces(ElementDescription result)
    {
        if (!mUseNamespaces) return;
        
        result.namespace = getNamespace(result.namespaceName);

        for (int i=0; i<result.mAttributeCount; i++)
        {
            Attribute att = result.attributes[i];
            att.namespace = getNamespace(att.namespaceName);
        }        
    }

    private void throwEndOfFileException() throws FastXmlException
    {
        throwParseError("Unexpected end of file.");
    }

    /**
     * Consumes everything through the next '>' and throws at end of input. The '<' and the type
     * character have already been read by the caller.
     */
    private void skipInstruction(char type) throws FastXmlException,
            IOException
    {
        for (;;)
        {
            int ch = getc();
            if (ch == -1) throwEndOfFileException();
            if (ch == '>') break;
        }
    }

    /**
     * Interned strings live in a per-reader table that reset does not clear, so repeated names
     * cost one table lookup and no new String. A null key gives null and an empty key gives "".
     */
    public String intern(CharSequence key)
    {
        if (key == null) return null;
        if (key.length() == 0) return "";

        int hash = key.hashCode();

        String result = sInternPool.get(key);
        if (result == null)
        {
            // The key is copied because callers pass the shared, reused builder. The table entry
            // needs a copy that keeps its hash code.
            PooledCharSequence k = PooledCharSequence.getFixedCopy(key);
            // The lookup depends on the copy hashing the same as the builder it came from, so a
            // mismatch is treated as a fatal error.
            if (hash != k.hashCode())
                throw new RuntimeException();
            result = k.toString().intern();
            sInternPool.put(k, result);
        }

        return result;
    }

    /**
     * The closing tag's name is not checked here. Any remaining content, nested elements included,
     * is skipped up to the matching end tag before the element is popped.
     */
    public void readEndElement() throws IOException, FastXmlException
    {
       fastSkipToEndOfElement();
       popElement();
    }

    /**
     * Skips to this element's end tag by counting depth, like fastSkipToEndOfElement. It also
     * checks the outermost closing name against the open element's interned names, and throws
     * "Mis-nested tags." on a mismatch.
     */
    private void skipToEndOfElement() throws IOException, FastXmlException
    {
        if (mCurrentElement == null) throwStateException();

        if (mCurrentElement.isSelfClosed())
        {
            return;
        }

        int depth = 1;
        for (;;)
        {
            int ch = getc();

            if (ch == -1) throwParseError("Unexpected end of file.");

            if (ch == '<')
            {
                ch = peek();
                if (ch == '/')
                {
                    getc();

                    // Only the closing tag at depth 1 belongs to the current element. Inner
                    // closing tags are just counted.
                    if (depth == 1)
                    {
                        if (mUseNamespaces)
                        {
                            String name = intern(readNamespaceToken());
                            String namespaceName = "";
                            if (peek() == ':')
                            {
                                getc();
                                namespaceName = name;
                                name = intern(readNameToken());
                            }
                            // With namespaces on, both the prefix and the local name must match.
                            // Both are interned, so == is enough.
                            if (name != mCurrentElement.elementName || namespaceName != mCurrentElement.namespaceName)
                            {
                                throwParseError("Mis-nested tags.");
                            }
                        }
                        else
                        {
                            CharSequence name = readNamespaceToken();
                            if (peek() == ':')
                            {
                                getc();
                                name = readNameToken();
                            }
                            // With namespaces off, only the local name is compared, because the
                            // stored namespaceName is "" in that mode.
                            if (intern(name) != mCurrentElement.elementName)
                            {
                                throwParseError("Mis-nested tags.");
                            }
                        }
                    }

                    do
                    {
                        ch = getc();
                        if (ch == -1) throwParseError("Invalid xml.");
                    }
                    while (ch != '>');

                    depth--;
                    if (depth == 0) return;
                }
                else
                {
                    skipToEndOfTag();

                    ch = getc();
                    if (ch == '/')
                    {
                        ch = getc();
                        if (ch != '>') throwParseError("Expected '>'.");
                    }
                    else if (ch == '>')
                    {
                        depth++;
                    }
                    else
                    {
                        throwParseError("Invalid xml.");
                    }
                }
            }
        }
    }

    /**
     * Counts open tags from depth 1 and returns after the closing tag that brings depth to 0.
     * Example: with "<b><c/></b></a>" left inside <a>, "<b>" gives depth 2, "<c/>" leaves it at 2,
     * "</b>" gives 1, and "</a>" gives 0 and returns.
     */
    private void fastSkipToEndOfElement() throws IOException, FastXmlException
    {
        if (mCurrentElement == null) throwStateException();

        if (mCurrentElement.isSelfClosed())
        {
            return;
        }

        int depth = 1;
        for (;;)
        {
            int ch = getc();

            if (ch == -1) throwParseError("Unexpected end of file.");

            if (ch == '<')
            {
                ch = peek();
                if (ch == '/')
                {
                    getc();

                    // Consumes the closing tag through its '>' without reading its name.
                    for (;;)
                    {
                        ch = getc();
                        if (ch == -1) throwParseError("Invalid xml.");
                        if (ch == '>') break;
                    }

                    depth--;
                    if (depth == 0) return;
                }
                else if (ch == '?' || (ch == '!' && peek2() == '-'))
                {
                    // Comments and processing instructions are skipped, not counted as open tags.
                    skipInstruction((char)getc());
                }
                else
                {
                    // Skips the tag's name and attributes, quoted values included, so that a '>'
                    // or '/' inside quotes does not end the tag early.
                    skipToEndOfTag();

                    ch = getc();
                    if (ch == '/')
                    {
                        ch = getc();
                        if (ch != '>') throwParseError("Expected '>'.");
                    }
                    else if (ch == '>')
                    {
                        depth++;
                    }
                    else
                    {
                        throwParseError("Invalid xml.");
                    }
                }
            }
        }
    }

    /**
     * Stops in front of the first '/' or '>' found outside quotes and leaves it unread. Quoted
     * runs with either quote character are consumed whole.
     */
    private void skipToEndOfTag() throws IOException, FastXmlException
    {
        for (;;)
        {
            int ch = peek();
            if (ch == '\'')
            {
                getc();
                for (;;)
                {
                    ch = getc();
                    if (ch == -1) throwParseError("Unexpected end of file.");
                    if (ch == '\'') break;
                }
            }
            else if (ch == '\"')
            {
                getc();
                for (;;)
                {
                    ch = getc();
                    if (ch == -1) throwParseError("Unexpected end of file.");
                    if (ch == '\"') break;
                }
            }
            else if (ch == '/' || ch == '>')
            {
                break;
            }
            else if (ch == -1)
            {
                throwEndOfFileException();
            }
            else
            {
                getc();
            }
        }
    }

    /**
     * The cursor must be on '='. The quote that opens the value must also close it, and entities
     * are decoded into the shared builder sb. Example: name='a&amp;b' yields "a&b".
     */
    public CharSequence readAttributeValue() throws IOException,
            FastXmlException
    {
        int ch = getc();
        if (ch != '=') throwParseError("Expecting '='.");

        ch = getc();
        if (ch != '\'' && ch != '\"')
            throwParseError("Expecting an attribute value.");
        int delimeter = ch;

        // The builder is cleared before reading, so the result always holds only this value.
        sb.setLength(0);

        final TextCharBuilder sb = this.sb;

        char value;
        for (;;)
        {
            ch = getc();
            if (ch == delimeter) break;
            if (ch == -1) throwParseError("Unexpected end of file.");

            if (ch == '&')
            {
                value = readEntity();
            }
            else
            {
                value = (char)ch;
            }

            sb.append(value);
        }

        // This is the shared builder, valid only until the next token or value is read.
        return sb;
    }

    /**
     * Called with the '&' already consumed. It reads the rest of the entity through ';' and
     * returns the single char it stands for. An unknown first letter throws "Invalid XML entity.".
     */
    private char readEntity() throws IOException, FastXmlException
    {
        int ch = peek();
        switch (ch)
        {
        case 'a':
            getc();
            ch = peek();
            if (ch == 'p')
            {
                // 'a' was consumed just above, so the suffixes here start after it: "&apos;" reads
                // 'a', then "pos;".
                readLiteralEntity("pos;");
                ch = '\'';
            }
            else if (ch == 'm')
            {
                readLiteralEntity("mp;");
                ch = '&';
            }
            else
            {
                readLiteralEntity("lt;");
                ch = '<';
            }
            break;

        case 'g':
            // The 'g' was only peeked, so the suffix "gt;" starts with it.
            readLiteralEntity("gt;");
            ch = '>';
            break;

        case 'l':
            readLiteralEntity("lt;");
            ch = '<';
            break;

        case 'q':
            readLiteralEntity("quot;");
            ch = '\"';
            break;

        case '#':
            // The '#' is consumed, and the peeked character then picks hex when it is 'x' or 'X',
            // decimal otherwise.
            getc();
            ch = peek();
            if (ch == 'x' || ch == 'X')
            {
                ch = readHexNumericEntity();
            }
            else
            {
                ch = readDecimalNumericEntity();
            }
            break;

        default:
            throwParseError("Invalid XML entity.");
        }

        return (char)ch;
    }

    /**
     * The result is cast to char: "&#x41;" gives 0x41 = 65, 'A'. Only values up to 0xFFFF come
     * through unchanged.
     */
    private char readHexNumericEntity() throws FastXmlException, IOException
    {
        int ch;
        int n = 0;

        // Consumes the 'x' or 'X' that readEntity peeked.
        getc();

        for (;;)
        {
            ch = getc();
            if (ch == ';') break;
            if (ch >= '0' && ch <= '9')
            {
                ch -= '0';
            }
            else if (ch >= 'a' && ch <= 'f')
            {
                ch -= 'a';
                ch += 10;
            }
            else if (ch >= 'A' && ch <= 'F')
            {
                ch -= 'A';
                ch += 10;
            }
            else
            {
                throwParseError("Invalid XML entity.");
            }

            // Each digit shifts the total one hex place: "&#x1F;" gives 1*16+15 = 31.
            n *= 16;
            n += ch;
        }

        return (char)n;
    }

    /**
     * The first digit is still pending, so the loop reads it with getc. Example: "&#65;" gives
     * 6*10+5 = 65, which is 'A'. Any character other than a digit or ';' throws.
     */
    private char readDecimalNumericEntity() throws FastXmlException, IOException
    {
        int ch;
        int n = 0;

        for (;;)
        {
            ch = getc();
            if (ch == ';') break;
            if (ch >= '0' && ch <= '9')
            {
                ch -= '0';
            }
            else
            {
                throwParseError("Invalid XML entity.");
            }

            n *= 10;
            n += ch;
        }

        return (char)n;
    }

    /**
     * Each character must match in order. The first mismatch throws, leaving the input part-way
     * through the entity.
     */
    private void readLiteralEntity(String suffix) throws IOException, FastXmlException
    {
        for (int i = 0; i < suffix.length(); i++)
        {
            if (getc() != suffix.charAt(i))
            {
                throwParseError("Invalid XML Entity.");
            }
        }
    }

    /**
     * Reads one character into the first pushback slot without consuming it. Repeated calls return
     * the same character.
     */
    int peek() throws IOException
    {
        if (mUngetc != -1) return mUngetc;
        mUngetc = mReader.read();
        return mUngetc;
    }

    /**
     * Fills both slots, then returns the second character while the first stays pending.
     * readStartElement uses this to tell "</" from "<name".
     */
    int peek2() throws IOException
    {
        if (mUngetc == -1) mUngetc = mReader.read();
        if (mUngetc2 == -1) mUngetc2 = mReader.read();
        return mUngetc2;
    }

    /**
     * Skips leading whitespace and reads a name without ':'. The result is the shared builder sb,
     * overwritten by the next token. The character that ended the token is pushed back.
     */
    private CharSequence readNamespaceToken() throws IOException, FastXmlException
    {
        skipWhitespace();

        sb.setLength(0);

        int ch = getc();
        if (!isValidNamespaceCharacter(ch)) throwParseError("Invalid name.");

        final TextCharBuilder sb = this.sb;

        do
        {
            sb.append((char)ch);
            ch = getc();
        }
        while (isValidNamespaceCharacter(ch));

        // Pushing back the terminator (possibly -1) lets callers peek it: ':' for a prefix, or
        // '=', '/' and '>' after a name.
        ungetc(ch);

        return sb;
    }

    /**
     * Same as readNamespaceToken, but ':' may appear in the name, so everything after a prefix's
     * colon up to the terminator is taken as the local name.
     */
    private CharSequence readNameToken() throws IOException, FastXmlException
    {
        skipWhitespace();

        sb.setLength(0);

        int ch = getc();
        if (!isValidNameCharacter(ch)) throwParseError("Invalid name.");

        final TextCharBuilder sb = this.sb;

        do
        {
            sb.append((char)ch);
            ch = getc();
        }
        while (isValidNameCharacter(ch));

        ungetc(ch);

        return sb;
    }

    /**
     * -1 marks an empty slot. mUngetc is always filled before mUngetc2.
     */
    private int mUngetc = -1;
    private int mUngetc2 = -1;
    private Reader mReader;
    private boolean mUseNamespaces;
    /**
     * Indexed by depth. Entries at or above the pointer are spare descriptions kept for reuse.
     */
    private ElementDescription[] mElementStack;
    private int mElementStackPointer;
    private ElementDescription mCurrentElement;
    TextCharBuilder sb = new TextCharBuilder();
    /**
     * Per-reader intern table. Keys are fixed copies and values are String.intern() results.
     */
    Hashtable<PooledCharSequence, String> sInternPool = new Hashtable<PooledCharSequence, String>();
	private TextReader textReader;
	/**
	 * Shared by every TextReader, so only one of them can be read at a time.
	 */
	private char[] textReaderBuffer = new char[1024];
	private TextCharBuilder textBuffer;
	private char[] charSequenceStack;
	/**
	 * Holds copies of attribute values. Marks taken in pushElement and released in popElement keep
	 * each element's values valid until its readEndElement.
	 */
	private CharSequencePool mCharSequencePool = new CharSequencePool();

    private static final String sWhitespaceChars = " \t\r\n";

    private Hashtable<String, String> namespaceTable = new Hashtable<String, String>();

    /**
     * Reused for every element at the same depth, so a returned description and its attribute
     * values must not be kept past readEndElement for that element or past the next
     * readStartElement at that depth.
     */
    public static class ElementDescription
    {
        private ElementDescription(FastXmlReader parent)
        {
            this.parent = parent;
        }

        /**
         * Looks only at xmlns declarations made on this element. Enclosing elements are searched
         * by the reader's own getNamespace.
         */
        public String getNamespace(String prefix)
        {
            if (mNamespaces == null) return null;
            return mNamespaces.get(prefix);
        }

        public String getNamespace()
        {
            return namespace;
        }

        public String getElementName()
        {
            return elementName;
        }

        public int getAttributeCount()
        {
            return mAttributeCount;
        }

        /**
         * Indexes at or above the count give null. Entries past the count belong to an earlier
         * element and are not cleared.
         */
        public String getAttributeName(int index)
        {
            if (index >= mAttributeCount) return null;
            return attributes[index].attribute;
        }

        public String getAttributeNamespace(int index)
        {
            if (index >= mAttributeCount) return null;
            return attributes[index].namespace;
        }

        public String getAttributeNamespaceName(int index)
        {
            if (index >= mAttributeCount) return null;
            return attributes[index].namespaceName;
        }
        public CharSequence getAttributeValue(int index)
        {
            if (index >= mAttributeCount) return null;
            return attributes[index].value;
        }

        /**
         * Matches the local name only, whatever the prefix or namespace, and returns the first
         * match.
         */
        public CharSequence getAttributeValue(String name)
        {
            for (int i = 0; i < mAttributeCount; i++)
            {
                if (attributes[i].attribute.equals(name)) { return attributes[i].value; }
            }

            return null;
        }

        /**
         * Compares against the resolved namespace URI, not the prefix. A null namespace matches
         * any attribute with the name.
         */
        public CharSequence getAttributeValue(String namespace, String name)
        {
            for (int i = 0; i < mAttributeCount; i++)
            {
                if (attributes[i].attribute.equals(name) && (namespace == null ||
                        namespace.equals(attributes[i].namespace)))
                {
                    return attributes[i].value;
                }
            }

            return null;
        }

        /**
         * The value is copied into the reader's pool, because the builder passed in is overwritten
         * by the next token.
         */
        private void addAttribute(String namespaceName, String attribute, CharSequence value)
        {
            Attribute att = allocateAttribute();

            att.namespaceName = namespaceName;
            att.attribute = attribute;
            att.value = parent.mCharSequencePool.allocate(value);
        }

        /**
         * Attribute objects are kept across reuse of the description, so new objects are created
         * only when an element has more attributes than any earlier one at this depth. The array
         * starts at 8 and doubles.
         */
        private Attribute allocateAttribute()
        {
            if (attributes == null)
            {
                attributes = new Attribute[8];
            }
            else if (mAttributeCount >= attributes.length)
            {
                growAttributes();
            }
            Attribute result = attributes[mAttributeCount];
            if (result == null)
            {
                result = new Attribute();
                attributes[mAttributeCount] = result;
            }
            mAttributeCount++;
            return result;
        }

        private void growAttributes()
        {
            Attribute[] temp = new Attribute[attributes.length * 2];
            int i = 0;
            while (i < attributes.length)
            {
                temp[i] = attributes[i];
                i++;
            }
            attributes = temp;
        }


        String namespaceName;
        String elementName;
        String namespace;
        int mAttributeCount;
        private boolean mIsSelfClosed;
        private Attribute[] attributes;
        private int mCharSequencePoolMark;
		Hashtable<String, String> mNamespaces;
		private FastXmlReader parent;
		private char[] mCharSequenceBuffer;

        /**
         * Only the count and flags are cleared. Old Attribute objects stay in the array for reuse.
         */
        void reset()
        {
            mIsSelfClosed = false;
            mAttributeCount = 0;
            if (mNamespaces!=null)mNamespaces.clear();
        }

        /**
         * A later declaration of the same prefix on one element replaces the earlier one.
         */
        public void addNamespace(String key, String value)
        {
            if (mNamespaces == null)
            {
                mNamespaces = new Hashtable<String, String>();
            }

            mNamespaces.put(key, value);
        }

        public boolean isSelfClosed()
        {
            return mIsSelfClosed;
        }


        /**
         * The default is used only when the attribute is absent or empty. Otherwise only the
         * digits are kept, so "abc" gives 0 and "-7" gives 7.
         */
        public int getIntAttributeValue(String name, int defaultValue)
        {
            CharSequence s = getAttributeValue(name);
            if (s==null || s.length()==0)return defaultValue;
            
            int result = 0;
            for (int i=0; i<s.length(); i++)
            {
                char ch = s.charAt(i);
                if (ch >= '0' && ch <='9')
                {
                    result = result * 10;
                    result += ch - '0';
                }
            }
            return result;
        }

        public String getStringAttributeValue(String name)
        {
            CharSequence value = getAttributeValue(name);
            return value == null ? "" : value.toString();
        }

        /**
         * Same digit rules as getIntAttributeValue, accumulated in a long, so "12345678901" keeps
         * its full value.
         */
        public long getLongAttribute(String name, int defaultValue)
        {
            CharSequence s = getAttributeValue(name);
            if (s == null || s.length() == 0) return defaultValue;

            long result = 0;
            for (int i = 0; i < s.length(); i++)
            {
                char ch = s.charAt(i);
                if (ch >= '0' && ch <= '9')
                {
                    result = result * 10L;
                    result += ch - '0';
                }
            }
            return result;
        }

        /**
         * An absent attribute gives "" and not null, the same as getStringAttributeValue.
         */
        public String getInternedAttributeValue(String name)
        {
            CharSequence value = getAttributeValue(name);
            return value != null ? parent.intern(value) : "";
        }
    };

    /**
     * namespaceName holds the prefix as written, and namespace holds the URI it resolves to, or
     * null.
     */
    private static class Attribute
    {
        public String namespaceName;
        public String attribute;
        public String namespace;
        public CharSequence value;
    }

    /**
     * Reads character data up to, but not including, the next '<', decoding entities. The '<' is
     * pushed back into the parent, so readStartElement or readEndElement can then read the tag.
     */
    private static class TextReader extends Reader
    {
        public TextReader(FastXmlReader parent)
        {
			this.parent = parent;
			readBuffer = parent.textReaderBuffer;
		}

		/**
		 * Returns -1 only when no character is available at the start. Otherwise it returns the
		 * count filled, which is less than size if '<' or end of input was reached.
		 */
		@Override
        public int read(char[] buffer, int offset, int size) throws IOException
        {
            int ch = parent.peek();
            if (ch == '<' || ch == -1) return -1;

            // The first characters go through the parent so that its pushed-back characters are used.
            final int maxInline = 2;
            // Two matches the parent's two pushback slots, so the direct reads below start after
            // any pending characters.
            int inlineEnd = size < maxInline ? size : maxInline;
            int i = 0;
            while (i < inlineEnd)
            {
                if (size == 0) return 0;

                ch = parent.getc();
                if (ch == '<')
                {
                    parent.ungetc(ch);
                    return i;
                }
                if (ch == -1) return i;
                if (ch == '&')
                {
                    try
                    {
						ch = parent.readEntity();
					}
                    catch (FastXmlException e)
                    {
						throw new CharacterCodingException();
					}
                }

                buffer[offset++] = (char)ch;

                i++;
            }

            // From here the parent's reader is used directly, skipping the getc bookkeeping for
            // each character.
            Reader reader = parent.mReader;

            while (i < size)
            {
                ch = reader.read();
                if (ch == '<')
                {
                    parent.ungetc(ch);
                    return i;
                }
                if (ch == -1) return i;

                if (ch == '&')
                {
					try
                    {
						ch = localReadEntity();
					}
                    catch (FastXmlException e)
                    {
						throw new CharacterCodingException();
					}
                }

                buffer[offset++] = (char)ch;

                i++;
            }

            // A full buffer returns size, and the caller reads again for more.
            return size;
        }

		/**
		 * Reads an entity straight from the underlying reader, after '&'. It returns the decoded
		 * char, cast down like the parent's numeric entities.
		 */
		private char localReadEntity() throws IOException, FastXmlException
        {
			Reader reader = parent.mReader;

			// The '&' is already consumed and the first letter is read here, so the suffixes below
			// leave that letter out: "&gt;" reads 'g' and then "t;".
			int ch = reader.read();
			switch (ch)
			{
			case 'a':
				int ch2 = reader.read();
				if (ch2 == 'p')
				{
					readLiteralEntity(reader, "os;");
					ch = '\'';
				}
				else if (ch2 == 'm')
				{
					readLiteralEntity(reader, "p;");
					ch = '&';
				}
				else
				{
					readLiteralEntity(reader, "t;");
					ch = '<';
				}
				break;

			case 'g':
				readLiteralEntity(reader, "t;");
				ch = '>';
				break;

			case 'l':
				readLiteralEntity(reader, "t;");
				ch = '<';
				break;

			case 'q':
				readLiteralEntity(reader, "uot;");
				ch = '\"';
				break;

			case '#':
				// For decimal, this character is already the first digit and seeds ch2 in the loop
				// below.
				ch = reader.read();
				if (ch == 'x' || ch == 'X')
				{
					ch = 0;
					// Example: "&#x4A;" gives 4*16+10 = 74, which is 'J'.
					for (;;)
					{
						ch2 = reader.read();
						if (ch2 == ';') break;
						if (ch2 == -1) parent.throwParseError("Unexpected end of file.");
						if (ch2 >= '0' && ch2 <= '9')
						{
							ch2 -= '0';
						}
						else if (ch2 >= 'a' && ch2 <= 'f')
						{
							ch2 -= 'a';
							ch2 += 10;
						}
						else if (ch2 >= 'A' && ch2 <= 'F')
						{
							ch2 -= 'A';
							ch2 += 10;
						}
						else
						{
							// characters that are not hex digits are ignored
							continue;
						}

						ch *= 16;
						ch += ch2;
					}
				}
				else
				{
					// Non-digits are skipped, not rejected: "&#6x5;" yields 65.
					ch2 = ch;
					ch = 0;
					for (;;)
					{
						if (ch2 == ';') break;
						if (ch2 == -1) parent.throwParseError("Unexpected end of file.");
						if (ch2 >= '0' && ch2 <= '9')
						{
							ch *= 10;
							ch += ch2 - '0';
						}

						ch2 = reader.read();
					}
				}
				break;

			default:
				parent.throwParseError("Invalid XML entity.");
			}

			return (char)ch;
        }

		private void readLiteralEntity(Reader reader, String suffix) throws IOException, FastXmlException
        {
            for (int i=0; i<suffix.length(); i++)
            {
                if (reader.read() != suffix.charAt(i))
                {
                    parent.throwParseError("Invalid XML entity.");
                }
            }
        }

        /**
         * Serves single characters from readBuffer, refilling it through the bulk read. Once the
         * bulk read has returned -1, every later call returns -1 without reading.
         */
        @Override
		public int read() throws IOException
        {
			if (readPosition >= endOfReadBuffer)
            {
				if (endOfReadBuffer == -1) return -1;
				endOfReadBuffer = read(readBuffer, 0, readBuffer.length);
				readPosition = 0;
				if (endOfReadBuffer == -1) return -1;
			}
			return readBuffer[readPosition++];
		}

		@Override
		public void close() throws IOException
		{
		}

		FastXmlReader parent;
		private char[] readBuffer;
		/**
		 * Starts at 0 along with readPosition, so the first call refills the buffer.
		 */
		private int endOfReadBuffer;
		private int readPosition;

	}
    
	/**
	 * A growable char buffer that is also a CharSequence. Its hashCode and equals work on content,
	 * so it can be used for intern-table lookups without creating a String.
	 */
	private static class TextCharBuilder implements CharSequence
    {
        char[] mBuffer;
        int mOffset;
        int mLength;
        private int mHash;

        public TextCharBuilder()
        {
            mBuffer = new char[128];
        }
        
        /**
         * A view sharing the parent's array, so later writes to the parent change what the view
         * returns.
         */
        private TextCharBuilder(TextCharBuilder ccb, int start, int end)
        {
            mBuffer = ccb.mBuffer;
            mOffset = ccb.mOffset+start;
            mLength = end - start;
		}

        public char charAt(int index)
        {
            return mBuffer[mOffset+index];
        }

        public int length()
        {
            return mLength;
        }

        public CharSequence subSequence(int start, int end)
        {
            return new TextCharBuilder(this, start, end);
        }

        /**
         * Only the length is reset, and characters stay in the array. The cached hash is cleared
         * so that it is computed again for the new content.
         */
        void setLength(int length)
        {
            mLength = length;
            mHash = 0;
        }
        
        /**
         * Pulls until the reader returns -1, growing first whenever the buffer is full so that
         * each read gets room for at least one character.
         */
        public void append(TextReader tr) throws IOException
        {
            for (;;)
            {
                if (mLength == mBuffer.length) grow();

                int count = tr.read(mBuffer, mLength, mBuffer.length-mLength);
                if (count == -1) break;

                mLength += count;
            }
            mHash = 0;
		}

        public void append(char c) throws IOException
        {
            if (mLength == mBuffer.length) grow();

            mBuffer[mLength++] = c;
            mHash = 0;
        }

		/**
		 * Doubles capacity and copies only the first mLength characters. The initial size is 128.
		 */
		private void grow()
        {
			char[] temp = new char[mBuffer.length*2];
			System.arraycopy(mBuffer, 0, temp, 0, mLength);
			mBuffer = temp;
		}

        public String toString()
        {
            return new String(mBuffer, mOffset, mLength);
        }
        
        public int hashCode()
        {
            if (mHash==0)makeHash();
            return mHash;
		}

        /**
         * Walks from the last character back with powers of 31, matching String.hashCode. For
         * "ab", it gives 'b'*1 + 'a'*31 = 98 + 3007 = 3105.
         */
        private void makeHash()
        {
            int i = mOffset+mLength-1;
            int multiplier = 1;
            int result = 0;
            for (int count=0; count<mLength; count++)
            {
                result += mBuffer[i--]*multiplier;
                multiplier *= 31;
            }
            
            mHash = result;
        }

        /**
         * Any CharSequence with the same characters counts as equal, which lets builders be
         * compared with the pool's keys.
         */
        public boolean equals(Object other)
        {
            if (other instanceof TextCharBuilder)
            {
                TextCharBuilder ocsb = (TextCharBuilder)other;
                if (mHash != ocsb.mHash) return false;
                if (mLength != ocsb.mLength) return false;
                int i = mOffset;
                int i2 = ocsb.mOffset;
                char[] ab = ocsb.mBuffer;
                for (int count=0; count<mLength; count++)
                {
                    char ch = mBuffer[i++];
                    char ch2 = ab[i2++];
                    if (ch != ch2) return false;
                }
                return true;
            }
            else if (other instanceof CharSequence)
            {
                CharSequence cs = (CharSequence)other;
                if (mLength != cs.length()) return false;
                int i = mOffset;
                for (int count=0; count<mLength; count++)
                {
                    char ch = mBuffer[i++];
                    char ch2 = cs.charAt(count);
                    if (ch != ch2) return false;
                }
                return true;
            }
            return false;
		}
    }

	/**
	 * The pool's current mark is reported as its size, so after every element is popped it returns
	 * to the value it had before parsing.
	 */
	public static class TestInstrumentation
    {
        public static int getCharSequencePoolSize(FastXmlReader parser)
        {
            return parser.mCharSequencePool.mark();
        }
    }

	/**
	 * Thrown for malformed input such as a missing '>', mis-nested tags, bad entities or early end
	 * of input.
	 */
	public static class FastXmlException extends Exception
    {
	    private static final long serialVersionUID = -4850236055718194223L;

		public FastXmlException()
	    {
	        super();
	    }

	    public FastXmlException(String detailMessage, Throwable throwable)
	    {
	        super(detailMessage, throwable);
	    }

	    public FastXmlException(String detailMessage)
	    {
	        super(detailMessage);
	    }

	    public FastXmlException(Throwable throwable)
	    {
	        super(throwable);
	    }
	}
}
