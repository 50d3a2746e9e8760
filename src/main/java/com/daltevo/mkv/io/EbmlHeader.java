package com.daltevo.mkv.io;

import com.daltevo.common.LocalizedIoException;

/**
 * An ebml header within an ebml document.
 */
public class EbmlHeader
{
    private long ebmlVersion;
    private long ebmlReadVersion;
    private int ebmlMaxIdLength;
    private int ebmlMaxSizeElement;
    private String docType;
    private long docTypeVersion;
    private long docTypeReadVersion;

    EbmlHeader(EbmlReader parser, MkvVariant rootNode) throws LocalizedIoException, InterruptedException {

        parser.pushElement(rootNode);
        try{
            MkvVariant node;
            while ((node = parser.read()) != null)
            {
                switch (node.getId())
                {
                    case EBMLVersion:
                        this.ebmlVersion = node.getUnsignedInteger();
                        break;
                    case EBMLReadVersion:
                        this.ebmlReadVersion = node.getUnsignedInteger();
                        break;
                    case EBMLMaxIDLength:
                        this.ebmlMaxIdLength = (int) node.getUnsignedInteger();
                        break;
                    case EBMLMaxSizeElement:
                        this.ebmlMaxSizeElement = (int) node.getUnsignedInteger();
                        break;
                    case EBMLDocType:
                        this.docType = node.getString();
                        break;
                    case DocTypeVersion:
                        this.docTypeVersion = node.getUnsignedInteger();
                        break;
                    case DocTypeReadVersion:
                        this.docTypeReadVersion = node.getUnsignedInteger();
                        break;
                    default:
                        parser.skip(node);
                }

                if(ebmlMaxSizeElement == 0)
                    this.ebmlMaxSizeElement = EbmlReader.DEFAULT_MAX_SIZE_ELEMENT;
                if(ebmlMaxIdLength == 0)
                    this.ebmlMaxIdLength = EbmlReader.DEFAULT_MAX_ID_LENGTH;
            }
        } finally {
            parser.popElement();
        }
    }

    /**
     * Gets the version of EBML used to create the header.
     */
    public long getEbmlVersion()
    {
        return ebmlVersion;
    }

    /**
     * The minimum EBML version a parser has to support to read this file.
     */
    public long getEbmlReadVersion()
    {
        return ebmlReadVersion;
    }

    /**
     * The maximum length of the IDs you'll find in this file (4 or less in Matroska).
     */
    public int getEbmlMaxIdLength()
    {
        return ebmlMaxIdLength;
    }

    /**
     * The maximum length of the sizes you'll find in this file (8 or less in Matroska). This
     * references the EBML sizes (not the Element values).
     */
    public int getEbmlMaxSizeElement()
    {
        return ebmlMaxSizeElement;
    }

    /**
     * A string that describes the type of document that follows this EBML header. "matroska" in our case
     * or "webm"
     */
    public String getDocType()
    {
        return docType;
    }

    /**
     * The version of DocType interpreter used to create the file.
     */
    public long getDocTypeVersion()
    {
        return docTypeVersion;
    }

    /**
     * The minimum DocType version an interpreter has to support to read this file.
     */
    public long getDocTypeReadVersion()
    {
        return docTypeReadVersion;
    }
}
