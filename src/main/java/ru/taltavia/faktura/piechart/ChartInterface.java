package ru.taltavia.faktura.piechart;

import android.graphics.PointF;
import android.graphics.RectF;

import ru.taltavia.faktura.piechart.data.ChartData;

/**
 * Provides the chart's size, content area, center offsets and data.
 */
public interface ChartInterface {

	int getWidth();

	int getHeight();

	RectF getContentRect();

	ChartData getData();

	PointF getCenterOffsets();
}
