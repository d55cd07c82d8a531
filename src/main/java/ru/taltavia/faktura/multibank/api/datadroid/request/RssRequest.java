package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.RssHandler;
import ru.taltavia.faktura.multibank.api.db.RssDbHelper;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Загружает RSS-ленту новостей банка (адрес из ресурсов; пустой - новостей нет) в базу новостей,
 * сохраняя отметки о прочтении, и рассылает число непрочитанных.
 */
public class RssRequest extends ru.taltavia.faktura.network.request.Request {
    public static final String URL = FakturaApp.getAppContext().getString(R.string.rss_url);

    public RssRequest() {
        super(URL);
        setContentType(CONTENT_IMAGE); // ответ разбирается потоком в parseIs
    }

    @Override
    public boolean parseIs(InputStream is, Bundle bundle) {
        RssDbHelper dbHelper = RssDbHelper.getInstance();
        SQLiteDatabase db = dbHelper.openDatabase();
        db.beginTransaction();
        try {
            Set<Integer> readIds = dbHelper.cleanTable(); // в транзакции: при ошибке старые новости остаются
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(is, new RssHandler(db, readIds));
            db.setTransactionSuccessful();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            FakturaApp.crashlytics.recordException(e);
            return false;
        } finally {
            db.endTransaction();
            dbHelper.closeDatabase();
        }
        LocalBroadcastManager.getInstance(FakturaApp.getAppContext()).sendBroadcast(
                new Intent("com.ftc.faktura.action.rss.loaded")
                        .putExtra("com.ftc.faktura.extra.rss.count", dbHelper.getCount()));
        return true;
    }

    private RssRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RssRequest> CREATOR = new Parcelable.Creator<RssRequest>() {
        @Override
        public RssRequest createFromParcel(Parcel in) {
            return new RssRequest(in);
        }

        @Override
        public RssRequest[] newArray(int size) {
            return new RssRequest[size];
        }
    };
}
