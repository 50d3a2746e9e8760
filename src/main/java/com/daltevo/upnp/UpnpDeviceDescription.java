/*
 * Builds a tree of device descriptions from XML through nested structured SAX parsers.
 * DocumentParser accepts root, RootParser reads URLBase and the top device, DeviceParser fills one
 * description and recurses through deviceList, IconListParser gathers icons, and the service list
 * goes to UpnpServiceDescription's parser. After the parse, parse pushes the user agent down the
 * whole tree; setURLBase does the same for the base. getIconResource then picks one icon by size
 * and type and resolves its URL against that base.
 */
package com.daltevo.upnp;

import com.daltevo.media.ArtworkResource;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A UPnP device description document (root/device), with its icons, services and embedded
 * devices. Element names are matched by local name. The URL base is the document's URLBase
 * element, or null when it has none; embedded devices share the root's URL base.
 */
public class UpnpDeviceDescription {
	String deviceType, friendlyName, manufacturer, manufacturerURL, modelDescription;
	String modelName, modelNumber, modelURL, serialNumber, UDN;
	String userAgent;
	private String urlBase;
	UpnpDeviceIcon[] icons;
	/**
	 * These two start as empty arrays rather than null, so the recursive setters can loop without
	 * a check; icons, by contrast, stays null when the device lists none.
	 */
	UpnpServiceDescription[] serviceDescriptions = new UpnpServiceDescription[0];
	UpnpDeviceDescription[] subDeviceDescriptions = new UpnpDeviceDescription[0];

	UpnpDeviceDescription() {
	}

	/**
	 * Parse a device description.
	 * @param xml the description text
	 * @param userAgent the Server header the device sent with it, or null
	 * @throws UpnpException when the text is not a device description
	 */
	public static UpnpDeviceDescription parse(String xml, String userAgent) throws UpnpException {
		Object result;
		try {
			result = new StructuredSaxParserDriver().parse(xml, new DocumentParser());
		}
		catch (SAXException e) {
			throw new UpnpException("Invalid device description.", e);
		}
		// instanceof is false for null, so a document whose top element is not root, or a root
		// without a device, lands here.
		if (!(result instanceof UpnpDeviceDescription))
			throw new UpnpException("Invalid device description: no device element.");
		UpnpDeviceDescription description = (UpnpDeviceDescription) result;
		// The parsers never see the user agent; setUserAgent copies it to every embedded device at
		// any depth.
		description.setUserAgent(userAgent);
		return description;
	}

	private void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		for (UpnpDeviceDescription sub : subDeviceDescriptions)
			sub.setUserAgent(userAgent);
	}

	public String getDeviceType() { return deviceType; }
	public String getFriendlyName() { return friendlyName; }
	public String getManufacturer() { return manufacturer; }
	public String getManufacturerURL() { return manufacturerURL; }
	public String getModelDescription() { return modelDescription; }
	public String getModelName() { return modelName; }
	public String getModelNumber() { return modelNumber; }
	public String getModelURL() { return modelURL; }
	public String getSerialNumber() { return serialNumber; }
	public String getUDN() { return UDN; }
	public String getUserAgent() { return userAgent; }
	public String getURLBase() { return urlBase; }
	public UpnpDeviceIcon[] getIcons() { return icons; }
	public UpnpServiceDescription[] getServiceDescriptions() { return serviceDescriptions; }
	public UpnpDeviceDescription[] getSubDeviceDescriptions() { return subDeviceDescriptions; }

	/**
	 * Set the URL base, for this device and its embedded devices. Callers set the description's
	 * own URL when the document has no URLBase.
	 */
	public void setURLBase(String urlBase) {
		this.urlBase = urlBase;
		for (UpnpDeviceDescription sub : subDeviceDescriptions)
			sub.setURLBase(urlBase);
	}

	/**
	 * The icon closest in size to the requested one (the smallest at least that large, else the
	 * largest), PNG before JPEG before others at equal fit, with its URL resolved against the URL
	 * base. Null when the device lists no usable icon.
	 */
	public ArtworkResource getIconResource(int size) {
		if (icons == null)
			return null;
		UpnpDeviceIcon best = null;
		for (UpnpDeviceIcon icon : icons) {
			// Icons without a URL are never chosen; if every icon lacks one, the result is null.
			if (icon.getURL() == null || icon.getURL().length() == 0)
				continue;
			if (best == null || isBetterIcon(icon, best, size))
				best = icon;
		}
		if (best == null)
			return null;
		String url = best.getURL();
		try {
			// With no base, the icon's URL is used as given; a malformed base or URL makes the
			// method return null rather than throw.
			if (urlBase != null)
				url = new URL(new URL(urlBase), url).toString();
		}
		catch (Exception e) {
			return null;
		}
		// The type is Large when the icon's longer side exceeds the requested size: a 120x120 icon
		// asked for at 48 is Large, and the same icon asked for at 120 is Small.
		return new ArtworkResource(url, best.getMimeType(), -1,
				Math.max(best.getWidth(), best.getHeight()) > size ? ArtworkResource.Type.Large : ArtworkResource.Type.Small);
	}

	private static int mimeRank(UpnpDeviceIcon icon) {
		if ("image/png".equals(icon.getMimeType()))
			return 0;
		if ("image/jpeg".equals(icon.getMimeType()))
			return 1;
		return 2;
	}

	private static boolean isBetterIcon(UpnpDeviceIcon icon, UpnpDeviceIcon best, int size) {
		// Compares by longer side. Asked for 64 with icons of 48, 120 and 256: 120 and 256 fit and
		// beat 48, and of the fitting two the smaller, 120, wins. Asked for 512, none fit and 256,
		// the largest, wins. Equal sizes fall to mime rank.
		int a = Math.max(icon.getWidth(), icon.getHeight());
		int b = Math.max(best.getWidth(), best.getHeight());
		if (a != b) {
			boolean aFits = a >= size, bFits = b >= size;
			if (aFits != bFits)
				return aFits;
			return aFits ? a < b : a > b;
		}
		return mimeRank(icon) < mimeRank(best);
	}

	private static String text(Object childResult) {
		// An empty element's null text stays null instead of failing on trim.
		return childResult == null ? null : ((String) childResult).trim();
	}

	/** Document level: expects the root element. */
	private static class DocumentParser extends StructuredSaxParser {
		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Only the local name is checked, so the root element's namespace is not tested.
			if (localName.equals("root")) {
				push(new RootParser());
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException {
			setResult(childResult);
		}
	}

	/** root: URLBase and the root device. */
	private static class RootParser extends StructuredSaxParser {
		String urlBase;
		UpnpDeviceDescription device;

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("URLBase")) {
				push(new StructuredSaxTextParser());
				return true;
			}
			if (localName.equals("device")) {
				push(new DeviceParser());
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException {
			if (localName.equals("URLBase"))
				urlBase = text(childResult);
			else if (localName.equals("device"))
				device = (UpnpDeviceDescription) childResult;
		}

		@Override
		public void endElement() throws SAXException {
			// An empty URLBase counts as missing, leaving the base null for the caller to set.
			if (device != null && urlBase != null && urlBase.length() != 0)
				device.setURLBase(urlBase);
			// The result is null when root holds no device element; with several device elements,
			// the last one wins.
			setResult(device);
		}
	}

	/** device: its fields, iconList, serviceList and deviceList. */
	private static class DeviceParser extends StructuredSaxParser {
		final UpnpDeviceDescription result = new UpnpDeviceDescription();
		final ArrayList<UpnpDeviceIcon> icons = new ArrayList<UpnpDeviceIcon>();
		final ArrayList<UpnpDeviceDescription> subDevices = new ArrayList<UpnpDeviceDescription>();

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("iconList")) {
				push(new IconListParser(icons));
				return true;
			}
			if (localName.equals("serviceList")) {
				push(new UpnpServiceDescription.SaxArrayParser());
				return true;
			}
			if (localName.equals("deviceList")) {
				push(new DeviceListParser(subDevices));
				return true;
			}
			// Every other child is accepted as text, so unknown elements are read and then dropped
			// by the switch default, while their own nested elements are skipped by the text
			// parser.
			push(new StructuredSaxTextParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException {
			if (localName.equals("serviceList")) {
				// A null service-list result keeps the empty array the description starts with.
				if (childResult != null)
					result.serviceDescriptions = (UpnpServiceDescription[]) childResult;
				return;
			}
			// These two fill the lists passed to their parsers, so their own results are ignored
			// here.
			if (localName.equals("iconList") || localName.equals("deviceList"))
				return;
			String value = text(childResult);
			switch (localName) {
				case "deviceType": result.deviceType = value; break;
				case "friendlyName": result.friendlyName = value; break;
				case "manufacturer": result.manufacturer = value; break;
				case "manufacturerURL": result.manufacturerURL = value; break;
				case "modelDescription": result.modelDescription = value; break;
				case "modelName": result.modelName = value; break;
				case "modelNumber": result.modelNumber = value; break;
				case "modelURL": result.modelURL = value; break;
				case "serialNumber": result.serialNumber = value; break;
				case "UDN": result.UDN = value; break;
				default: break;
			}
		}

		@Override
		public void endElement() throws SAXException {
			if (!icons.isEmpty())
				result.icons = icons.toArray(new UpnpDeviceIcon[icons.size()]);
			// Sub-devices are always copied, giving an empty array when there are none.
			result.subDeviceDescriptions = subDevices.toArray(new UpnpDeviceDescription[subDevices.size()]);
			setResult(result);
		}
	}

	private static class IconListParser extends StructuredSaxParser {
		final ArrayList<UpnpDeviceIcon> icons;

		IconListParser(ArrayList<UpnpDeviceIcon> icons) {
			this.icons = icons;
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("icon")) {
				push(new UpnpDeviceIcon.SaxParser());
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException {
			// Children without a result are left out of the list.
			if (childResult != null)
				icons.add((UpnpDeviceIcon) childResult);
		}
	}

	private static class DeviceListParser extends StructuredSaxParser {
		final ArrayList<UpnpDeviceDescription> devices;

		DeviceListParser(ArrayList<UpnpDeviceDescription> devices) {
			this.devices = devices;
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Each nested device gets a fresh DeviceParser, so embedded devices recurse to any
			// depth.
			if (localName.equals("device")) {
				push(new DeviceParser());
				return true;
			}
			return false;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object childResult) throws SAXException {
			if (childResult != null)
				devices.add((UpnpDeviceDescription) childResult);
		}
	}
}
