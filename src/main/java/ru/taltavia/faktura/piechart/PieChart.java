package ru.taltavia.faktura.piechart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.taltavia.faktura.piechart.animation.Easing;
import ru.taltavia.faktura.piechart.data.IEntry;
import ru.taltavia.faktura.piechart.data.PieData;
import ru.taltavia.faktura.piechart.highlight.Highlight;
import ru.taltavia.faktura.piechart.listener.OnChartValueSelectedListener;
import ru.taltavia.faktura.piechart.provider.IconProvider;

/**
 * Pie chart drawn as a ring of slices with icons on them and a text in the middle.
 * A touched slice is highlighted (it sticks out) and reported to the {@link OnChartValueSelectedListener}.
 */
public class PieChart<T extends IEntry> extends View implements ChartInterface {

	/** The first slice starts at the top */
	private static final float ROTATION_ANGLE = 270f;
	/** Ring thickness as a part of the radius */
	private static final float RING_PART = 0.4f;
	private static final float HIGHLIGHT_SHIFT_DP = 6f;
	private static final float CENTER_TEXT_SIZE_SP = 16f;

	private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final TextPaint centerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final RectF contentRect = new RectF();
	private final RectF arcRect = new RectF();
	private final RectF iconRect = new RectF();
	private final PointF centerOffsets = new PointF();
	private final float highlightShift;
	private final GestureDetector gestureDetector;

	private PieData<T> data;
	private CharSequence centerText;
	private IconProvider iconProvider;
	private OnChartValueSelectedListener listener;
	private Highlight highlight;
	/** Drawn part of the full angle, animated by {@link #animateY} */
	private float phaseY = 1f;

	public PieChart(Context context) {
		this(context, null);
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		highlightShift = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HIGHLIGHT_SHIFT_DP, metrics);
		slicePaint.setStyle(Paint.Style.STROKE);
		centerTextPaint.setTextAlign(Paint.Align.CENTER);
		centerTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, CENTER_TEXT_SIZE_SP, metrics));
		TypedArray ta = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		centerTextPaint.setColor(ta.getColor(0, Color.BLACK));
		ta.recycle();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				performClick();
				selectAt(e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setData(PieData<T> data) {
		this.data = data;
		highlight = null;
		invalidate();
	}

	@Override
	public PieData<T> getData() {
		return data;
	}

	public void setCenterText(CharSequence text) {
		centerText = text;
		invalidate();
	}

	public void setIconProvider(IconProvider iconProvider) {
		this.iconProvider = iconProvider;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Grows the slices from nothing to their full angles
	 */
	public void animateY(int durationMillis, Easing.EasingOption easing) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		animator.setInterpolator(easing);
		animator.addUpdateListener(animation -> {
			phaseY = (float) animation.getAnimatedValue();
			invalidate();
		});
		animator.start();
	}

	/**
	 * Highlights the slice without notifying the listener; a missing value removes the highlight
	 */
	public void highlightValue(int xIndex, int dataSetIndex) {
		highlight = data == null || dataSetIndex != 0 || data.getEntryForXIndex(xIndex) == null
				? null : new Highlight(xIndex);
		invalidate();
	}

	@Override
	public RectF getContentRect() {
		contentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		return contentRect;
	}

	@Override
	public PointF getCenterOffsets() {
		RectF content = getContentRect();
		centerOffsets.set(content.centerX(), content.centerY());
		return centerOffsets;
	}

	/**
	 * @return outer radius of the ring (room is left for the highlighted slice)
	 */
	private float getRadius() {
		RectF content = getContentRect();
		return Math.max(0f, Math.min(content.width(), content.height()) / 2f - highlightShift);
	}

	private float getSweep(T entry, double sum) {
		return (float) (Math.abs(entry.getVal()) / sum * 360f * phaseY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		PointF center = getCenterOffsets();
		float radius = getRadius();
		float ringWidth = radius * RING_PART;
		double sum = data == null ? 0 : data.getDataSet().getYValueSum();
		if (sum > 0) {
			float angle = ROTATION_ANGLE;
			for (T entry : data.getDataSet().getEntries()) {
				float sweep = getSweep(entry, sum);
				float shift = highlight != null && highlight.getXIndex() == entry.getXIndex() ? highlightShift : 0f;
				float middle = radius - (ringWidth - shift) / 2f;
				slicePaint.setColor(entry.getColor());
				slicePaint.setStrokeWidth(ringWidth + shift);
				arcRect.set(center.x - middle, center.y - middle, center.x + middle, center.y + middle);
				canvas.drawArc(arcRect, angle, sweep, false, slicePaint);
				drawIcon(canvas, entry, center, radius - ringWidth / 2f, angle + sweep / 2f, sweep);
				angle += sweep;
			}
		}
		if (!TextUtils.isEmpty(centerText)) {
			CharSequence text = TextUtils.ellipsize(centerText, centerTextPaint, 2 * (radius - ringWidth),
					TextUtils.TruncateAt.END);
			float y = center.y - (centerTextPaint.descent() + centerTextPaint.ascent()) / 2f;
			canvas.drawText(text, 0, text.length(), center.x, y, centerTextPaint);
		}
	}

	/**
	 * Draws the icon in the middle of the slice if it fits into the slice
	 */
	private void drawIcon(Canvas canvas, T entry, PointF center, float middle, float angle, float sweep) {
		if (iconProvider == null) {
			return;
		}
		int size = iconProvider.getSize();
		if (Math.toRadians(sweep) * middle < size) {
			return;
		}
		Bitmap icon = iconProvider.getBitmap(entry.getBitmapName());
		if (icon == null) {
			return;
		}
		double radians = Math.toRadians(angle);
		float x = center.x + (float) (middle * Math.cos(radians));
		float y = center.y + (float) (middle * Math.sin(radians));
		iconRect.set(x - size / 2f, y - size / 2f, x + size / 2f, y + size / 2f);
		canvas.drawBitmap(icon, null, iconRect, iconPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return data != null && gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	private void selectAt(float x, float y) {
		T entry = getEntryAt(x, y);
		highlight = entry == null ? null : new Highlight(entry.getXIndex());
		invalidate();
		if (listener != null) {
			if (entry == null) {
				listener.onNothingSelected();
			} else {
				listener.onValueSelected(entry, highlight);
			}
		}
	}

	private T getEntryAt(float x, float y) {
		PointF center = getCenterOffsets();
		float radius = getRadius();
		double distance = Math.hypot(x - center.x, y - center.y);
		double sum = data.getDataSet().getYValueSum();
		if (sum <= 0 || distance < radius * (1 - RING_PART) || distance > radius + highlightShift) {
			return null;
		}
		// angle of the touch from the start of the first slice
		float touchAngle = (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
		float angle = ((touchAngle - ROTATION_ANGLE) % 360f + 360f) % 360f;
		float end = 0f;
		for (T entry : data.getDataSet().getEntries()) {
			end += getSweep(entry, sum);
			if (angle < end) {
				return entry;
			}
		}
		return null;
	}
}
