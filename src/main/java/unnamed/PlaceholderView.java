/*
 * A View subclass with no drawing or measuring of its own. Each of its three constructors passes
 * its arguments to the matching View constructor and then calls init.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlaceholderView extends View
{
	private static final int DEFAULT_WIDTH = 27;
	private static final int DEFAULT_HEIGHT = 35;
	
	public PlaceholderView(Context context)
	{
		super(context);
		
		init();
	}
	
	public PlaceholderView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		init();
	}

	public PlaceholderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init();
	}
	
	private void init()
	{
	}
}
