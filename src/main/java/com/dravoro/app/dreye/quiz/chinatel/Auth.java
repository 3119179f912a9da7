/*
 * Holds the fields read from an XML answer, along with the pull-parser helpers that fill them.
 * readUserData walks the children of userData, stores subNo, transId and mac through readText, and
 * skips any other element with its whole subtree.
 */
package com.dravoro.app.dreye.quiz.chinatel;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// AuthCS 回傳的認證結果
public class Auth {
	public int result;
	/**
	 * subNo starts empty while transId and mac start null, so an answer without them leaves
	 * different defaults.
	 */
	public String subNo = "";
	public String transId;
	public String mac;

	// parser 在開始標籤上；讀出文字後停在結束標籤上
	public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String text = "";
		// An empty element yields END_TAG here, which leaves text empty and the parser already on
		// the end tag; that is why nextTag runs only after text has been read.
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			parser.nextTag();
		}
		return text;
	}

	// parser 在 <userData> 上；讀完停在 </userData> 上
	public static void readUserData(XmlPullParser parser, Auth auth) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "userData");
		while (parser.nextTag() != XmlPullParser.END_TAG) {
			String name = parser.getName();
			if (name.equals("subNo"))
				auth.subNo = readText(parser);
			else if (name.equals("transId"))
				auth.transId = readText(parser);
			else if (name.equals("mac"))
				auth.mac = readText(parser);
			else
				for (int depth = 1; depth > 0; ) {
					// depth starts at 1 for the unknown start tag, e.g. <a><b/></a> goes 2, 1, 0
					// and stops on </a>.
					int event = parser.next();
					if (event == XmlPullParser.START_TAG)
						depth++;
					else if (event == XmlPullParser.END_TAG)
						depth--;
				}
		}
	}
}
