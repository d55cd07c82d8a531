package ru.taltavia.faktura.piechart.data;

/**
 * Data shown by a chart: one data set of entries.
 */
public abstract class ChartData<T extends IEntry> {

	protected final PieDataSet<T> dataSet;

	protected ChartData(PieDataSet<T> dataSet) {
		this.dataSet = dataSet;
	}

	public PieDataSet<T> getDataSet() {
		return dataSet;
	}

	/**
	 * @return the entry with the given x index or null
	 */
	public T getEntryForXIndex(int xIndex) {
		for (T entry : dataSet.getEntries()) {
			if (entry.getXIndex() == xIndex) {
				return entry;
			}
		}
		return null;
	}
}
