package ru.taltavia.faktura.piechart.data;

import java.util.List;

/**
 * Data of a pie chart.
 */
public class PieData<T extends IEntry> extends ChartData<T> {

	/**
	 * @param xVals labels of the x values; the pie draws no labels, so they may be null
	 */
	public PieData(List<String> xVals, PieDataSet<T> dataSet) {
		super(dataSet);
	}
}
