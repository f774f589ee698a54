package com.gartabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.gartabex.android.R;
import com.gartabex.android.util.UIUtils;

/**
 * Radio button whose typeface comes from the FontableTextView attributes. Built from code, it
 * keeps the theme font.
 */
public class FontableRadioButton extends RadioButton
{

	/**
	 * Simple constructor to use when creating a view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public FontableRadioButton(Context context)
	{
		super(context);
	}

	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes
	 * that were specified in the XML file. The custom font is applied from
	 * the given AttributeSet.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public FontableRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Applied once the super constructor has handled the attributes and style.
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
	}

	/**
	 * Perform inflation from XML and apply a class-specific base style. The
	 * custom font is applied from the given AttributeSet.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public FontableRadioButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Uses the same styleable as the other Fontable views, so one font attribute serves all of
		// them.
		UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
	}
}
