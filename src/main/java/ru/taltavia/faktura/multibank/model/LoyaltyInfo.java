/*
 * Builds a read-only loyalty-program description from a server JSON object and carries it between
 * Android components as a Parcelable. The outer parse hands nested nodes to the Table, Row, Image
 * and Link parsers, each of which returns null for a null JSON node, and the add helpers drop
 * those nulls. Lists are created lazily, so a getter returns null rather than an empty list when
 * the JSON held no usable entries. Each class's Parcel constructor must read fields in exactly the
 * order its writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class LoyaltyInfo implements Parcelable
{
	/**
	 * Parsed from "conditionalTable"; null when that key is absent or not an object, since
	 * optJSONObject then yields null and Table.parse returns null.
	 */
	private Table conditionalTable;
	private String text;
	private Table compensationTable;
	private ArrayList <Image> images;
	private ArrayList <Link> links;

	/**
	 * Returns null for a null object, so callers can pass optJSONObject results straight in.
	 */
	public static LoyaltyInfo parse(JSONObject jso)
	{
		if (jso == null) {
			return null;
		} else {
			return new LoyaltyInfo(jso);
		}
	}

	private LoyaltyInfo(JSONObject jso)
	{
		// optJSONArray yields null for a missing or non-array key, which the count below turns
		// into zero iterations.
		final JSONArray ita = jso.optJSONArray("images");
		final int imageCount = ita == null ? 0 : ita.length();
		for (int i = 0; i < imageCount; i++) {
			// Array items that are not objects become null via optJSONObject, Image.parse returns
			// null, and addImage skips them; for example, an array of object, number, object gives
			// two images.
			addImage(Image.parse(ita.optJSONObject(i)));
		}
		conditionalTable = Table.parse(jso.optJSONObject("conditionalTable"));
		text = JsonParser.getNullableString(jso, "text");
		final JSONArray lta = jso.optJSONArray("links");
		final int linkCount = lta == null ? 0 : lta.length();
		for (int i = 0; i < linkCount; i++) {
			addLink(Link.parse(lta.optJSONObject(i)));
		}
		compensationTable = Table.parse(jso.optJSONObject("compensationTable"));
	}

	/**
	 * Skips null and allocates the list only on the first real image, so images stays null when
	 * none were parsed.
	 */
	private void addImage(Image image)
	{
		if (image == null) {
			return;
		}
		if (images == null) {
			images = new ArrayList <>(5);
		}
		images.add(image);
	}

	private void addLink(Link link)
	{
		if (link == null) {
			return;
		}
		if (links == null) {
			links = new ArrayList <>(5);
		}
		links.add(link);
	}

	/**
	 * The read order images, conditionalTable, text, links, compensationTable mirrors
	 * writeToParcel; changing one without the other misaligns every later field.
	 */
	protected LoyaltyInfo(Parcel in)
	{
		// A null list written by writeTypedList comes back as null here, so the lazily-null state
		// survives parceling.
		images = in.createTypedArrayList(Image.CREATOR);
		conditionalTable = in.readParcelable(Table.class.getClassLoader());
		text = in.readString();
		links = in.createTypedArrayList(Link.CREATOR);
		compensationTable = in.readParcelable(Table.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeTypedList(images);
		dest.writeParcelable(conditionalTable, flags);
		dest.writeString(text);
		dest.writeTypedList(links);
		dest.writeParcelable(compensationTable, flags);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator <LoyaltyInfo> CREATOR = new Creator <LoyaltyInfo>()
	{
		@Override
		public LoyaltyInfo createFromParcel(Parcel in)
		{
			return new LoyaltyInfo(in);
		}

		@Override
		public LoyaltyInfo[] newArray(int size)
		{
			return new LoyaltyInfo[size];
		}
	};

	public Table getCompensationTable()
	{
		return compensationTable;
	}

	public Table getConditionalTable()
	{
		return conditionalTable;
	}

	public ArrayList <Image> getImages()
	{
		return images;
	}

	public ArrayList <Link> getLinks()
	{
		return links;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * A titled table of string header cells and rows of string cells, used for both the
	 * conditional and the compensation table.
	 */
	public static class Table implements Parcelable
	{
		private String title;
		private ArrayList <String> header;
		private ArrayList <Row> rows;

		public static Table parse(JSONObject jso)
		{
			if (jso == null) {
				return null;
			} else {
				return new Table(jso);
			}
		}

		private Table(JSONObject jso)
		{
			title = JsonParser.getNullableString(jso, "title");
			final JSONArray ha = jso.optJSONArray("header");
			final int partCount = ha == null ? 0 : ha.length();
			for (int i = 0; i < partCount; i++) {
				addPartOfHeader(ha.optString(i));
			}
			final JSONArray ra = jso.optJSONArray("rows");
			final int rowCount = ra == null ? 0 : ra.length();
			for (int i = 0; i < rowCount; i++) {
				// Items that are not arrays yield null from optJSONArray and are dropped by
				// addRow, so rows counts only array entries.
				addRow(Row.parse(ra.optJSONArray(i)));
			}
		}

		/**
		 * Only null is filtered here; empty strings are kept as header cells.
		 */
		private void addPartOfHeader(String part)
		{
			if (part == null) {
				return;
			}
			if (header == null) {
				header = new ArrayList <>(5);
			}
			header.add(part);
		}

		private void addRow(Row row)
		{
			if (row == null) {
				return;
			}
			if (rows == null) {
				rows = new ArrayList <>();
			}
			rows.add(row);
		}

		public ArrayList <String> getHeader()
		{
			return header;
		}

		public ArrayList <Row> getRows()
		{
			return rows;
		}

		public String getTitle()
		{
			return title;
		}

		protected Table(Parcel in)
		{
			title = in.readString();
			header = in.createStringArrayList();
			rows = in.createTypedArrayList(Row.CREATOR);
		}

		public static final Creator <Table> CREATOR = new Creator <Table>()
		{
			@Override
			public Table createFromParcel(Parcel in)
			{
				return new Table(in);
			}

			@Override
			public Table[] newArray(int size)
			{
				return new Table[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(title);
			dest.writeStringList(header);
			dest.writeTypedList(rows);
		}
	}

	/**
	 * One table row; values keep their JSON order, so a cell lines up with a header cell by index.
	 */
	public static class Row implements Parcelable
	{
		private ArrayList <String> values;

		public static Row parse(JSONArray ja)
		{
			if (ja == null) {
				return null;
			} else {
				return new Row(ja);
			}
		}

		private Row(JSONArray ja)
		{
			final int valueCount = ja.length();
			for (int i = 0; i < valueCount; i++) {
				// Each index produces exactly one value, so a three-item array always yields three
				// values.
				addValue(ja.optString(i));
			}
		}

		/**
		 * Unlike addImage, addLink and addPartOfHeader, this helper does not skip any value, so
		 * column positions are preserved; values stays null only for an empty array.
		 */
		private void addValue(String value)
		{
			if (values == null) {
				values = new ArrayList <>();
			}
			values.add(value);
		}

		public ArrayList <String> getValues()
		{
			return values;
		}

		protected Row(Parcel in)
		{
			values = in.createStringArrayList();
		}

		public static final Creator <Row> CREATOR = new Creator <Row>()
		{
			@Override
			public Row createFromParcel(Parcel in)
			{
				return new Row(in);
			}

			@Override
			public Row[] newArray(int size)
			{
				return new Row[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeStringList(values);
		}
	}

	/**
	 * An image entry with a path plus header and body text, each of which may be null.
	 */
	public static class Image implements Parcelable
	{
		private String path;
		private String header;
		private String body;

		public static Image parse(JSONObject jso)
		{
			if (jso == null) {
				return null;
			} else {
				return new Image(jso);
			}
		}

		private Image(JSONObject jso)
		{
			path = JsonParser.getNullableString(jso, "path");
			header = JsonParser.getNullableString(jso, "header");
			body = JsonParser.getNullableString(jso, "body");
		}

		public String getBody()
		{
			return body;
		}

		public String getHeader()
		{
			return header;
		}

		public String getPath()
		{
			return path;
		}

		/**
		 * Must read path, header and body in the same order writeToParcel writes them.
		 */
		protected Image(Parcel in)
		{
			path = in.readString();
			header = in.readString();
			body = in.readString();
		}

		public static final Creator <Image> CREATOR = new Creator <Image>()
		{
			@Override
			public Image createFromParcel(Parcel in)
			{
				return new Image(in);
			}

			@Override
			public Image[] newArray(int size)
			{
				return new Image[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(path);
			dest.writeString(header);
			dest.writeString(body);
		}
	}

	/**
	 * A titled link; url and title are both read with the nullable-string helper and may be null.
	 */
	public static class Link implements Parcelable
	{
		private String url;
		private String title;

		public static Link parse(JSONObject jso)
		{
			if (jso == null) {
				return null;
			} else {
				return new Link(jso);
			}
		}

		private Link(JSONObject jso)
		{
			url = JsonParser.getNullableString(jso, "url");
			title = JsonParser.getNullableString(jso, "title");
		}

		public String getTitle()
		{
			return title;
		}

		public String getUrl()
		{
			return url;
		}

		protected Link(Parcel in)
		{
			url = in.readString();
			title = in.readString();
		}

		public static final Creator <Link> CREATOR = new Creator <Link>()
		{
			@Override
			public Link createFromParcel(Parcel in)
			{
				return new Link(in);
			}

			@Override
			public Link[] newArray(int size)
			{
				return new Link[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(url);
			dest.writeString(title);
		}
	}
}
