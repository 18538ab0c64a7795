package com.sysatra.lithiumplayer.coverart;

import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class RecordingInfoParser {
	
	/**
	 * Reads the XML reply of a recording search and takes the id of the first release element,
	 * in document order. Returns null when the reply holds no release with an id or is not XML.
	 */
	public static RecordingInfo parse(String xml) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT) {
				if(event == XmlPullParser.START_TAG && "release".equals(parser.getName())) {
					String id = parser.getAttributeValue(null, "id");
					if(!TextUtils.isEmpty(id)) {
						RecordingInfo info = new RecordingInfo();
						info.releaseId = id;
						return info;
					}
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
