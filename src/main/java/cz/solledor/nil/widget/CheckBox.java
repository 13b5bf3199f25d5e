/*
 * Extends the platform check box with a public string value that callers can set and read
 * alongside the checked state, using all three standard view constructors.
 */
package cz.solledor.nil.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox{
	public String value;

	public CheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckBox(Context context) {
		super(context);
	}
	
	public void setValue(String value){
		this.value=value;
	}
	
	public String getValue(){
		return value;
	}

}
