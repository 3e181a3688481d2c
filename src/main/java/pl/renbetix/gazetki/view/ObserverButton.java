/*
 * Button whose label and background switch between an observe state (blue background) and an
 * unobserve state (green background). Only setObserverd changes them; the constructor leaves the
 * text and background from the layout.
 */
package pl.renbetix.gazetki.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import pl.renbetix.gazetki.app.R;

public class ObserverButton extends Button {

	public ObserverButton(Context context, AttributeSet set) {
		super(context, set);
	}
	
	public void setObserverd(boolean observed) {
		if (!observed) { 
			setText("Obserwuj");
			setBackgroundResource(R.drawable.blue_button);
		} else {
			setText("Nie obserwuj");
			setBackgroundResource(R.drawable.green_button);
		}
	}

}
