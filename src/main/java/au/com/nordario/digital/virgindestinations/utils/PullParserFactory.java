/*
 * Lazily created singleton that hands out a new XML pull parser on each call. It prefers the
 * platform's Xml.newPullParser and falls back to an XmlPullParserFactory created once in the
 * constructor when that call throws AssertionError. Creation errors are rethrown as
 * RuntimeException.
 */
package au.com.nordario.digital.virgindestinations.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory
{
	private static PullParserFactory _instance = null;

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized PullParserFactory getInstance()
	{
		if (_instance == null)
			_instance = new PullParserFactory();

		return _instance;
	}

	private XmlPullParserFactory _factory = null;

	private PullParserFactory()
	{
		try
		{
			_factory = XmlPullParserFactory.newInstance();
		}
		catch (XmlPullParserException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public XmlPullParser buildParser()
	{
		XmlPullParser parser = null;

		try
		{
			try
			{
				parser = Xml.newPullParser();
			}
			catch (AssertionError err)
			{
				// continue back through to own factory.
			}

			if (parser == null)
				parser = _factory.newPullParser();

			return parser;
		}
		catch (XmlPullParserException ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
