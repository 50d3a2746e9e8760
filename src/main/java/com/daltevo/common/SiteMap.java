/*
 * Parses an XML asset into a tree of title and url nodes, built from siteMapNode elements nested
 * under a siteMap root, then addresses that tree by a flat depth-first index. Index 0 is the first
 * top-level node, and each node comes right before its whole subtree, so for A(B, C), D the
 * indices are A=0, B=1, C=2, D=3. Parsing runs once in the constructor, and any parse or read
 * failure surfaces there as a RuntimeException. The index methods recurse through the lists and
 * use getChildCount to jump over each subtree they did not match.
 */
package com.daltevo.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SiteMap {
    public class SiteMapNode {
        private final String title;
        private final String url;
        private final List<SiteMapNode> children;

        public SiteMapNode(String title, String url, List<SiteMapNode> children) {
            this.title = title;
            this.url = url;
            this.children = children;
        }

        public String getTitle() { return title; }

        public String getUrl() { return url; }

        public List<SiteMapNode> getChildren() { return children; }
    }

    private final List<SiteMapNode> children;

    public SiteMap(Context context, String filename) {
        try {
            children = readSiteMap(context, filename);
        } catch (Exception e) {
            throw new RuntimeException("SiteMap parse failed.", e);
        }
    }

    /**
     * Opens the asset and calls nextTag to move the parser onto the root start tag. The finally
     * block closes the stream whether parsing succeeds or throws. An IOException becomes a
     * RuntimeException without its cause.
     */
    private List<SiteMapNode> readSiteMap(Context context, String filename) throws XmlPullParserException {
        try {
            InputStream siteMapStream;
            AssetManager assetManager = context.getAssets();
            siteMapStream = assetManager.open(filename);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(siteMapStream, null);
                parser.nextTag();
                return readSiteMap(parser);
            } finally {
                siteMapStream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Invalid site map.");
        }
    }

    public int getChildCount() {
        return getChildCount(children);
    }

    /**
     * Counts descendants at every depth, not just direct children, since each child adds itself
     * plus its own subtree. For A(B, C), D this returns 4, and an empty list gives 0.
     */
    private int getChildCount(List<SiteMapNode> children) {
        int count = 0;
        for (SiteMapNode child : children) {
            count += getChildCount(child.getChildren()) + 1;
        }
        return count;
    }

    public int getParentIndex(int startNodeIndex) {
        return getParentIndex(children, 0, startNodeIndex);
    }

    /**
     * nodeIndex is the flat index of this list's first entry, and parentIndex is the index of the
     * node owning the list, or -1 at the top level. Tracing startNodeIndex 2 on A(B, C), D: A is
     * 0, so the recursion into A's list starts at 1 with parent 0. B at 1 misses, and C at 2
     * matches and returns 0. A top-level node returns -1, the same value used for not found.
     */
    private int getParentIndex(List<SiteMapNode> children, int nodeIndex, int startNodeIndex) {
        int parentIndex = nodeIndex - 1;
        for (int i = 0; i < children.size(); i++) {
            SiteMapNode child = children.get(i);
            if (nodeIndex == startNodeIndex) {
                return parentIndex;
            }
            nodeIndex++;
            int index = getParentIndex(child.getChildren(), nodeIndex, startNodeIndex);
            if (index != -1) {
                return index;
            }
            nodeIndex += getChildCount(child.getChildren());
        }
        return -1;
    }

    public int getIndex(String url) {
        return getIndex(children, 0, url);
    }

    private int getIndex(List<SiteMapNode> children, int nodeIndex, String url) {
        for (int i = 0; i < children.size(); i++) {
            SiteMapNode child = children.get(i);
            if (child.getUrl().equals(url)) {
                return nodeIndex;
            }
            nodeIndex++;
            int index = getIndex(child.getChildren(), nodeIndex, url);
            if (index != -1) {
                return index;
            }
            nodeIndex += getChildCount(child.getChildren());
        }
        return -1;
    }

    public SiteMapNode getNode(int index) {
        return getNode(children, index);
    }
    /**
     * The recursive call gets its own copy of index, so after an unmatched subtree the caller
     * subtracts that subtree's size itself. For index 2 on A(B, C), D: A leaves 1, inside A's list
     * B leaves 0, and C is returned. A negative or too large index never reaches 0 and yields
     * null.
     */
    public SiteMapNode getNode(List<SiteMapNode> children, int index) {
        for (int i = 0; i < children.size(); i++) {

            SiteMapNode child = children.get(i);
            if (index == 0) {
                return child;
            }
            index -= 1;
            SiteMapNode node = getNode(child.getChildren(), index);
            if (node != null) {
                return node;
            }
            index -= getChildCount(child.getChildren());
        }
        return null;
    }

    /**
     * readSiteMapNode or skip consumes each nested element whole, so the first END_TAG seen at
     * this level is the root's own. Text events are ignored, and elements with other names are
     * skipped along with their contents.
     */
    private List<SiteMapNode> readSiteMap(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<SiteMapNode> children = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, null, "siteMap");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("siteMapNode")) {
                children.add(readSiteMapNode(parser));
            } else {
                skip(parser);
            }
        }
        return children;
    }

    private SiteMapNode readSiteMapNode(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "siteMapNode");
        String title = parser.getAttributeValue(null, "title");
        String url   = parser.getAttributeValue(null, "url");
        List<SiteMapNode> children = new ArrayList<SiteMapNode>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("siteMapNode")) {
                children.add(readSiteMapNode(parser));
            } else {
                skip(parser);
            }
        }
        return new SiteMapNode(title, url, children);
    }

    /**
     * Counts nesting depth from the current start tag until it returns to zero. For <a><b/></a>,
     * depth is 1 at a, 2 at b's start, 1 at b's end and 0 at a's end, which leaves the parser on
     * a's end tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public List<SiteMapNode> getChildren() {
        return children;
    }
}
