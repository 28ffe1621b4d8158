package external.handmark.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Interface that defines the methods required for A Loading View for Pull To
 * Refresh. A Loading View is the View seen by the user when the Pull To Refresh
 * has been invoked or is in a refreshing state
 */
public interface ILoadingLayout {

	/**
	 * These setters change the text, drawable and font shown while pulling, when ready to release,
	 * and while refreshing.
	 */
	public void setLastUpdatedLabel(CharSequence label);

	public void setLoadingDrawable(Drawable drawable);

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

	public void setTextTypeface(Typeface tf);
	
}
