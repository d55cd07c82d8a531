package ru.taltavia.faktura.multibank.api.datadroid.handler;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.taltavia.faktura.multibank.api.db.RssDbHelper;
import ru.taltavia.faktura.multibank.model.RSSItem;
import ru.taltavia.faktura.multibank.util.TimeUtils;

public class RssHandler extends DefaultHandler {
    private RSSItem currentItem;
    private SQLiteDatabase db;
    private Set<Integer> ids;

    public RssHandler(SQLiteDatabase db, Set<Integer> ids) {
        super();
        this.db = db;
        this.ids = ids;
    }

    private StringBuilder builder;

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        if (currentItem != null) {
            builder.append(ch, start, length);
        }
    }

    private static final String ITEM = "item";
    private static final String TITLE = "title";
    private static final String LINK = "link";
    private static final String DESCRIPTION = "description";
    private static final String PUB_DATE = "pubDate";

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        String result = builder.toString();

        while (result.startsWith("\n") || result.startsWith("\t") || result.startsWith(" ")) {
            result = result.substring(1);
        }

        if (currentItem != null) {
            if (localName.equalsIgnoreCase(TITLE)) {
                currentItem.setTitle(result);
                if (!TextUtils.isEmpty(result)) {
                    currentItem.setHash(result.hashCode());
                }
            } else if (localName.equalsIgnoreCase(LINK)) {
                currentItem.setLink(result);
            } else if (localName.equalsIgnoreCase(DESCRIPTION)) {
                currentItem.setDescription(result);
            } else if (localName.equalsIgnoreCase(PUB_DATE)) {
                currentItem.setPubDate(TimeUtils.getRssDate(result));
            } else if (localName.equalsIgnoreCase(ITEM)) {
                if (currentItem.getHash() != 0) {
                    for (Integer id : ids) {
                        if (currentItem.getHash() == id) {
                            currentItem.setRead(true);
                            break;
                        }

                    }
                    if (currentItem.isRead()) {
                        ids.remove(currentItem.getHash());
                    }
                }
                db.insert("rss_table", null, RssDbHelper.convertToContentValues(currentItem));
            }

            builder.setLength(0);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        builder = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equalsIgnoreCase(ITEM)) {
            currentItem = new RSSItem();
        }
    }
}
