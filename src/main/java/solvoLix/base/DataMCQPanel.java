/*
 * Parses a quiz XML asset with SAX into DataMCQ objects. Each Q element collects a D description,
 * options from O and OA elements and an optional E explanation. The question is numbered and
 * appended when its Q element closes. A file or parse error shows a toast and returns the
 * questions gathered so far.
 */
package solvoLix.base;

import android.content.Context;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class DataMCQPanel {
	/**
	 * This is a field, so a second loadData call on the same instance appends to the questions
	 * from the first call.
	 */
	private ArrayList<DataMCQ> allQuestions = new ArrayList<DataMCQ>();

	public ArrayList<DataMCQ> loadData(Context context, String fileName) {
		try {
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler matches localName, which only a namespace-aware parser fills in.
			spf.setNamespaceAware(true);
			final SAXParser sp = spf.newSAXParser();
			final XMLReader xr = sp.getXMLReader();

			final DefaultHandler handler = new DefaultHandler() {
				private int qNo;
				private ArrayList<Integer> isCorrects = new ArrayList<Integer>();
				private ArrayList<String> options = new ArrayList<String>();
				private String description;
				private String explanation;
				private String elementText;

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					// The text is reset at each element start and then accumulated, because SAX
					// may deliver one text node in several pieces.
					elementText = "";
					if (localName.equals("Q")) {
						isCorrects = new ArrayList<Integer>();
						options = new ArrayList<String>();
						description = "";
						explanation = null;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					elementText += new String(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					if (localName.equals("Q")) {
						// Numbering starts at 1 because the counter is incremented before it is
						// used.
						qNo++;
						allQuestions.add(new DataMCQ(qNo, description, options,
								isCorrects, explanation));
					} else if (localName.equals("D")) {
						// Drops the first and last characters, so text of length 5 keeps its
						// middle 3. Text of fewer than two characters throws, which ends loading
						// through the catch.
						description = elementText.substring(1, elementText.length() - 1);
					} else if (localName.equals("OA")) {
						// Correct option: remember its index before adding it
						isCorrects.add(options.size());
						options.add(elementText.substring(1, elementText.length() - 1));
					} else if (localName.equals("O")) {
						options.add(elementText.substring(1, elementText.length() - 1));
					} else if (localName.equals("E")) {
						// Text of length 2 or less leaves nothing after trimming, so the question
						// gets no explanation.
						if (elementText.length() > 2)
							explanation = elementText.substring(1, elementText.length() - 1);
						else
							explanation = null;
					}
				}
			};
			xr.setContentHandler(handler);
			InputStream quiz = context.getResources().getAssets()
					.open(fileName + ".xml");
			xr.parse(new InputSource(quiz));
			quiz.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(context, "Error File Loading the data. Sorry!",
					Toast.LENGTH_LONG).show();
		}
		return allQuestions;
	}
}
