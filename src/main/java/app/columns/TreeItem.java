/*
 * Contract for tree nodes exposing keyed children, title, form field, depth, visibility, enabled
 * state and reset.
 */
package app.columns;

import app.menu.FormField;

import java.util.HashMap;

public interface TreeItem
{
	HashMap getChildren();
	String getKey();
	
	ColumnConfig getDisposable();

	String getTitle();

	FormField getItem();

    int getDepth();
	
	boolean isVisible();

	boolean isEnabled();

	void reset();

}
