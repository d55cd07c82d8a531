/*
 * Flattens form data into plain objects that hold only request keys and values: a Table copies
 * each BillingTable row, a Row copies its id and cells, and a Cell copies a field's reqKey and
 * defValue. Each instance carries either a single value or a table.
 */
package ru.taltavia.faktura.multibank.model.forms;

import java.util.ArrayList;
import java.util.List;

public class FieldToServer {

	public static class Cell {
		private String reqKey;
		private String value;

		/**
		 * A null field gives a Cell whose key and value are both null.
		 */
		public Cell(Field cell) {
			if (cell != null) {
				this.reqKey = cell.getReqKey();
				this.value = cell.getDefValue();
			}
		}
	}

	public static class Row {
		private String id;
		private List<Cell> cells;

		public Row(BillingTable.Row row) {
			this.id = row.getId();
			List<Field> cells = row.getCells();
			// A null cell list leaves cells null rather than empty.
			if (cells != null) {
				this.cells = new ArrayList<Cell>(cells.size());
				for (Field cell : cells) {
					this.cells.add(new Cell(cell));
				}
			}
		}
	}

	public static class Table {
		private List<Row> rows;

		public Table(BillingTable table) {
			List<BillingTable.Row> rows = table.getRows();
			if (rows != null) {
				this.rows = new ArrayList<Row>(rows.size());
				for (BillingTable.Row row : rows) {
					this.rows.add(new Row(row));
				}
			}
		}
	}

	private String reqKey;
	private String value;
	private Table table;

	public FieldToServer(String reqKey, String value) {
		this.reqKey = reqKey;
		this.value = value;
	}

	public FieldToServer(String reqKey, BillingTable table) {
		this.reqKey = reqKey;
		this.table = new Table(table);
	}

	public String getReqKey() {
		return reqKey;
	}

	public String getValue() {
		return value;
	}

}
