/*
 * Parses an HTTP start line and header block, from either a Reader or a raw InputStream, and both
 * constructors follow the same steps. A start line beginning with HTTP is read as a status line
 * with a result code and message. Any other start line must have exactly three space-separated
 * parts, which give the verb, request target and protocol. Header lines follow until an empty
 * line, each stored under its upper-cased name with a trimmed value, so getHeader lookups ignore
 * case. Any parsing failure surfaces as UpnpException.
 */
package com.daltevo.twoplayer.Upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class HttpHeaders
{
    String verb;
    int result;
    String resultMessage;
    String request;
    String protocol;
    Map<String, String> dictionary = new HashMap<String, String>();

    public String getRequest()
    {
        return request;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public HttpHeaders(Reader reader) throws UpnpException
    {
        try
        {
            String response = ReadLine(reader);
            String[] responseParts = response.split(" ");

            verb = responseParts[0];
            if (verb.startsWith("HTTP"))
            {
                // A status of "*" is stored as -1. Because the line is split on single spaces,
                // "HTTP/1.1 200 OK" gives 200 and "OK", while "HTTP/1.1 404 Not Found" keeps only
                // "Not" as the message. A missing part throws an index exception, which the catch
                // wraps.
                if (responseParts[1].contentEquals("*"))
                    this.result = -1;
                else
                    this.result = Integer.parseInt(responseParts[1]);
                this.resultMessage = responseParts[2];
            }
            else if (responseParts.length != 3)
            {
                throw new UpnpException("Invalid HTTP Request line: " + response);
            }
            else
            {
                // For "GET /description.xml HTTP/1.1" the verb is GET, the request is
                // /description.xml and the protocol is HTTP/1.1; a status line leaves request and
                // protocol null.
                request = responseParts[1];
                protocol = responseParts[2];
            }
        }
        catch (Exception ex)
        {
            throw new UpnpException("Invalid HTTP request received. " + ex.getMessage());
        }
        try
        {
            while (true)
            {
                String line = ReadLine(reader);
                // ReadLine also returns an empty string at end of stream, so a header block cut
                // short ends the loop without error.
                if (line.length() == 0)
                    break;
                // read a header.
                int nPos = line.indexOf(':');
                // Only the first ':' splits the line, so a value containing ':' is kept whole; a
                // repeated header name keeps its last value.
                if (nPos == -1)
                    throw new UpnpException("No ':' found on header line.");
                String headerName = line.substring(0, nPos).toUpperCase();
                headerName = headerName.toUpperCase();
                dictionary.put(headerName, line.substring(nPos + 1).trim());
            }
        }
        catch (Exception ex)
        {
            throw new UpnpException("Invalid HTTP header.", ex);
        }
    }

    public HttpHeaders(InputStream inputStream) throws UpnpException
    {
        try
        {
            String response = ReadLine(inputStream);
            String[] responseParts = response.split(" ");

            verb = responseParts[0];
            if (verb.startsWith("HTTP"))
            {
                if (responseParts[1].contentEquals("*"))
                    this.result = -1;
                else
                    this.result = Integer.parseInt(responseParts[1]);
                this.resultMessage = responseParts[2];
            }
            else if (responseParts.length != 3)
            {
                throw new UpnpException("Invalid HTTP Request header: " + response);
            }
            else
            {
                request = responseParts[1];
                protocol = responseParts[2];
            }
        }
        catch (Exception ex)
        {
            throw new UpnpException("Invalid SSDP response HTTP header received.", ex);
        }
        try
        {
            while (true)
            {
                String line = ReadLine(inputStream);
                if (line.length() == 0)
                    break;
                // read a header.
                int nPos = line.indexOf(':');
                if (nPos == -1)
                    throw new UpnpException("No ':' found on header line.");
                String headerName = line.substring(0, nPos).toUpperCase();
                headerName = headerName.toUpperCase();
                dictionary.put(headerName, line.substring(nPos + 1).trim());
            }
        }
        catch (Exception ex)
        {
            throw new UpnpException("Invalid HTTP header.", ex);
        }
    }

    /**
     * Bytes are gathered up to CR LF or end of stream and decoded as UTF-8 afterwards, so
     * multi-byte characters survive. A lone LF stays in the line, and a CR followed by anything
     * but LF throws.
     */
    private String ReadLine(InputStream inputStream) throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        while (true)
        {
            int c = inputStream.read();
            if (c == -1)
                break;
            if (c == '\r')
            {
                if (inputStream.read() != '\n')
                    throw new Exception("Invalid cr/lf sequence in HTTP request.");
                break;
            }
            os.write(c);
        }
        os.close();
        byte[] data = os.toByteArray();
        return new String(data, 0, data.length, "UTF-8");
    }

    public String getVerb()
    {
        return verb;
    }

    public int getResult()
    {
        return result;
    }

    public String getResultMessage()
    {
        return resultMessage;
    }

    /**
     * Follows the same line rules as the stream version, but the characters come already decoded
     * from the Reader.
     */
    private String ReadLine(Reader reader) throws IOException, UpnpException
    {
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            int c = reader.read();
            if (c == -1)
                break;
            else if (c == '\r')
            {
                if (reader.read() != '\n')
                    throw new UpnpException("Invalid CR/LF sequence in HTTP header.");

                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }


    public String getHeader(String headerName)
    {
        // Keys were upper-cased when stored, so the name is upper-cased here too; an absent header
        // yields null.
        String s = headerName.toUpperCase();
        if (!dictionary.containsKey(s))
            return null;

        return dictionary.get(s);
    }
}
