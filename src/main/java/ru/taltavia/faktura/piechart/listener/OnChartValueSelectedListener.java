package ru.taltavia.faktura.piechart.listener;

import ru.taltavia.faktura.piechart.data.IEntry;
import ru.taltavia.faktura.piechart.highlight.Highlight;

/**
 * Receives the slice touched by the user.
 */
public interface OnChartValueSelectedListener {

	void onValueSelected(IEntry e, Highlight h);

	/**
	 * The user touched the chart outside the slices.
	 */
	void onNothingSelected();
}
