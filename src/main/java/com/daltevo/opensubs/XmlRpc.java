/*
 * Sends XML-RPC calls over HTTP and turns the replies into plain Java values. call serializes the
 * method name and arguments into a methodCall document with appendValue. It POSTs that document
 * through the shared OkHttp client, retrying only on 503, and hands the reply body to
 * parseResponse. Parsing runs through a chain of StructuredSaxParser subclasses, one pushed per
 * element level: methodResponse, params, param, value, and then struct, array or a typed scalar.
 * Each child's result is passed up through endChildElement until the document parser yields an
 * Object[] of the reply's params, where structs become RpcStruct, arrays Object[], and scalars
 * Integer, Boolean, Double, String, Date or null.
 */
package com.daltevo.opensubs;

import android.content.Context;

import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Instances carry the User-Agent sent with every request. The response parsers are inner classes
 * so they can reach assertName.
 */
public class XmlRpc {

    /**
     * Paired by index with ESCAPE_CHARACTERS: the character at position n is replaced by the
     * entity at position n, so '&' at index 1 becomes &amp;.
     */
    private static final String[] ESCAPE_ENTITIES = { "&quot;", "&amp;", "&apos;", "&lt;", "&gt;" };
    private static final String ESCAPE_CHARACTERS = "\"&'<>";
    private static final boolean DEBUG = false;

    private final Context context;
    private final boolean useGzip;
    private final String userAgent;

    public XmlRpc(Context context, String userAgent, boolean useGzip) {
        this.context = context;
        this.useGzip = useGzip;
        this.userAgent = userAgent;
    }

    /**
     * Extends IOException so call can report bad HTTP status, retry exhaustion and malformed
     * replies through its single declared exception type. For status failures the code is attached
     * as an HttpErrorException cause.
     */
    public static class XmlRpcException extends IOException {

        public XmlRpcException() {

        }

        public XmlRpcException(String message) {
            super(message);
        }

        public XmlRpcException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * With these values, a server that answers 503 every time gets three requests, each followed
     * by a one second sleep, so call gives up after about three seconds of waiting.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_INTERVAL_MS = 1000;

    private static final MediaType XML_TYPE = MediaType.parse("text/xml");

    /**
     * Returns the decoded params of the reply in document order. An unsupported argument type
     * throws InvalidParameterException while the body is being built, before any request is sent.
     */
    public Object[] call(String url, String method, Object... params) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append("<methodCall>");
        builder.append("<methodName>");
        builder.append(method);
        builder.append("</methodName>");
        builder.append("<params>");
        // Each argument becomes one param in the order given; with no arguments the params element
        // is empty.
        for (Object param : params) {
            builder.append("<param>");
            appendValue(builder, param);
            builder.append("</param>");
        }
        builder.append("</params>");
        builder.append("</methodCall>");
        Response httpResponse;
        int retries = 0;
        while (true) {
            // The body string is built once, but the request and its body object are rebuilt on
            // each attempt.
            OkHttpClient httpClient = OkHttpClientInstance.getInstance();
            RequestBody requestBody = RequestBody.create(XML_TYPE, builder.toString());
            Request request = new Request.Builder().url(url).addHeader("User-Agent", userAgent).method("POST", requestBody).build();
            httpResponse = httpClient.newCall(request).execute();
            // Only 503 loops. A 200 leaves the loop with the response still open for parsing, and
            // any other status closes it and fails at once; for example, 404 gives an
            // XmlRpcException caused by HttpErrorException(404).
            if(httpResponse.code() != 503) {
                if(httpResponse.code() != 200) {
                    httpResponse.close();
                    throw new XmlRpcException("Request failed.", new HttpErrorException(httpResponse.code()));
                }
                break;
            } else {
                // Service unavailable: wait and retry a limited number of times.
                try {
                    Thread.sleep(RETRY_INTERVAL_MS);
                } catch(InterruptedException e) {
                    // An interrupt during the wait ends the retries and reports the 503 that was
                    // being waited on.
                    httpResponse.close();
                    throw new XmlRpcException("Request failed.", new HttpErrorException(httpResponse.code()));
                }
                ++retries;
                httpResponse.close();
                // Tracing MAX_RETRIES of 3: the third 503 raises retries to 3 and throws after its
                // sleep, so no fourth request is made.
                if(retries >= MAX_RETRIES) {
                    throw new XmlRpcException("Request failed. Try again later.", new HttpErrorException(503));
                }
            }
        }
        // Both the response and its reader are closed when parsing finishes or throws; the
        // response kept from the loop stays open until this point.
        try(Response response = httpResponse; Reader reader = response.body().charStream()) {
            return parseResponse(reader);
        }
    }

    /**
     * Writes one value as an XML-RPC element, recursing for arrays and RpcStruct members. Type
     * checks compare exact classes, so only String, Integer, Long, Boolean and Double are accepted
     * as scalars; a Short, Float or Character throws InvalidParameterException.
     */
    private static void appendValue(StringBuilder builder, Object object) {
        if(object == null) {
            builder.append("<nil/>");
            return;
        }
        Class<?> objectClass = object.getClass();
        // Reflection covers primitive arrays too: an int[] of {1, 2} yields two int elements,
        // because Array.get boxes each entry to Integer.
        if(objectClass.isArray()) {
            builder.append("<array><data>");
            int length = Array.getLength(object);
            for(int i = 0 ; i < length ; ++i) {
                Object o = Array.get(object, i);
                appendValue(builder, o);
            }
            builder.append("</data></array>");
        } else if(object instanceof RpcStruct) {
            RpcStruct struct = (RpcStruct)object;
            builder.append("<struct>");
            // Member names are written as given, without xmlEscape. Values go through appendValue,
            // so they may be nested structs or arrays.
            for(String name : struct.keySet()) {
                Object value = struct.get(name);
                builder.append("<member><name>");
                builder.append(name);
                builder.append("</name><value>");
                appendValue(builder, value);
                builder.append("</value></member>");
            }
            builder.append("</struct>");
        } else {
            String tag;
            String param;
            if(objectClass == String.class) {
                tag = "string";
                param = xmlEscape((String)object);
            } else if(objectClass == Integer.class) {
                tag = "int";
                param = object.toString();
            } else if(objectClass == Long.class) {
                // Longs are sent as strings.
                tag = "string";
                // For example, 5000000000L is written as <string>5000000000</string>, so values
                // beyond the int range still reach the server.
                param = Long.toString((long)(Long)object);
            } else  if(objectClass == Boolean.class) {
                tag = "boolean";
                // true is written as 1 and false as 0, the same digit the reply parser treats as
                // true.
                param = ((boolean)(Boolean)object) ? "1" : "0";
            } else if(objectClass == Double.class) {
                tag = "double";
                param = Double.toString((double)(Double)object);
            } else {
                throw new InvalidParameterException("Usupported type: " + objectClass.getName());
            }
            builder.append("<");
            builder.append(tag);
            builder.append(">");
            builder.append(param);
            builder.append("</");
            builder.append(tag);
            builder.append(">");
        }
    }

    /**
     * Replaces the five characters in ESCAPE_CHARACTERS with entities, so a<b becomes a&lt;b. The
     * first pass only scans, so input needing no escape is returned as the same instance with no
     * new builder.
     */
    private static String xmlEscape(final String input) {
        boolean escapeNeeded = false;
        for(int i = 0 ; i < input.length() ; ++i) {
            char ch = input.charAt(i);
            if (ESCAPE_CHARACTERS.indexOf(ch) != -1) {
                escapeNeeded = true;
                break;
            }
        }
        if(escapeNeeded) {
            StringBuilder sb = new StringBuilder();
            for(int i = 0 ; i < input.length() ; ++i) {
                char ch = input.charAt(i);
                int n = ESCAPE_CHARACTERS.indexOf(ch);
                if(n == -1) {
                    sb.append(ch);
                } else {
                    // Index n from ESCAPE_CHARACTERS selects the matching entity; for example, a"b
                    // becomes a&quot;b.
                    sb.append(ESCAPE_ENTITIES[n]);
                }
            }
            return sb.toString();
        } else {
            return input;
        }
    }

    /**
     * Every failure, including a SAX error from the parser chain or a result that is not an
     * Object[], is wrapped as an XmlRpcException with the message Invalid response.
     */
    private Object[] parseResponse(Reader reader) throws IOException {
        try {
            StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
            MethodResponseDocumentParser parser = new MethodResponseDocumentParser();
            return (Object[])driver.parse(reader, parser);
        } catch (Exception e) {
            throw new XmlRpcException("Invalid response.", e);
        }
    }

    private String readString(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder sb = new StringBuilder();

        while(true) {
            String line = bufferedReader.readLine();
            if(line == null) {
                return sb.toString();
            }
            sb.append(line);
        }
    }

    /**
     * Used by the two top parsers to require one exact element name. A mismatch throws a
     * SAXException, which fails the whole parse through parseResponse.
     */
    private void assertName(String desiredName, String localName) throws SAXException {
        if(!desiredName.equals(localName)) {
            throw new SAXException("Expecting <" + desiredName + "> element.");
        }
    }

    /**
     * Expects a dashed date, a T, seconds and a numeric zone offset such as +0000. Text in any
     * other layout makes parseObject throw a ParseException.
     */
    private static SimpleDateFormat ISO8601DATETIMETZFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Root of the chain. The only top element it accepts is methodResponse, and the Object[] built
     * below it becomes the parse result.
     */
    private class MethodResponseDocumentParser extends StructuredSaxParser {

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            assertName("methodResponse", localName);
            push(new MethodResponseParser());
            return true;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
            setResult(result);
        }
    }

    /**
     * Accepts only params, so a reply that carries a fault element instead fails assertName and
     * reaches the caller as an XmlRpcException.
     */
    private class MethodResponseParser extends StructuredSaxParser {

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            assertName("params", localName);
            push(new ParamsResponseParser());
            return true;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
            setResult(result);
        }
    }

    /**
     * Collects each param's decoded value in document order. Children other than param are not
     * pushed and add nothing.
     */
    private class ParamsResponseParser extends StructuredSaxParser {
        private List<Object> result = new ArrayList<>();

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if(!"param".equals(localName)) {
                return false;
            }
            push(new ParamResponseParser());
            return true;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
            this.result.add(result);
        }

        @Override
        public void endElement() throws SAXException {
            // A params element with no param children yields a zero-length array, not null.
            Object[] arr = new Object[result.size()];
            setResult(result.toArray(arr));
        }
    }

    private class ParamResponseParser extends StructuredSaxParser {

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if(!"value".equals(localName)) {
                return false;
            }
            push(new ValueResponseParser());
            return true;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
            setResult(result);
        }
    }

    /**
     * Decodes one value element by pushing a parser chosen from its child's name. struct and array
     * have their own parsers, and any other name is treated as a scalar type tag, which
     * TypedValueResponseParser checks later.
     */
    private class ValueResponseParser extends StructuredSaxParser {

        private boolean hasChild;

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Set before dispatch so endElement knows a child element supplied the result.
            hasChild = true;
            if("struct".equals(localName)) {
                push(new StructResponseParser());
                return true;
            } else if("array".equals(localName)) {
                push(new ArrayResponseParser());
                return true;
            } else {
                push(new TypedValueResponseParser(localName));
                return true;
            }
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
            setResult(result);
        }

        @Override
        public void endElement() throws SAXException {
            // A value without a type element is a string.
            if(!hasChild) {
                // For example, <value>abc</value> gives the String abc.
                setResult(getText());
            }
        }
    }

    /**
     * Unlike a struct, which skips unknown children, an array must contain data, and anything else
     * aborts the parse.
     */
    private class ArrayResponseParser extends StructuredSaxParser {
        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if(!"data".equals(localName)) {
                throw new SAXException("Invalid array value.");
            }
            push(new ArrayDataResponseParser());
            return true;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
            setResult(result);
        }
    }

    /**
     * Each value inside data becomes one element, in order, so nested arrays decode to Object[]
     * within Object[]. An empty data element gives a zero-length array.
     */
    private class ArrayDataResponseParser extends StructuredSaxParser {
        private List<Object> result = new ArrayList<>();

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if(!"value".equals(localName)) {
                throw new SAXException("Invalid array data.");
            }
            push(new ValueResponseParser());
            return true;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
            this.result.add(result);
        }

        @Override
        public void endElement() {
            Object[] arr = new Object[result.size()];
            setResult(result.toArray(arr));
        }
    }

    /**
     * Builds an RpcStruct from member children, storing each name with its decoded value. Other
     * children are not pushed.
     */
    private class StructResponseParser extends StructuredSaxParser {
        RpcStruct result;

        StructResponseParser() {
            result = new RpcStruct();
        }

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if(!"member".equals(localName)) {
                return false;
            }
            push(new MemberResponseParser());
            return true;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
            // MemberResponseParser sets a MemberResult or throws, so the cast holds for each
            // member that reaches here.
            MemberResult memberResult = (MemberResult)result;
            this.result.put(memberResult.name, memberResult.value);
        }

        @Override
        public void endElement() throws SAXException {
            setResult(result);
        }
    }

    /**
     * Carries one decoded member up from MemberResponseParser to StructResponseParser.
     */
    private static class MemberResult {
        public String name;
        public Object value;

        public MemberResult(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Keeps the name and value results of one member until the member element ends.
     */
    private class MemberResponseParser extends StructuredSaxParser {
        private String name;
        private Object value;

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if("name".equals(localName)) {
                push(new NameResponseParser());
                return true;
            } else if("value".equals(localName)) {
                push(new ValueResponseParser());
                return true;
            }
            return false;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
            if("name".equals(localName)) {
                this.name = (String)result;
            } else if("value".equals(localName)) {
                value = result;
            }
        }

        @Override
        public void endElement() throws SAXException {
            String name = this.name;
            // A member with no name fails the parse, while a missing value is kept as null.
            if(name == null) {
                throw new SAXException("Member name not found.");
            }
            setResult(new MemberResult(name, value));
        }
    }

    /**
     * Takes a member name from the element's text; nested elements are not pushed.
     */
    private class NameResponseParser extends StructuredSaxParser {

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            return false;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {

        }

        @Override
        public void endElement() throws SAXException {
            String name = getText();
            setResult(name);
        }
    }

    /**
     * Converts the text of a scalar type element according to the tag name passed in by
     * ValueResponseParser.
     */
    private class TypedValueResponseParser extends StructuredSaxParser {

        private final String localName;

        TypedValueResponseParser(String localName) {
            this.localName = localName;
        }

        @Override
        public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            return false;
        }

        @Override
        public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
        }

        @Override
        public String getText() {
            return super.getText();
        }

        @Override
        public void endElement() throws SAXException {
            String text = getText();
            Object result = text;
            int n;
            // First maps the tag to a code, with i4 and int sharing 0, then converts by code. Any
            // unknown tag, such as base64, gets -1 and throws in the default branch below.
            switch(localName) {
                case "i4" :
                case "int" :
                    n = 0;
                    break;
                case "boolean" :
                    n = 1;
                    break;
                case "double" :
                    n = 2;
                    break;
                case "string" :
                    n = 3;
                    break;
                case "dateTime.iso8601" :
                    n = 4;
                    break;
                case "nil" :
                    n = 5;
                    break;
                default :
                    n = -1;
            }
            switch(n) {
                case 0 :
                    try {
                        // For example, 42 becomes Integer 42, while non-numeric text or a number
                        // outside the int range throws.
                        result = Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        throw new SAXException(e);
                    }
                    break;
                case 1 :
                    // Only the exact text 1 is true; 0, true or an empty element all give false.
                    result = "1".equals(text);
                    break;
                case 2 :
                    try {
                        result = Double.parseDouble(text);
                    } catch (NumberFormatException e) {
                        throw new SAXException("Invalid value.", e);
                    }
                    break;
                case 3 :
                    break;
                case 4 :
                    try {
                        // The parsed value is a java.util.Date.
                        result =  ISO8601DATETIMETZFORMAT.parseObject(text);
                    } catch (ParseException e) {
                        throw new SAXException("Invalid value.", e);
                    }
                    break;
                case 5 :
                    // nil yields null, the same tag appendValue writes for a null argument.
                    result = null;
                    break;
                default :
                    throw new SAXException("Invalid typed value: " + localName);
            }
            setResult(result);
        }
    }
}
