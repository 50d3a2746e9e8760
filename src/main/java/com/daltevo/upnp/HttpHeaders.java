/*
 * Parses the start line and header fields of an HTTP or SSDP message from either a character
 * Reader or a byte InputStream, both constructors following the same steps. A start line beginning
 * with HTTP is read as a status line into result and resultMessage, any other as a request line
 * into verb, request and protocol. Header names are stored upper-cased for case-insensitive
 * lookup, and OPT headers register an extension namespace prefix that getExtensionHeader uses.
 */
package com.daltevo.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class HttpHeaders {
  String verb;
  int result;
  String resultMessage;
  /**
   * Upper-cased header name to trimmed value; a repeated header keeps its last value.
   */
  Map<String, String> dictionary;
  /**
   * Extension URI from an OPT header to its ns prefix.
   */
  Map<String, String> extensionNamespaceDictionary;
  String request;
  String protocol;

  public String getRequest() {
    return request;
  }

  public String getProtocol() {
    return protocol;
  }

  /**
   * Reads lines until an empty one; end of input also yields an empty line, so a truncated header
   * ends parsing rather than failing.
   */
  public HttpHeaders(Reader reader) throws UpnpException {
    extensionNamespaceDictionary = new HashMap<String, String>();
    dictionary = new HashMap<String, String>();

    // Read HTTP header
    try {
      String line = ReadLine(reader);
      String[] fields = line.split(" ");
      verb = fields[0];
      if (verb.startsWith("HTTP")) {
        // e.g. HTTP/1.1 200 OK gives result 200 and resultMessage OK, and a * status is stored as
        // -1; only the third space-separated word becomes the message.
        if (fields[1].contentEquals("*")) {
          result = -1;
        } else {
          result = Integer.parseInt(fields[1]);
        }
        resultMessage = fields[2];
      } else {
        // A request line needs exactly three words, e.g. GET /description.xml HTTP/1.1.
        if (fields.length != 3) {
          throw new UpnpException("Invalid HTTP Request line: " + line);
        }
        request = fields[1];
        protocol = fields[2];
      }
    } catch (Exception ex) {
      throw new UpnpException("Invalid HTTP request received. " + ex.getMessage());
    }

    try {
      while (true) {
        String line = ReadLine(reader);
        if (line.length() == 0) {
          // End of header lines.
          return;
        }
        int colon = line.indexOf(':');
        if (colon == -1) {
          throw new UpnpException("No ':' found on header line.");
        }
        String key = line.substring(0, colon).toUpperCase().toUpperCase();
        String value = line.substring(colon + 1).trim();
        // An OPT value of a quoted URI followed by ; ns=01 maps the URI, minus its first and last
        // character, to prefix 01; OPT itself is not stored in dictionary.
        if (key.equals("OPT")) {
          String[] fields = value.split(";");
          if (fields != null && fields.length >= 2) {
            String uri = fields[0].trim();
            if (uri.length() >= 2) {
              uri = uri.substring(1, uri.length() - 1);
            }
            String mandatory = fields[1].trim();
            if (mandatory.startsWith("ns=")) {
              String prefix = mandatory.substring(3);
              extensionNamespaceDictionary.put(uri, prefix);
            }
          }
        } else {
          dictionary.put(key, value);
        }
      }
    } catch (Exception ex) {
      throw new UpnpException("Invalid HTTP header.", ex);
    }
  }

  /**
   * Same parsing as the Reader constructor, but each line is collected as bytes and decoded as
   * UTF-8.
   */
  public HttpHeaders(InputStream inputStream) throws UpnpException {
    extensionNamespaceDictionary = new HashMap<String, String>();
    dictionary = new HashMap<String, String>();
    try {
      // Read the status line of a response or the request line of a request.
      String line = readLine(inputStream);
      String[] fields = line.split(" ");
      verb = fields[0];
      if (verb.startsWith("HTTP")) {
        if (fields[1].contentEquals("*")) {
          result = -1;
        } else {
          result = Integer.parseInt(fields[1]);
        }
        resultMessage = fields[2];
      } else {
        if (fields.length != 3) {
          throw new UpnpException("Invalid HTTP Request header: " + line);
        }
        request = fields[1];
        protocol = fields[2];
      }
    } catch (Exception ex) {
      throw new UpnpException("Invalid SSDP response HTTP header received.", ex);
    }

    try {
      while (true) {
        String line = readLine(inputStream);
        if (line.length() == 0) {
          // End of header lines.
          return;
        }
        int colon = line.indexOf(':');
        if (colon == -1) {
          throw new UpnpException("No ':' found on header line.");
        }
        String key = line.substring(0, colon).toUpperCase().toUpperCase();
        String value = line.substring(colon + 1).trim();
        if (key.equals("OPT")) {
          String[] fields = value.split(";");
          if (fields != null && fields.length >= 2) {
            String uri = fields[0].trim();
            if (uri.length() >= 2) {
              uri = uri.substring(1, uri.length() - 1);
            }
            String mandatory = fields[1].trim();
            if (mandatory.startsWith("ns=")) {
              String prefix = mandatory.substring(3);
              extensionNamespaceDictionary.put(uri, prefix);
            }
          }
        } else {
          dictionary.put(key, value);
        }
      }
    } catch (Exception ex) {
      throw new UpnpException("Invalid HTTP header.", ex);
    }
  }

  /**
   * CR must be followed by LF or an exception is thrown; a bare LF also ends the line, and end of
   * input returns whatever was read.
   */
  private String readLine(InputStream inputStream) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while (true) {
      int b = inputStream.read();
      if (b == -1) {
        break;
      } else if (b == '\r') {
        if (inputStream.read() != '\n') {
          throw new Exception("Invalid cr/lf sequence in HTTP request.");
        }
        break;
      } else if (b == '\n') {
        break;
      }
      bos.write(b);
    }
    bos.close();
    byte[] buffer = bos.toByteArray();
    return new String(buffer, 0, buffer.length, "UTF-8");
  }

  public String getVerb() {
    return verb;
  }

  public int getResult() {
    return result;
  }

  public String getResultMessage() {
    return resultMessage;
  }

  /**
   * Character-based twin of readLine with the same CR/LF rules.
   */
  private String ReadLine(Reader reader) throws IOException, UpnpException {
    StringBuilder sb = new StringBuilder();
    while (true) {
      int c = reader.read();
      if (c == -1) {
        break;
      } else if (c == '\n') {
        break;
      } else if (c == '\r') {
        if (reader.read() != '\n') {
          throw new UpnpException("Invalid CR/LF sequence in HTTP header.");
        }
        break;
      }
      sb.append((char) c);
    }
    return sb.toString();
  }

  /**
   * Upper-cases the name to match how keys were stored; absent headers give null.
   */
  public String getHeader(String key) {
    key = key.toUpperCase();
    if (!dictionary.containsKey(key)) {
      return null;
    }
    return dictionary.get(key);
  }

  /**
   * e.g. a namespace mapped to prefix 01 with key NLS reads header 01-NLS.
   */
  public String getExtensionHeader(String namespace, String key) {
    String prefix = extensionNamespaceDictionary.get(namespace);
    if (prefix == null) {
      return null;
    }
    return getHeader(prefix + "-" + key);
  }

  public boolean isHttp11() {
    // Exact, case-sensitive match on the request line's protocol, so parsed responses always give
    // false.
    return protocol != null && "HTTP/1.1".equals(protocol);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getVerb() + " ");
    boolean firstPass = true;
    for (String key : dictionary.keySet()) {
      if (!firstPass) {
        sb.append("/");
      }
      firstPass = false;
      sb.append(key + ":" + dictionary.get(key));
    }
    return sb.toString();
  }
}
