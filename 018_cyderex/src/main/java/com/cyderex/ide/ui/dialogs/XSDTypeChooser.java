/*
 * Builds a single-choice list dialog of XSD type names. When a schema file is given, the file is
 * parsed and its named top-level simpleType, complexType and element declarations are collected.
 * Without one, a fixed set of built-in XSD simple types is offered. Entries are sorted by name,
 * ignoring case, and the current value, written either "name[Kind]" or as a bare name, is matched
 * to preselect an entry. The caller opens the returned dialog.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.ide.ui.WebMLImages;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class XSDTypeChooser
{
	public static final String XSD_NS_URI = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Used only when no schema file is given; each entry gets XSD_NS_URI as its namespace.
	 */
	public static final String[] SIMPLE_TYPES = { "boolean", "date",
			"dateTime", "double",
			"float", "hexBinary",
			"int", "string",
			"time" };

	/**
	 * type always holds one of the three constants itself; toString gives forms such as
	 * "Address[ComplexType]", the same format createDialog parses from currentValue.
	 */
	private static class XSDType
	{
		public static final String SIMPLE_TYPE = "SimpleType";
		public static final String COMPLEX_TYPE = "ComplexType";
		public static final String ELEMENT_TYPE = "Element";

		public String name;
		public String nsURI;
		public String type = SIMPLE_TYPE;

		public String toString()
		{
			return name + "[" + type + "]";
		}
	}

	/**
	 * Errors from reading or parsing the schema reach the caller; the stream is closed in finally
	 * whether or not parsing succeeded.
	 */
	public static ListSelectionDialog createDialog(IFile schemaFile,
			String currentValue) throws Throwable
	{
		List<XSDType> xsdTypes = new ArrayList<XSDType>();
		Document xsdDocument = null;
		// Loop on simpleType, complexType or element
		if (schemaFile != null)
		{
			InputStream in = null;
			try
			{
				in = schemaFile.getContents();
				SAXReader reader = new SAXReader();
				// Turns off external entity and external DTD loading, and must be set before read
				// to affect parsing.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				xsdDocument = reader.read(in);
			}
			finally
			{
				IOUtils.closeQuietly(in);
			}

			// Only direct children of the schema root are scanned, by local name, so prefixes do
			// not matter; children without a non-blank name, and other kinds such as imports, are
			// skipped. Types read from a file keep a null nsURI.
			List elements = xsdDocument.getRootElement().elements();

			for (Object object : elements)
			{
				Element element = (Element) object;
				XSDType xsdType = new XSDType();
				if (element.getName().equals("simpleType"))
				{
					String name = element.attributeValue("name");
					if (StringUtils.isNotBlank(name))
					{
						xsdType.name = name;
						xsdTypes.add(xsdType);
					}
					continue;
				}
				if (element.getName().equals("complexType"))
				{
					String name = element.attributeValue("name");
					if (StringUtils.isNotBlank(name))
					{
						xsdType.name = name;
						xsdType.type = XSDType.COMPLEX_TYPE;
						xsdTypes.add(xsdType);
					}
					continue;
				}
				if (element.getName().equals("element"))
				{
					String name = element.attributeValue("name");
					if (StringUtils.isNotBlank(name))
					{
						xsdType.name = name;
						xsdType.type = XSDType.ELEMENT_TYPE;
						xsdTypes.add(xsdType);
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < SIMPLE_TYPES.length; i++)
			{
				XSDType xsdType = new XSDType();
				xsdType.name = SIMPLE_TYPES[i];
				xsdType.nsURI = XSD_NS_URI;
				xsdTypes.add(xsdType);
			}
		}

		// Sort values
		Collections.sort(xsdTypes, new Comparator<XSDType>()
		{
			public int compare(XSDType o1, XSDType o2)
			{
				return o1.name.compareToIgnoreCase(o2.name);
			}
		});

		XSDType currentXSDType = null;
		String name = "";
		String type = XSDType.SIMPLE_TYPE;

		// "Address [ComplexType]" splits into name "Address" (trimmed) and type "ComplexType". A
		// value with nothing before "[" or without brackets is taken whole as a name of kind
		// SimpleType. currentValue must not be null.
		int index = currentValue.indexOf("[");
		int index2 = currentValue.lastIndexOf("]");
		if (index > 0 && index2 > 0)
		{
			name = currentValue.substring(0, index).trim();
			type = currentValue.substring(index + 1, index2);
		}
		else
			name = currentValue;

		// Find currentXSDType in the list
		for (XSDType xsdType : xsdTypes)
		{
			// Name and kind must both match; with no match, the initial selection holds null.
			if (xsdType.name.equals(name) && xsdType.type.equals(type))
			{
				currentXSDType = xsdType;
				break;
			}
		}
		ListSelectionDialog dialog = new ListSelectionDialog(
				Workbenches.getActiveShell(), xsdTypes, true);
		ILabelProvider labelProvider = new ILabelProvider()
		{
			public Image getImage(Object element)
			{
				if (element instanceof XSDType)
				{
					XSDType xsdType = (XSDType) element;
					// Identity comparison works because type is only ever assigned these same
					// constant objects.
					if (xsdType.type == XSDType.SIMPLE_TYPE)
						return WebMLImages.get(WebMLImages.Key.XSD_SIMPLE_TYPE);
					else if (xsdType.type == XSDType.COMPLEX_TYPE)
						return WebMLImages.get(WebMLImages.Key.XSD_COMPLEX_TYPE);
					else if (xsdType.type == XSDType.ELEMENT_TYPE)
						return WebMLImages.get(WebMLImages.Key.XSD_ELEMENT_TYPE);
				}
				return null;
			}

			public String getText(Object element)
			{
				if (element instanceof XSDType)
					return ((XSDType) element).name;
				return null;
			}

			public void addListener(ILabelProviderListener listener)
			{
			}

			public void dispose()
			{
			}

			public boolean isLabelProperty(Object element, String property)
			{
				return false;
			}

			public void removeListener(ILabelProviderListener listener)
			{
			}
		};

		dialog.setTitle("XSD Type Selection");
		dialog.setDescription("Choose an XSD type:");
		dialog.setInitialSelections(new Object[] { currentXSDType });
		dialog.setLabelProvider(labelProvider);

		return dialog;
	}
}
