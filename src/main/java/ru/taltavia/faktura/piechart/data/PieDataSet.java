package ru.taltavia.faktura.piechart.data;

import java.util.List;

/**
 * The entries of a pie and the sum of their values.
 */
public class PieDataSet<T extends IEntry> {

	private final List<T> entries;
	private final double yValueSum;

	public PieDataSet(List<T> entries) {
		this.entries = entries;
		double sum = 0;
		for (T entry : entries) {
			sum += Math.abs(entry.getVal());
		}
		yValueSum = sum;
	}

	public List<T> getEntries() {
		return entries;
	}

	public double getYValueSum() {
		return yValueSum;
	}
}
