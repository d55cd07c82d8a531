package ru.taltavia.faktura.multibank.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Контейнер, закрашивающий фон слева направо на долю прогресса (0..1) под своим содержимым:
 * загрузка файла ({@link #start()}, {@link #setCurrentProgress(double)}, {@link #finish()}, {@link #cancel()})
 * или израсходованная часть лимита.
 */
public class ProgressLayout extends FrameLayout {

    private static final int PROGRESS_ALPHA = 0x33;

    private final Paint paint = new Paint();
    private float progress;
    private boolean running;

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setColor(UiUtils.ACCENT_COLOR);
        paint.setAlpha(PROGRESS_ALPHA);
    }

    /**
     * Начало загрузки: прогресс с нуля.
     */
    public void start() {
        running = true;
        setCurrentProgress(0);
    }

    public void setCurrentProgress(double progress) {
        this.progress = (float) Math.max(0, Math.min(1, progress));
        invalidate();
    }

    /**
     * Загрузка завершена: фон закрашен полностью.
     */
    public void finish() {
        running = false;
        setCurrentProgress(1);
    }

    /**
     * Загрузка отменена: прогресс сброшен.
     */
    public void cancel() {
        running = false;
        setCurrentProgress(0);
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress > 0) {
            canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
        }
    }
}
