/*
 * Identifies a track file's format from its first XML element, returning "gpx" or "kml" when that
 * tag matches regardless of case, and null otherwise or on any parse or read failure.
 * describeEvent renders the parser's current event as text for logging.
 */
package com.rallalix.gpstrk;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TrackFormatDetector {
	private static final String namespace = null;
	TrackManager trackManager = TrackManager.getInstance();
	XmlPullParser parser = Xml.newPullParser();

	TrackFormatDetector() throws XmlPullParserException {
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	}

	String describeEvent() throws XmlPullParserException {
		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG:
			return String.format("<%s>", parser.getName());

		case XmlPullParser.END_TAG:
			return String.format("</%s>", parser.getName());

		case XmlPullParser.TEXT:
			return String.format("\"%s\"", parser.getText());
		}

		return String.format("%d %s", parser.getEventType(), parser.getName());
	}

	String detectFormat(InputStream inputStream) {
		try {
			parser.setInput(inputStream, null);
			// nextTag skips leading whitespace and throws if the first content is not a tag, which
			// ends in the null result.
			parser.nextTag();
			TrackUtils.discardMessage(describeEvent());

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				switch (parser.getName().toLowerCase()) {
				case "gpx":
					return "gpx";
				case "kml":
					return "kml";
				}
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
