/*
 * Builds a table from a JSON object that holds a "columns" array of captions and a "rows" array,
 * where each row has an id and a "cells" array parsed into Field objects. Columns are parsed first
 * because each row reuses the column list to name its cells by index. After parsing, the table is
 * read by row position. The table and its nested Column and Row types are each written to and read
 * from an Android Parcel in matching field order.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class BillingTable implements Parcelable
{
    /**
     * Stays null when the JSON has no non-empty "columns" array, and rows then keep the names
     * Field.parse gave their cells.
     */
    private List<Column> columns;
    /**
     * Stays null when there is no non-empty "rows" array, but is an empty list when rows exist and
     * every one is null or has no cells.
     */
    private List<Row> rows;

    /**
     * Returns null for null input and also when both arrays are missing or empty, so callers must
     * handle a null table even for a non-null object.
     */
    public static BillingTable parse(JSONObject json, boolean isDetailsView)
    {
        if (json == null) return null;
        JSONArray jsonArrayColumns = json.optJSONArray("columns");
        int countColumns = jsonArrayColumns == null ? 0 : jsonArrayColumns.length();
        BillingTable table = null;
        if (countColumns > 0)
        {
            table = new BillingTable();
            table.columns = new ArrayList<>(countColumns);
            for (int i = 0; i < countColumns; i++)
            {
                // Column.parse never returns null, so a null entry still adds a caption-less
                // column and column indices stay aligned with cell indices.
                Column columns = Column.parse(jsonArrayColumns.optJSONObject(i));
                table.columns.add(columns);
            }
        }
        JSONArray jsonArrayRows = json.optJSONArray("rows");
        int countRows = jsonArrayRows == null ? 0 : jsonArrayRows.length();
        if (countRows > 0)
        {
            // A table can be created here for rows alone, in which case columns stays null and
            // Row.parse names no cells.
            if (table == null) table = new BillingTable();
            table.rows = new ArrayList<>(countRows);
            for (int i = 0; i < countRows; i++)
            {
                Row row = Row.parse(jsonArrayRows.optJSONObject(i), table.columns, isDetailsView);
                // Dropping null and cell-less rows shifts positions relative to the JSON: with
                // rows [null, {cells:[a]}] the kept row sits at index 0.
                if (row != null && !row.isEmpty()) table.rows.add(row);
            }
        }
        return table;
    }

    private BillingTable()
    {
    }

    public List<Row> getRows()
    {
        return rows;
    }

    /**
     * Returns null instead of throwing when there are no rows or the position is outside
     * 0..size-1, so with 3 rows both -1 and 3 give null.
     */
    public Row getRow(int position)
    {
        return rows != null && !rows.isEmpty() && position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    /**
     * Returns the first cell, unless a second cell exists and the first is null, an agreement or a
     * checkbox. For cells [checkbox, text] it returns the text cell, and a lone checkbox is
     * returned as is.
     */
    public Field getFirstVisibleFieldInRow(int position)
    {
        Row row = getRow(position);
        if (row == null || row.getCells() == null || row.getCells().isEmpty()) return null;
        Field result = row.getCells().get(0);
        Field second = row.getCells().size() > 1 ? row.getCells().get(1) : null;
        //если первая ячейка чекбокс/соглашение и есть вторая то берем вторую
        //TODO если появятся в ячейках еще контролы отличные от readonly то нужно будет задуматься
        if (second != null && (result == null || result.getInput() == Field.Input.AGREEMENT || result.getInput() == Field.Input.CHECKBOX))
            result = second;
        return result;
    }

    public static class Column implements Parcelable
    {
        public static final Creator<Column> CREATOR = new Creator<Column>()
        {
            @Override
            public Column createFromParcel(Parcel in)
            {
                return new Column(in);
            }

            @Override
            public Column[] newArray(int size)
            {
                return new Column[size];
            }
        };
        private String caption;

        /**
         * Returns an empty Column rather than null for null input, so every entry of the columns
         * array yields exactly one list element.
         */
        protected static Column parse(JSONObject json)
        {
            Column column = new Column();
            if (json == null) return column;
            column.caption = JsonParser.getNullableString(json, "caption");
            return column;
        }

        public Column()
        {
        }

        public String getCaption()
        {
            return caption;
        }

        protected Column(Parcel in)
        {
            caption = in.readString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(caption);
        }
    }

    public static class Row implements Parcelable
    {
        public static final Creator<Row> CREATOR = new Creator<Row>()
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
        private String id;
        private List<Field> cells;

        /**
         * Names each cell after the column caption at the same index when that caption is
         * non-empty. With captions ["Date", "Sum"] and three cells, the third cell keeps its own
         * name.
         */
        protected static Row parse(JSONObject json, List<Column> columns, boolean isDetailsView)
        {
            if (json == null) return null;
            Row row = new Row();
            row.id = JsonParser.getNullableString(json, "id");
            JSONArray jsonArrayCells = json.optJSONArray("cells");
            int countCells = jsonArrayCells == null ? 0 : jsonArrayCells.length();
            if (countCells > 0)
            {
                row.cells = new ArrayList<>(countCells);
                for (int i = 0; i < countCells; i++)
                {
                    String columnName = null;
                    if (columns != null && columns.size() > i)
                    {
                        columnName = columns.get(i).getCaption();
                    }
                    Field field = Field.parse(jsonArrayCells.optJSONObject(i), isDetailsView);
                    if (field != null && !TextUtils.isEmpty(columnName)) field.setName(columnName);
                    row.cells.add(field);
                }
            }
            return row;
        }

        public Row()
        {
        }

        /**
         * Used by BillingTable.parse to drop rows whose "cells" array is absent or empty.
         */
        public boolean isEmpty()
        {
            return cells == null || cells.isEmpty();
        }

        public String getId()
        {
            return id;
        }

        public List<Field> getCells()
        {
            return cells;
        }

        protected Row(Parcel in)
        {
            id = in.readString();
            // Id then cells must stay in the same order as writeToParcel, and Field must supply
            // the CREATOR used here.
            cells = in.createTypedArrayList(Field.CREATOR);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(id);
            dest.writeTypedList(cells);
        }
    }

    /**
     * Reads columns then rows, the same order writeToParcel writes them, and a list written as
     * null comes back as null.
     */
    protected BillingTable(Parcel in)
    {
        columns = in.createTypedArrayList(Column.CREATOR);
        rows = in.createTypedArrayList(Row.CREATOR);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(columns);
        dest.writeTypedList(rows);
    }

    public static final Creator<BillingTable> CREATOR = new Creator<BillingTable>()
    {
        @Override
        public BillingTable createFromParcel(Parcel in)
        {
            return new BillingTable(in);
        }

        @Override
        public BillingTable[] newArray(int size)
        {
            return new BillingTable[size];
        }
    };
}
