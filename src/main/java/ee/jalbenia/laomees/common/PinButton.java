/*
 * Toggle button view that inflates view_pin into itself and shows a pin or pin-off icon for a
 * boolean state. A tap flips the state, updates the icon and then tells the listener; setPin
 * called from code changes state and icon without notifying.
 */
package ee.jalbenia.laomees.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ee.jalbenia.laomees.R;

public class PinButton extends FrameLayout {

    PinListener listener;
    ImageButton button;
    private boolean pin = false;

    /**
     * The view has only this two-argument constructor, the one used when inflating from XML.
     */
    public PinButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_pin, this);
        button = v.findViewById(R.id.button);
        button.setOnClickListener(view -> {
            setPin(!pin);
            if (listener != null) {
                listener.pin(pin);
            }
        });
    }

    public void setListener(PinListener listener) {
        this.listener = listener;
    }

    public interface PinListener {
        void pin(boolean pin);
    }

    public void setPin(boolean pin) {
        this.pin = pin;
        button.setImageResource(pin? R.drawable.ic_pin : R.drawable.ic_pinoff);
    }

    public boolean kasPin() {
        return pin;
    }
}
