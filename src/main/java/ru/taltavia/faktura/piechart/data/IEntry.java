package ru.taltavia.faktura.piechart.data;

/**
 * One value of the chart: a slice of the pie.
 */
public interface IEntry {

	/**
	 * @return the value; the slice angle is proportional to it
	 */
	double getVal();

	/**
	 * @return index of the entry on the x axis (its position in the caller's list)
	 */
	int getXIndex();

	int getColor();

	/**
	 * @return name of the slice icon for {@link ru.taltavia.faktura.piechart.provider.IconProvider}
	 */
	String getBitmapName();
}
