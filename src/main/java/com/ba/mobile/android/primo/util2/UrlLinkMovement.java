/*
 * Replaces the default link handling of a TextView. When a finger lifts, the touch point is mapped
 * to a character offset in the text layout, and the URL of a URLSpan at that offset is handed to
 * the subclass's onUrlClicked. All other touch actions go to LinkMovementMethod.
 */
package com.ba.mobile.android.primo.util2;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class UrlLinkMovement extends LinkMovementMethod  {

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
	    int action = event.getAction();

	    if (action == MotionEvent.ACTION_UP) {
	        int x = (int) event.getX();
	        int y = (int) event.getY();
	        
	        // Moves the touch point from view coordinates into layout coordinates by taking off
	        // the padding and adding the scroll offset. Without this, padded or scrolled text
	        // would hit the wrong character.
	        x -= widget.getTotalPaddingLeft();
	        y -= widget.getTotalPaddingTop();

	        x += widget.getScrollX();
	        y += widget.getScrollY();

	        Layout layout = widget.getLayout();
	        int line = layout.getLineForVertical(y);
	        int off = layout.getOffsetForHorizontal(line, x);
	        final URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

	        if(link.length != 0) {
	        	// When several URL spans cover the offset, only the first one returned is used.
	        	onUrlClicked(link[0].getURL());
	        }

	        // Every ACTION_UP is consumed here, even when no link was hit, so the superclass never
	        // gets it.
	        return true;
	    }

	    return super.onTouchEvent(widget, buffer, event);
	}

	/**
	 * handle clicking of a url span
	 */
	public abstract void onUrlClicked(String url);
	
}
