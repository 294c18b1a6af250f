/*
 * An edit-text field with three display modes, chosen in the constructor from the field
 * definition. QR fields hide the edit controls and draw the text as a square bitmap. Read-only
 * alias fields show plain text in a TextView. All other fields allow multi-line editing up to 20
 * lines. setValue follows the same choice, so it relies on imageView or textView having been set
 * up by the constructor.
 */
package com.garlevan.android.tikapp.views.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.InputType;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.menu.FormField;
import R.ListValue;
import app.resources.ViewIds;
import app.menu.filter.Router;

public class TextBitmapField extends EditTextField {
	private ImageView		imageView = null;
	private TextView		textView;
	private int		size = 512;

	public TextBitmapField(Context context, FormField field, Router vc) {
		super(context, field, vc);

		if (field.isQr()) {
			hideControls();
			lock();

			imageView = (ImageView) findViewById(ViewIds.fieldImage);
			imageView.setVisibility(VISIBLE);

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			// The bitmap side is the shorter screen dimension, so the square fits in either
			// orientation.
			this.size = Math.min(size.x, size.y);
		}
		else if (field.isReadOnlyAlias()) {
			getEditText().setVisibility(GONE);
			textView = (TextView) findViewById(ViewIds.fieldText);
			textView.setVisibility(VISIBLE);
		}
		else {
			getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			getEditText().setSingleLine(false);
			getEditText().setMaxLines(20);
		}
	}

	private void drawCell(Canvas canvas, float x, float y, float size, Paint p) {
		canvas.drawRect(x, y, x + size, y + size, p);
	}

	@Override
	public void setValue(ListValue value) {
		if (getField().isQr()) {
			int width = size, height;
			height = size;

			Paint p = new Paint(); // create a paint object for later use
			p.setStyle(Paint.Style.FILL);
			p.setColor(Color.WHITE);

			Paint b = new Paint(); // create a paint object for later use
			b.setStyle(Paint.Style.FILL);
			b.setColor(Color.BLACK);

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bitmap);

			canvas.drawRect(0, 0, width, height, p);

			imageView.setMinimumHeight(height);
			imageView.setMinimumWidth(width);

			String lines[] = value.getString().split("\n");

			int l = 0;
			for (String s : lines) {
				if (s.length() > l) l = s.length();
			}

			// Four extra cells leave a two-cell margin on each side; a longest line of 21
			// characters on a 1080-pixel bitmap gives 25 cells of 43.2 pixels, with drawing
			// starting 86.4 pixels in.
			l += 4; // padding
			float basex = 0;
			float basey = 0;
			float step = width / (float) l;

			basex += step * 2;
			basey += step * 2;

			float x = basex;
			float y = basey;

			// Every character other than '#' becomes a dark cell
			for (String s : lines) {
				char ch[] = s.toCharArray();
				for (char c : ch) {
					if (c != '#') drawCell(canvas, x, y, step, b);
					x += step;
				}
				x = basex;
				// Each text line becomes one row of cells, so rows and columns share the same cell
				// size.
				y += step;
			}

			imageView.setImageBitmap(bitmap);
		} else if (getField().isReadOnlyAlias() && textView != null) {
			textView.setText(value.toString());
		}
		else
			super.setValue(value);
	}
}
