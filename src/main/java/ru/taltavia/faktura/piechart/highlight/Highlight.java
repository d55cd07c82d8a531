package ru.taltavia.faktura.piechart.highlight;

/**
 * The selected (highlighted) value of a chart.
 */
public class Highlight {

	private final int xIndex;

	public Highlight(int xIndex) {
		this.xIndex = xIndex;
	}

	public int getXIndex() {
		return xIndex;
	}
}
