/*
 * Draws a vertical index strip of 28 equal cells, '@', the letters A to Z and '#'. Touches on the
 * strip become calls to a JavaScript function named by entry. onDraw and updateClickIndex share
 * cellHeight, so each drawn character sits in the cell its touch maps to. A press shades the strip
 * and reports its cell, dragging reports each new cell, and release or cancel removes the shading.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.WebCoreView;

public class AuxiAlphaView extends View implements AuxiPort
{
	private static final int COLOR_TEXT_FG = 0xFF666666;
	private static final int COLOR_TEXT_BG = 0x0F000000;

	private static final int ALPHA_COUNT = 28;
	public static final int DIP_TEXT_SIZE = 12;

	private WebCoreView core;

	private Paint paint;
    private float cellHeight;
    private float fontMiddle;
	private float fontSize;
	private int ckIdx;
	private boolean isCk;

	private String entry;

	public AuxiAlphaView() {
		this(CoreActivity.getActivity(-1));
	}

	public AuxiAlphaView(Context context) {
		super(context);
	}

	@Override
	public View onLoad(Object handle, int width, int height, JsonModal data)
	{
		core = handle instanceof WebCoreView ? (WebCoreView)handle : null;
		if (core != null) {
			entry = data.optString("entry");
			fontSize = core.getScaledSize(DIP_TEXT_SIZE);
			return this;
		}
		// Any handle other than a WebCoreView yields no view.
		return null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{ 
		super.onSizeChanged(w, h, oldw, oldh);
		// Paint and cell metrics are built only on the first size change, so the cell height comes
		// from that first height; for example, h = 560 gives 20 px cells.
		if (paint == null)
		{ 
			// Moves the baseline below the cell midpoint so the glyph looks vertically centred.
			fontMiddle = fontSize * 0.35f;
			cellHeight = h / (float)ALPHA_COUNT;
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(fontSize);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(COLOR_TEXT_FG);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas); 
		if (paint != null) { 
			int width = getWidth(), height = getHeight();
			int c; char a;
			if (isCk) {
				paint.setColor(COLOR_TEXT_BG);
				canvas.drawRect(0, 0, width, height, paint);
				paint.setColor(COLOR_TEXT_FG);
			}
	        float top = cellHeight /2 + fontMiddle;
	        float middle = width / 2;
	        c = ALPHA_COUNT - 2;
	        a = '@';
			canvas.drawText(String.valueOf(a), middle, top, paint);
			top += cellHeight;
			for (int i = 0; i < c; i++)
			{
				a = (char)(i + 'A');
				canvas.drawText(String.valueOf(a), middle, top, paint);
				top += cellHeight;
			}
			a = '#';
			canvas.drawText(String.valueOf(a), middle, top, paint);
		}
	} 

	/**
	 * Reverses the draw order: 0 gives '@', 27 gives '#', and 1 to 26 give 'A' to 'Z', so 3 gives
	 * 'C'.
	 */
	private char mapToChar(int idx)
	{
		if (idx == 0) return '@';
		if (idx == ALPHA_COUNT - 1) return '#';
		return (char)(idx + 'A' - 1);
	}

	private void updateClickIndex(float y)
	{
		// With 20 px cells, y = 65 gives index 3 and so 'C'. The check below drops touches past
		// the last cell and repeats of the same cell.
		int idx = (int)(y / cellHeight);
		if (idx >= 0 && idx < ALPHA_COUNT && ckIdx != idx) {
			ckIdx = idx;
			if (entry != null) {
				core.evalJavascript(entry+"('"+mapToChar(idx)+"')");
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{ 
		switch (event.getAction())
		{ 
		case MotionEvent.ACTION_DOWN:
			isCk = true;
			// Resetting to -1 makes a new press always report its cell, even when it matches the
			// last cell of the previous gesture.
			ckIdx = -1;
			updateClickIndex(event.getY());
			invalidate();
			break;
		case MotionEvent.ACTION_UP: 
		case MotionEvent.ACTION_CANCEL:
			isCk = false;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			updateClickIndex(event.getY());
			// Moving needs no redraw, because the shading depends only on isCk.
			break; 
		} 
		return true;
	}
}
